/*
 * Builds a themed dialog as an androidx DialogFragment from parts set before it is shown: a title
 * with optional left and right title buttons, a message, a custom view or item list, and up to
 * three bottom buttons. A constructor taking the activity calls init, which wraps the activity in
 * a themed context and prepares the button drawables; setters then store the parts, and show adds
 * the fragment under its tag. When the framework asks for the dialog, createView puts every stored
 * part into one vertical LinearLayout. That layout goes into an AlertDialog with a transparent,
 * full-size window, or in fullscreen mode becomes the fragment's own content view. Static fields
 * hold defaults shared by all instances: the theme index, the animation and a global left title
 * image.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/** 
 * Dialog for user interaction
 */
@SuppressWarnings("deprecation")
public class MyDialogFragment extends DialogFragment {
  /**
   * Themed wrapper around the activity, built in init and returned by getContext; it stays null
   * after the no-argument constructor until onCreateDialog falls back to the hosting activity.
   */
  Context context;
  
  /** support for themes */
  public static int      STYLE_TRADITIONAL    = 0;
  /**
   * Each STYLE_ value is an index into dialog_styles and is also compared directly to pick colours
   * and button drawables.
   */
  public static int      STYLE_HOLO_DARK      = 1;
  public static int      STYLE_HOLO_LIGHT     = 2;
  public static int      STYLE_MATERIAL_DARK  = 3;
  public static int      STYLE_MATERIAL_LIGHT = 4;

  /** fullscreen background color */
  static int BACKGROUND_COLOR_LIGHT = 0xFFFFFFFF;
  /**
   * Used by createView when no explicit background colour was set; light styles get
   * BACKGROUND_COLOR_LIGHT, all others this one.
   */
  static int BACKGROUND_COLOR_DARK = 0xFF000000;

  /** change default dialog frame design */
  public static int[] dialog_styles = { 0,
     android.R.style.Theme_Holo,                 // Translucent Dark Backgound
     android.R.style.Theme_Holo_Light,          // White Background
     android.R.style.Theme_Material,
     android.R.style.Theme_Material_Light
  };
  /**
   * Applied in onActivityCreated only to fullscreen dialogs, and only when the instance has no
   * animation style of its own.
   */
  public static int def_anim_style = 0;      // default is no animation
  /**
   * Devices below Lollipop default to the Holo dark index, newer ones to the Material dark index.
   */
  public static int def_style = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? STYLE_HOLO_DARK : STYLE_MATERIAL_DARK;
  /**
   * Changes the default for instances created afterwards, because the instance field style copies
   * def_style when it is initialised.
   */
  public static void setStyle(int style) { def_style = style; }
  public static int getStyle() { return def_style; }
  public static void setDefAnimationStyle(int style) { def_anim_style = style; }
  
  /**
   * Gives callers outside a dialog a context with the same theme the current default style would
   * apply.
   */
  public static Context wrapContext(Context context) { return new ContextThemeWrapper(context, dialog_styles[def_style]); }

  /** additional main title button */
  private static int global_title_button_left_img = 0;
  /**
   * Read by createView only when an instance has left title_button_left_img at 0, and shown only
   * if the value is positive.
   */
  public static void setGlobalTitleButtonLeft(int img) { global_title_button_left_img = img; }
  
  // ---------------------------------------------------------------------------
  //   Standard params
  // ---------------------------------------------------------------------------
  int style = def_style;
  /**
   * Window animation resource for this instance; 0 means fall back to def_anim_style for
   * fullscreen dialogs, or none.
   */
  int anim_style = 0;
  
  /**
   * Caller-supplied content placed below the message; setAdapter replaces it with the list view.
   */
  View   view;
  String title;
  String message;
  ListView listView;
  
  /**
   * init overwrites this with a timestamp-based tag, so only instances built with the no-argument
   * constructor keep this fixed value.
   */
  String tag = "MyDialogFragment";
  /**
   * Chosen by show; it decides whether onCreateView returns the built layout or onCreateDialog
   * wraps it in an AlertDialog.
   */
  boolean fullscreen;
  
  View.OnClickListener onTitleClickListener;
  OnShowListener       onShowListener;
  /**
   * Listener indices follow the value passed to onClick: 0 neutral, 1 negative, 2 positive.
   */
  OnClickListener      onClickListener0;
  OnClickListener      onClickListener1;
  OnClickListener      onClickListener2;
  OnDismissListener    onDismissListener;
  OnCancelListener    onCancelListener;
  
