/*
 * Keeps up to sixteen runtime permissions in the parallel arrays permissions and granted, and asks
 * the user for whichever are still missing. add registers each name first. check_permissions
 * refreshes the granted states, and request_permissions sends only the denied names to the system
 * with REQUEST_CODE. The host activity hands the system's answer to handle_results. It updates the
 * same arrays and either offers to ask again or points the user to the app's settings page,
 * closing the activity when the user declines.
 */
package com.cyratia.share.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

public class PermissionHandler  {

    FragmentActivity activity;
    String app_name;
    String language = "English";
    /**
     * The host activity must match this code in its permission result callback before calling
     * handle_results.
     */
    final static int REQUEST_CODE = 7777;
    PackageManager pkg_mgr;
    String pkg_name;
    /**
     * The fixed size means at most sixteen add calls; a seventeenth would overrun both arrays.
     */
    String[] permissions = new String[16];
    int[] granted = new int[16];
    int num_permissions = 0;

    public PermissionHandler(FragmentActivity activ, String app) {
        activity = activ;
        app_name = app;
        pkg_name = activity.getPackageName();
        pkg_mgr = activity.getPackageManager();
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    public void add(String perm) {
        permissions[num_permissions] = perm;
        // A new entry counts as granted until check_permissions or handle_results records its real
        // state.
        granted[num_permissions] = PackageManager.PERMISSION_GRANTED;
        num_permissions = num_permissions + 1;
    }

    public boolean granted(int index) {
        return granted[index] == PackageManager.PERMISSION_GRANTED;
    }

    public String permissionInfo(String perm) {
        PermissionInfo info = null;
        try {
            // A failed lookup, such as an unknown permission name, leaves info null and the method
            // returns null.
            info = pkg_mgr.getPermissionInfo(perm, PackageManager.GET_META_DATA);
        } catch (Exception ex) {
        }
        if (info == null) {
            return null;
        } else {
            // The result is the label, a newline, then the description if there is one, so with no
            // description it ends in the newline.
            String rslt = info.loadLabel(pkg_mgr).toString();
            rslt += '\n';
            CharSequence desc = info.loadDescription(pkg_mgr);
            if (desc != null) rslt += desc.toString();
            return rslt;
        }
    }

    public int check_permissions() {
        int num_denied = 0;
        for (int i = 0; i < num_permissions; i++) {
            // Each call overwrites every stored state, so granted(i) reflects the most recent
            // check.
            granted[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
            if (granted[i] != PackageManager.PERMISSION_GRANTED) {
                num_denied = num_denied + 1;
            }
        }
        return num_denied;
    }

    /**
     * Builds its request list from fresh checks without updating the granted array. It returns
     * true when nothing is missing; otherwise it sends the request and returns false, with the
     * outcome arriving in the result callback.
     */
    boolean request_permissions1() {
        ArrayList<String> permList = new ArrayList<String>();
        for (int i = 0; i < num_permissions; i++) {
            int result = ContextCompat.checkSelfPermission(activity, permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permList.add(permissions[i]);
            }
        }
        if (permList.isEmpty()) {
            return true;
        }
        else {
            String[] permString = permList.toArray( new String[0] );
            ActivityCompat.requestPermissions(activity, permString, REQUEST_CODE);
            return false;
        }
    }

    public boolean request_permissions() {
        int num_denied = this.check_permissions();
        if (num_denied == 0) {
            return true;
        }
        // Example: with three registered permissions and only the second denied, num_denied is 1
        // and perms holds just permissions[1].
        String[] perms = new String[num_denied];
        int k = 0;
        for (int i = 0; i < num_permissions; i++) {
            if (granted[i] != PackageManager.PERMISSION_GRANTED) {
                perms[k] = permissions[i];
                k = k + 1;
            }
        }
        ActivityCompat.requestPermissions(activity, perms, REQUEST_CODE);  //(must be called from main thread ! )
        return false;
    }

    /**
     * perms and rslts are parallel arrays from the permission result callback. Returns true only
     * when every entry is granted; otherwise a dialog is shown and false returned. Empty arrays
     * mean the request was interrupted: false, and no dialog.
     */
    public boolean handle_results(String question, String[] perms, int[] rslts) {
        int num_denied = 0;
        for (int i = 0; i < rslts.length; i++) {
            // A result is stored against every matching registered name. A result for an
            // unregistered name is still counted below but stored nowhere.
            for (int k = 0; k < num_permissions; k++) {
                if (permissions[k].equals(perms[i])) {
                    granted[k] = rslts[i];
                }
            }
            if (rslts[i] != PackageManager.PERMISSION_GRANTED) {
                num_denied = num_denied + 1;
            }
        }
        if (num_denied == 0) {
            // Arrays that are empty but not null give zero denials, and this branch then returns
            // false.
            return rslts.length > 0;
        }

        // check whether some perms can be requested again or must be grant in appinfo !
        int num_askable = 0;
        for (int i = 0; i < rslts.length; i++) {
            if (activity.shouldShowRequestPermissionRationale(perms[i])) {
                num_askable = num_askable + 1;
            }
        }

        // request again => yes/no question
        if (num_askable > 0) {
            MyDialog dialog = new MyDialog(activity, app_name);
            dialog.setMessageTextSize(18);
            dialog.setButtonTextSize(19);
            dialog.setMessage(question + "\n");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int choice) {
                    // Re-running request_permissions checks the states again and asks only for
                    // those still denied, which leads back into handle_results.
                    request_permissions();
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int choice) {
                    activity.finish();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface di) {
                    activity.finish();
                }
            });
            dialog.show();
            return false;
        }

        // have to be grant in AppInfo
        String message = question + "\n\n";
        // Only the exact string "Deutsch" selects German; any other language value gives English.
        if ( language.equals("Deutsch") ) {
            message += "Einige dieser Berechtigungen wurden permanent verweigert und müssen nun in den App-Info Einstellungen aktiviert werden.";
        }
        else {
            message += "Some permissions habe been denied permanently and now have to be granted in the app-info settings.";
        }
        MyDialog dialog = new MyDialog(activity, app_name);
        dialog.setMessageTextSize(18);
        dialog.setButtonTextSize(19);
        dialog.setMessage(message + "\n");
        dialog.setPositiveButton("App-Info", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int choice) {
                Uri uri = Uri.parse("package:" + pkg_name);
                // A "package:" URI on this action opens the settings page of this app, where
                // permanently denied permissions can be turned on.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        dialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int choice) {
                activity.finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) {
                activity.finish();
            }
        });
        dialog.show();
        return false;
    }

    public boolean hasPermission(String perm) {
        // Asks the package manager directly by package name, without reading or changing the
        // registered arrays.
        return (pkg_mgr.checkPermission(perm, pkg_name) == PackageManager.PERMISSION_GRANTED);
    }

    public String getLabel(String perm) {
        String label = null;
        try {
            // Returns null when the permission is unknown, since the lookup exception is caught.
            label = pkg_mgr.getPermissionInfo(perm, 0).loadLabel(pkg_mgr).toString();
        } catch (Exception ex) {
        }
        return label;
    }

    public String getDescription(String perm) {
        String desc = null;
        try {
            // Also null when the permission has no description, because toString on a null
            // description throws inside the try.
            desc = pkg_mgr.getPermissionInfo(perm, 0).loadDescription(pkg_mgr).toString();
        } catch (Exception ex) {
        }
        return desc;
    }

    public void showToast(String str) {
    }

    public void writeLog(String msg) {
    }
}
