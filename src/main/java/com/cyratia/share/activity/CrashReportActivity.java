package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.app.GlobalExceptionHandler;

/**
 * Shows the crash details that GlobalExceptionHandler passes: the app name as title, the
 * exception, the stack trace and the paths of the report and log files, with a button that closes
 * the screen.
 */
public class CrashReportActivity extends Activity {

    LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra(GlobalExceptionHandler.EXTRA_CRASH_APP_NAME));

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        add_text(intent.getStringExtra(GlobalExceptionHandler.EXTRA_CRASH_EXCEPTION));
        add_text(intent.getStringExtra(GlobalExceptionHandler.EXTRA_CRASH_TEXT));
        add_text(intent.getStringExtra(GlobalExceptionHandler.EXTRA_CRASH_PATH));
        // The log paths are only passed when log files were set.
        if (intent.hasExtra(GlobalExceptionHandler.EXTRA_LOG1_PATH))
            add_text(intent.getStringExtra(GlobalExceptionHandler.EXTRA_LOG1_PATH));
        if (intent.hasExtra(GlobalExceptionHandler.EXTRA_LOG2_PATH))
            add_text(intent.getStringExtra(GlobalExceptionHandler.EXTRA_LOG2_PATH));

        Button button = new Button(this);
        button.setText("Close");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layout.addView(button);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    void add_text(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(0, 8, 0, 8);
        layout.addView(tv);
    }
}