  // ---------------------------------------------------------------------------
  //   Extra params
  // ---------------------------------------------------------------------------
  Display display;
  /**
   * Host activity; touch listeners call its onUserInteraction and show uses its support fragment
   * manager.
   */
  FragmentActivity activity;
  /**
   * Zero means no explicit colour, so createView picks the light or dark default from the style.
   */
  int backgroundColor = 0;
  int dividerColor = 0xffAAAAAA;
  int dividerHeight = 1;
  
  /**
   * Text sizes are passed to TextView.setTextSize, which reads them as scaled pixels.
   */
  int titleTextSize       = 25;
  int messageTextSize      = 19;
  int buttonTextSize       = 17;
  int checkBoxTextSize       = 18;
  int radioButtonTextSize    = 18;
  String button0_text;
  /**
   * Bottom buttons stay null until add_buttons runs inside createView, so the getters return null
   * before the dialog is built.
   */
  Button button0 = null;

  String button1_text;
  Button button1 = null;
  String button2_text;
  Button button2 = null;

  /**
   * Converts dp to pixels with the 160 dpi baseline and rounds to nearest; for example at
   * densityDpi 480, pix(8) is 8 * 3 + 0.5 = 24.5, truncated to 24.
   */
  int pix(float dp) {
    return (int) (dp * (getContext().getResources().getDisplayMetrics().densityDpi / 160f) + 0.5);
  }
  
  // ---------------------------------------------------------------------------
  //   Constructor
  // ---------------------------------------------------------------------------
  public MyDialogFragment() {
  }
  
  /**
   * Constructors taking an activity all go through init; the no-argument one leaves activity,
   * context and display null.
   */
  public MyDialogFragment(FragmentActivity activity) {
    init(activity, null, style);
  }

  public MyDialogFragment(FragmentActivity activity, int style) {
    init(activity, null, style);
  }

  public MyDialogFragment(FragmentActivity activity, String title) {
    init(activity, title, style);
  }

  public MyDialogFragment(FragmentActivity activity, String title, int style) {
    init(activity, title, style);
  }

  /**
   * Must run before any factory method, since they all create views from the themed context set
   * here.
   */
  void init(FragmentActivity activity, String title, int style) {
    this.activity = activity;
    this.title = title;
    this.style = style;   
    context = new ContextThemeWrapper(activity, dialog_styles[style]);
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();
    // Outline used as the idle background of normal buttons in Holo styles, drawn as a 2-pixel
    // stroke in grey.
    button_up = new ShapeDrawable(new RectShape());
    if (this.style == MyDialogFragment.STYLE_HOLO_LIGHT)
      button_up.getPaint().setColor(0xFF707070);
    else
      button_up.getPaint().setColor(0xFF555555);
    button_up.getPaint().setStyle(Paint.Style.STROKE);
    button_up.getPaint().setStrokeWidth(2f);
    // Filled rectangle in the title colour, swapped in by the touch listener while a button is
    // pressed.
    button_down = new ShapeDrawable(new RectShape());
    button_down.getPaint().setColor(TITLE_TEXT_COLOR);
    button_down.getPaint()     .setStyle(Paint.Style.FILL);
    // A per-instance tag means show normally adds a new fragment instead of replacing another
    // dialog's.
    tag = String.format("Diag-%d", System.currentTimeMillis());
  }

  ShapeDrawable button_up;
  ShapeDrawable button_down;
  
  /**
   * Shadows Fragment.getContext with the themed wrapper, so every view this class builds uses the
   * dialog theme.
   */
  public Context getContext() {
    return context;
  }

  // ---------------------------------------------------------------------------
  //   Show Dialog
  // ---------------------------------------------------------------------------
  public Dialog show() { return show(false); }

  /**
   * Fullscreen mode shows the built layout as the fragment's content inside a plain themed Dialog
   * instead of an AlertDialog.
   */
  public Dialog show_fullscreen() { return show(true); }

  public Dialog show(boolean fullscreen) {
    // Returns null without adding the fragment when the activity is already finishing.
    if (activity.isFinishing())  return null;
      
    this.fullscreen = fullscreen;
    
    // Marking the image -1 in non-fullscreen mode stops createView from substituting the global
    // image, because only positive values create the left button.
    if (!fullscreen && title_button_left_img == 0) title_button_left_img = -1;
    
    FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // Removing any fragment with the same tag in the same transaction keeps at most one dialog
    // under a given tag.
    Fragment prev = fm.findFragmentByTag(tag);
    if (prev != null)
      ft.remove(prev);
    ft.add(this, tag);
    // The commit is scheduled rather than run at once, so getDialog may not have a dialog yet and
    // the return value can be null.
    ft.commitAllowingStateLoss();
    return getDialog();
  }
       
  public void dismiss() {
    // Allows dismissing after the activity has saved its state, where plain dismiss would throw.
    super.dismissAllowingStateLoss();
  }
  
  public boolean isShowing() {
    return getDialog() != null && getDialog().isShowing();
  }

  public ListView newListView() {
    ListView lv = new ListView(getContext());
    lv.setDivider(new ColorDrawable(dividerColor));
    lv.setDividerHeight(dividerHeight);
    // An empty footer view makes the list draw a divider below its last item as well as between
    // items.
    lv.addFooterView(new View(getContext()));
    return lv;
  }

  public EditText newEditText() {
    return new EditText(getContext());
  }

  /**
   * The box has square corners, a one-dp dark outline and a fixed 16 sp text size.
   */
  public TextView newBoxTextView(int color) {
    TextView tv = new TextView(getContext());
    GradientDrawable shape =  new GradientDrawable();
    shape.setCornerRadius(0);
    shape.setColor(color);
    shape.setStroke(pix(1), 0xFF333333);
    tv.setBackground(shape);
    tv.setTextSize(16);
    return tv;
  }

  public ProgressBar newProgressBar() {
    // Uses the horizontal platform style, then replaces its drawables: a red rounded fill clipped
    // from the left by progress, over a transparent rounded background with a 1-pixel black
    // outline.
    ProgressBar pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
    GradientDrawable shape =  new GradientDrawable();
    shape.setColor(0xffaa0000);
    shape.setCornerRadius(pix(8));
    pb.setProgressDrawable(new ClipDrawable(shape, Gravity.LEFT, ClipDrawable.HORIZONTAL));
    GradientDrawable shape1 =  new GradientDrawable();
    shape1.setColor(0);
    shape1.setCornerRadius(pix(8));
    shape1.setStroke(1, 0xFF000000);
    pb.setBackground(shape1);
    return pb;
  }
  
  public TextView newTextView() {
    return new TextView(getContext());
  }

  public CheckBox newCheckBox() {
    CheckBox cb = new CheckBox(getContext());
    setButtonDrawable(cb);
    cb.setTextSize(checkBoxTextSize);
    return cb;
  }
  
  public SeekBar newSeekBar() {
    return new SeekBar(getContext());
  }

  /**
   * Returns null when no custom view has been added; a found box also gets the Holo check drawable
   * when the style calls for it.
   */
  public CheckBox findCheckBox(int id) {
    if (view == null) return null;
    CheckBox cb = (CheckBox) view.findViewById(id);
    if (cb != null) setButtonDrawable(cb);
    return cb;
  }
  
  public void setButtonDrawable(CheckBox cb) {
    if (style == STYLE_HOLO_LIGHT || style == STYLE_HOLO_DARK) {
      // Resolves the platform drawable by name at run time; only the two Holo styles change the
      // button drawable.
      cb.setButtonDrawable(getContext().getResources().getIdentifier("btn_check", "drawable", "android"));
    }
  }

  public RadioButton newRadioButton() {
    RadioButton rb = new RadioButton(getContext());
    rb.setTextSize(radioButtonTextSize);
    // On Lollipop and newer the radio button gets extra bottom padding, 7 dp against 2 dp on top.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      rb.setPadding(pix(0f), pix(2), pix(0), pix(7));
    setButtonDrawable(rb);
    return rb;
  }

  public RadioButton findRadioButton(int id) {
    if (view == null) return null;
    RadioButton rb = (RadioButton) view.findViewById(id);
    if (rb != null) setButtonDrawable(rb);
    return rb;
  }

  public void setButtonDrawable(RadioButton rb) {
    if (style == STYLE_HOLO_LIGHT || style == STYLE_HOLO_DARK)
      rb.setButtonDrawable(getContext().getResources().getIdentifier("btn_radio", "drawable", "android"));
  }
  
  /**
   * Shared accent colour for the title text, the line under the title and the pressed button fill.
   */
  static int  TITLE_TEXT_COLOR = 0xff0077cc;
 
  public Button newButton(String text) {
    return newButton(text, false);
  }

  /**
   * Title buttons have no background, larger grey text and no padding; normal buttons get the
   * outline only in Holo styles and keep the theme background otherwise.
   */
  public Button newButton(String text, boolean title_but) {
    Button button = new Button(getContext());
    button.setSingleLine(true);
    button.setText(text);
    if (title_but) {
      button.setPadding(0, 0, 0, 0);
      button.setBackground(null);
      button.setTextSize(buttonTextSize*1.4f);
      button.setTextColor(0xFFA0A0A0);
    }
    else {
      button.setTextSize(buttonTextSize);
      if (style == STYLE_HOLO_LIGHT || style == STYLE_HOLO_DARK)
        button.setBackground(button_up);
    }
    // The button's original text colours are captured here so the touch listener can restore them
    // after a press.
    final ColorStateList idle_text_colors = button.getTextColors();
    button.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        activity.onUserInteraction();
        Button button = (Button) view;
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          button.setBackground(button_down);
          button.setTextColor(0xFFFFFFFF);
        }

        if(event.getAction() == MotionEvent.ACTION_UP) {
          if (title_but) {
            button.setTextColor(idle_text_colors);
            button.setBackground(null);
          }
          else if (! auto_dismiss) {
            button.setTextColor(idle_text_colors);
            button.setBackground(button_up);
          }
        }

        // Returning false lets the button still process the event, so click listeners fire after
        // the look changes.
        return false;
      }
    });
    return button;
  }

  // ---------------------------------------------------------------------------
  //   Buttons
  // ---------------------------------------------------------------------------
  public void setAnimationStyle(int style) { anim_style = style; }
  
  public void setOnShowListener(OnShowListener listener) {
    onShowListener = listener;
  }

  /**
   * Counts setter calls rather than distinct buttons; calling one setter twice counts twice but
   * still yields one button.
   */
  int button_count = 0;
  boolean auto_dismiss = true;

  public void setAutoDismiss(boolean b) { auto_dismiss = b; }

  /**
   * Each setter only stores text and listener; the Button objects are built in add_buttons when
   * the view is created.
   */
  public void setNegativeButton(String text, OnClickListener listener) {
    button1_text = text;
    onClickListener1 = listener;
    button_count++;
  }
  
  public void setPositiveButton(String text, OnClickListener listener) {
    button2_text = text;
    onClickListener2 = listener;
    button_count++;
  }
  
  public void setNeutralButton(String text, OnClickListener listener) {
    button0_text = text;
    onClickListener0 = listener;
    button_count++;
  }
 
  public void setOnTitleClickListener(View.OnClickListener listener) {
    onTitleClickListener = listener;
  }

  private String title_button_text;
  private int
    title_button_left_img = 0,
    title_button_right_img = 0;
  private ImageButton title_button_left = null;
  private OnClickListener onClickListenerLeft;
  private OnClickListener onClickListenerRight;

  public Button getNegativeButton() {
    return button1;
  }
  
  public Button getPositiveButton() {
    return button2;
  }
  
  public Button getNeutralButton() {
    return button0;
  }
  
  /**
   * A text title button clears both image settings, including the left image, so a left image must
   * be set after this call.
   */
  public void setTitleButton(String text, OnClickListener listener) {
    title_button_text = text;     // permits null
    title_button_left_img = 0;
    title_button_right_img = 0;
    onClickListenerRight = listener;
  }
  
  /**
   * The right image wins over no text; createView shows the text button when text is set,
   * otherwise this image if it is non-zero.
   */
  public void setTitleButton(int picture, OnClickListener listener) {
    title_button_text = null;
    title_button_right_img = picture;
    onClickListenerRight = listener;
  }
  
  public void setTitleButtonLeft(int picture, OnClickListener listener) {
    title_button_text = null;
    title_button_left_img = picture;
    onClickListenerLeft = listener;
  }
     
  public void setOnCancelListener(OnCancelListener listener) {
    onCancelListener = listener;
  }

  public void setOnDismissListener(OnDismissListener listener) {
    onDismissListener = listener;
  }

  private void add_buttons(LinearLayout linearLayout) {
    // Buttons appear left to right as negative, neutral, positive, each with weight 1 so the row
    // is split evenly.
    if (button_count == 0) return;
    LinearLayout line = new LinearLayout(getContext());
    line.setOrientation(LinearLayout.HORIZONTAL);
    if (button1_text != null) {
      button1 = newButton(button1_text);
      button1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if (onClickListener1 != null)
            onClickListener1.onClick(getDialog(), 1);
          // Runs after the caller's listener, so that listener still sees a dialog that is
          // showing.
          if (auto_dismiss)
            dismiss();
        }
      });
      LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
      // A margin of -1 shifts each button one pixel left onto its neighbour.
      par.leftMargin = -1;
      line.addView(button1, par);
    }
    if (button0_text != null) {
      button0 = newButton(button0_text);
      button0.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          if (onClickListener0 != null)
            onClickListener0.onClick(getDialog(), 0);
          if (auto_dismiss)
            dismiss();
        }
      });
      LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
      par.leftMargin = -1;
      line.addView(button0, par);
    }
    if (button2_text != null) {
      button2 = newButton(button2_text);
      button2.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          if (onClickListener2 != null)
            onClickListener2.onClick(getDialog(), 2);
          if (auto_dismiss)
            dismiss();
        }
      });
      LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
      par.leftMargin = -1;
      line.addView(button2, par);
    }
    LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // Top margin is in raw pixels here, unlike the dp-scaled spacing elsewhere in createView.
    par.topMargin = 10;
    par.bottomMargin = 0;
    linearLayout.addView(line, par);
  }
  
  // ---------------------------------------------------------------------------
  //   Tag
  // ---------------------------------------------------------------------------
  public void setTag(String tag) {
    // Has to be called before show, which reads the tag both to find an earlier fragment and to
    // add this one.
    this.tag = tag;
  }
  
  // ---------------------------------------------------------------------------
  //   Background Color
  // ---------------------------------------------------------------------------
  public void setBackgroundColor(int color) {
    backgroundColor = color;
  }
  
  // ---------------------------------------------------------------------------
  //   Title
  // ---------------------------------------------------------------------------
  public void setTitle(String title) {
    this.title = title;
  }
  
  public void setTitleTextSize(int pointSize) { titleTextSize = pointSize; }

  // ---------------------------------------------------------------------------
  //   Message
  // ---------------------------------------------------------------------------
  public void setMessage(String message) {
    this.message = message;
  }
  
  public void setMessageTextSize(int pointSize) { messageTextSize = pointSize; }
  
  // ---------------------------------------------------------------------------
  //   Button Text Size
  // ---------------------------------------------------------------------------
  public void setButtonTextSize(int pointSize) { buttonTextSize = pointSize; }

  // ---------------------------------------------------------------------------
  //   Add View
  // ---------------------------------------------------------------------------
  public View addView(View view) {
    // Stores the view and returns it; it is placed into the layout only when createView runs.
    return this.view = view;
  }

  public View addView(int id) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with a null parent means layout attributes on the root of the resource are not
    // applied.
    return addView(inflater.inflate(id, null)) ;
  }
  
  public void setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
    // Items are shown in a simple list; each row gets 20 sp text, padding of 12 dp left and 6 dp
    // elsewhere, and a text colour chosen by style.
    setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, items) {          
        public View getView(int position, View convertView, ViewGroup parent) {
          TextView view = (TextView) super.getView(position, convertView, parent);
          view.setTextSize(20);
          int p = pix(6f);
          view.setPadding(2*p, p, p, p);
          if (style == MyDialogFragment.STYLE_TRADITIONAL) {
            view.setBackgroundColor(0xFF000000);
            view.setTextColor(0xFFDDDDDD);
          }
          else if (style == MyDialogFragment.STYLE_HOLO_LIGHT)         
            view.setTextColor(0xFF333333);
          else if (style == MyDialogFragment.STYLE_MATERIAL_LIGHT)         
            view.setTextColor(0xFF555555);
        else
          view.setTextColor(0xFFCCCCCC);
        return view;
      }
    },listener);
  }

  /**
   * The listener is called without a null check, so it must be non-null; clicking an item does not
   * dismiss the dialog.
   */
  public void setAdapter(final ListAdapter adapter, final DialogInterface.OnClickListener listener) {
    listView = newListView();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
        public void onItemClick(AdapterView<?> v, View view, int position, long id) {
          listener.onClick(getDialog(), position);
        }
    });
    // The list becomes the content view, and createView adds it directly instead of inside a
    // ScrollView because lists scroll on their own.
    view = listView;
  }
  
  public TextView getTitleView() {
    return title_tv;
  }

  public ListView getListView() {
    return listView;
  }
  
  // ---------------------------------------------------------------------------
  //   Create View
  // ---------------------------------------------------------------------------
  TextView title_tv;
  
  /**
   * Builds the whole layout top to bottom: title row, accent line, message, content, button row;
   * it is called once per dialog creation.
   */
  private View createView() {
    LinearLayout title_row = new LinearLayout(getContext()), 
                 main_layout = new LinearLayout(getContext());

    // One dp in pixels, the unit for all later paddings and sizes here.
    int p = pix(1);

    // variable title button
    if (title_button_left_img == 0)
         title_button_left_img = global_title_button_left_img;

    if (title_button_left_img > 0) {
      ImageButton ib = new ImageButton(getContext());
      ib.setContentDescription("sTracks Logo");
      ib.setImageResource(title_button_left_img);
      ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
      ib.setBackgroundColor(0x00000000);
      ib.setPadding(0, 0, 0, 0);
      ib.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (onClickListenerLeft != null)
                 onClickListenerLeft.onClick(null, 1);
          }
        });           
       LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
                                                                     LayoutParams.MATCH_PARENT);
       par.leftMargin = par.topMargin = p * 2;
       // Fixed 48 dp square for the left image button, overriding the wrap and match sizes given
       // above.
       par.height = par.width = p * 48;     
       title_row.addView(ib, par);
       title_button_left = ib;
     }

     if (title != null) {
       title_tv = newTextView();   
       title_tv.setTextColor(TITLE_TEXT_COLOR);
       title_tv.setTextSize(titleTextSize);
       title_tv.setPadding(p*6,p*5,p*3,p*3);
       title_tv.setText(title);
       title_tv.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
           activity.onUserInteraction();
           // Touches go through the overridable onTitleTouch; returning true there stops the click
           // listener below from firing.
           return onTitleTouch(view, event);
         }
       });
       if (onTitleClickListener != null)
         title_tv.setOnClickListener(onTitleClickListener);
       LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
                                                                     LayoutParams.MATCH_PARENT,
                                                                     1);
       title_row.addView(title_tv, par);
     }

     // Text takes precedence over a right image when both are present.
     if (title_button_text != null || title_button_right_img != 0) {
       if (title_button_text != null) {
         Button but = newButton(title_button_text, true);
         but.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
            if (onClickListenerRight != null)
              onClickListenerRight.onClick(null, 1);
           }
         });
         LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
                                                                       LayoutParams.MATCH_PARENT);
         par.topMargin = p*2;
         title_row.addView(but, par);
       }
       else {
         ImageButton ib = new ImageButton (getContext());
         ib.setContentDescription("Title Button Image");
         ib.setImageResource(title_button_right_img);
         ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
         ib.setBackgroundColor(0x00000000);
         ib.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
            if (onClickListenerRight != null)
              onClickListenerRight.onClick(null, 1);
           }
         });
         LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
                                                                       LayoutParams.MATCH_PARENT);
         par.topMargin = p*2;
         title_row.addView(ib, par);
       }
     }

     main_layout.setOrientation(LinearLayout.VERTICAL);
     if (backgroundColor != 0)
       main_layout.setBackgroundColor(backgroundColor);
     else if (style == STYLE_HOLO_LIGHT || style == STYLE_MATERIAL_LIGHT)
       main_layout.setBackgroundColor(BACKGROUND_COLOR_LIGHT);
     else
       main_layout.setBackgroundColor(BACKGROUND_COLOR_DARK);

     // The title row is added only when a title was set, so title buttons alone do not appear
     // without a title.
     if (title_tv != null) {
       main_layout.addView(title_row);
       title_row.setMinimumHeight(p * 52);
     }

    View vw = new View(getContext());
    vw.setBackgroundColor(TITLE_TEXT_COLOR);
    main_layout.addView(vw);
    // The accent line under the title is always added, 1.5 dp high, truncated; at 1 dp = 3 pixels
    // it is 4 pixels.
    vw.getLayoutParams().height = (int) (1.5f * p);

    if (message != null) {
      TextView tv = newTextView();  
      if (style == STYLE_HOLO_LIGHT || style == STYLE_MATERIAL_LIGHT)
        tv.setTextColor(0xFF000000);
      else
        tv.setTextColor(0xFFFFFFFF);
      tv.setTextSize(messageTextSize);
      // A message with nothing below it gets 10 dp bottom padding instead of 4.
      if (view == null && button_count == 0) 
        tv.setPadding(p*8, p*5, p*8, p*10);
      else
        tv.setPadding(p*8, p*5, p*8, p*4);
      tv.setText(message);
      LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      par.bottomMargin = 0;
      main_layout.addView(tv, par);
    }
    if (view != null) {
      // With buttons below, a non-list view goes in a ScrollView of height 0 and weight 1, so it
      // takes the remaining space and the button row stays on screen.
      if (button_count > 0 && listView == null) {
        ScrollView sv = new ScrollView(getContext());
        sv.addView(view);
        main_layout.addView(sv);
        sv.getLayoutParams().height = 0;
        ((LinearLayout.LayoutParams) sv.getLayoutParams()).weight = 1;
      }
      else {
        main_layout.addView(view);
      }
    }
    add_buttons(main_layout);

    return main_layout;
  }
  
  /**
   * Hides the activity's soft keyboard; only fullscreen mode gives the fragment its own view,
   * while the AlertDialog path leaves the content to the builder.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    if (fullscreen) return createView();
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The no-argument constructor leaves context and activity unset, for example when the system
    // recreates the fragment. In that case the hosting activity is used, or no dialog is built.
    if (context == null) {
      context = activity = getActivity();
      if (context == null) return null;
    }
    // Fullscreen dialogs come from DialogFragment with the theme set in onCreate; onCreateView
    // supplies their content.
    if (fullscreen)
      return super.onCreateDialog(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(createView());
    AlertDialog dialog = builder.create();
    dialog.setOnShowListener(onShowListener);
    // Clearing the dim flag and using a transparent, full-size window makes the built layout's own
    // background the only visible surface.
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    Window window = dialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return dialog;
  }

  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Needs a dialog; if onCreateDialog returned null this line fails.
    Window window = getDialog().getWindow();
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // The instance animation style takes precedence; the static default applies only in fullscreen
    // mode.
    if (anim_style != 0)
      window.getAttributes().windowAnimations = anim_style;
    else if (fullscreen && def_anim_style != 0)
      window.getAttributes().windowAnimations = def_anim_style;
  }
      
  public Window getWindow() {
    return getDialog().getWindow();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This is DialogFragment's two-argument setStyle, not the static one-argument setter, and it
    // uses the theme for the instance style index.
    setStyle(DialogFragment.STYLE_NO_TITLE, dialog_styles[style]);
  }
   
  public void onStop() {
    super.onStop();
  }
    
  public void onStart() { 
    super.onStart();
    Window window = getDialog().getWindow();
  }
   
  public void closeKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public void closeKeyboard() {
    // Uses the focused view inside the dialog because hiding the keyboard needs a window token.
    View view = getDialog().getCurrentFocus();
    if (view != null) closeKeyboard(view);
  }
  
  public void onDismiss(DialogInterface dialog) {
    // The keyboard is closed before the caller's listener and before DialogFragment's own dismiss
    // handling.
    View view = getDialog().getCurrentFocus();
    if (view != null) closeKeyboard(view);
    if (onDismissListener != null)
      onDismissListener.onDismiss(dialog);
    super.onDismiss(dialog);
  }

  public void onCancel(DialogInterface dialog) {
    // The caller's cancel listener runs after DialogFragment has handled the cancel.
    super.onCancel(dialog);
    if (onCancelListener != null)
      onCancelListener.onCancel(dialog);
  }
   
  // ---------------------------------------------------------------------------
  //   Default Event Methods (override)
  // ---------------------------------------------------------------------------
  public boolean onTitleTouch(View view, MotionEvent event) {
    return false;
  }
  
  public void onTitleClick(View view) {
    // override me!
  }
}
