/*
 * Builds and shows a non-cancelable custom dialog whose title, scrollable message and row of
 * buttons are sized from the screen's pixel metrics against a 1364 by 768 reference layout. The
 * constructor shows the underlying AlertDialog, builds the view tree through initView and scale,
 * then makes that tree the window content. Callers then add buttons with setPositiveButton and
 * setNegativeButton, which append to the shared buttonLayout in call order, and can change the
 * text through the setters. The context must be an Activity, because scale casts it to one to read
 * display metrics.
 */
package com.zaltevel.platform.activity.view.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaltevel.platform.common.HTPUtils;

public class HTAlertDailog {

    private Context context;
    private AlertDialog ad;
    private int screenWidth;
    private int screenHeight;
    /**
     * Root of the custom view tree; its children are placed by RelativeLayout rules, and it
     * becomes the window's content.
     */
    RelativeLayout baseView;
    LinearLayout buttonLayout;
    TextView titleView;
    TextView messageView;
    /**
     * Pixels per reference unit, both set by scale(): scale_w is the long screen side over 1364
     * and scale_h the short side over 768.
     */
    private float scale_w;
    private float scale_h;
    /**
     * Decides which of the two scales every size below uses; only scale() assigns it.
     */
    private boolean isLandScape;

    public HTAlertDailog(Context context, String title, String msg) {
        this.context = context;
        ad = new AlertDialog.Builder(context).create();
        // Back key and outside touches do not close the dialog, so it stays until dismiss() is
        // called, for example from a button listener.
        ad.setCancelable(false);
        // Shown before setContentView so the AlertDialog has installed its own layout first; the
        // custom view set afterwards replaces it.
        ad.show();
        initView(title, msg);
        Window window = ad.getWindow();
        window.setContentView(baseView);
    }

    /**
     * Replaces the title text set in initView; the int overloads here and in setMessage read a
     * string resource.
     */
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(final String title) {
        titleView.setText(title);
    }

    public void setMessage(final int resId) {
        messageView.setText(resId);
    }

    public void setMessage(final String message) {
        messageView.setText(message);
    }

    /**
     * Creates baseView, titleView, messageView and buttonLayout, so it must run before any setter
     * or button method. Each size is a reference value times one scale, truncated to int: on a
     * 1920x1080 screen scale_h is 1080/768 = 1.40625, so the 660 by 459 background becomes 928 by
     * 645 pixels.
     */
    private void initView(String title, String msg) {
        scale();
        int bg_with;
        if (isLandScape) {
            bg_with = (int) (660 * scale_h);
        } else {
            bg_with = (int) (660 * scale_w);
        }
        int bg_hight;
        if (isLandScape) {
            bg_hight = (int) (459 * scale_h);
        } else {
            bg_hight = (int) (459 * scale_w);
        }
        baseView = new RelativeLayout(context);
        baseView.setLayoutParams(new RelativeLayout.LayoutParams(bg_with,
                bg_hight));
        int bg_id = HTPUtils.getDrawByR(context, "ht_version_bg");
        baseView.setBackgroundResource(bg_id);

        int title_hight;
        if (isLandScape) {
            title_hight = (int) (77 * scale_h);
        } else {
            title_hight = (int) (77 * scale_w);
        }
        TextView titleTV = new TextView(context);
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTextColor(Color.parseColor("#888888"));
        // Pixel units make the text grow with the layout scale and not with the user's font size
        // setting.
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, isLandScape? (int) (32 * scale_h) :(int) (32 * scale_w));
        titleTV.setText(title);
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, title_hight);
        titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleTV.setLayoutParams(titleParam);
        baseView.addView(titleTV);
        titleView = titleTV;

        int msg_with;
        if (isLandScape) {
            msg_with = (int) (525 * scale_h);
        } else {
            msg_with = (int) (525 * scale_w);
        }
        int msg_hight;
        if (isLandScape) {
            msg_hight = (int) (245 * scale_h);
        } else {
            msg_hight = (int) (245 * scale_w);
        }
        ScrollView scroll = new ScrollView(context);
        // RelativeLayout rules refer to siblings by id, and buttonLayout is placed BELOW this
        // view, so it needs a fixed id.
        scroll.setId(30000);
        scroll.setVerticalScrollBarEnabled(true);
        // Stretches the message to at least the scroll height, so short text is still vertically
        // centered by its gravity.
        scroll.setFillViewport(true);
        RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(
                msg_with, msg_hight);
        // Puts the message area below the 77-unit title band.
        scrollParam.topMargin = isLandScape ? (int) (105 * scale_h) : (int) (105 * scale_w);
        scrollParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scroll.setLayoutParams(scrollParam);

        TextView msgTV = new TextView(context);
        msgTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        msgTV.setTextColor(Color.parseColor("#888888"));
        msgTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, isLandScape? (int) (31 * scale_h) :(int) (31 * scale_w));
        msgTV.setText(msg);
        // Each line's height becomes 1.2 times normal plus 5 pixels.
        msgTV.setLineSpacing(5, 1.2f);
        RelativeLayout.LayoutParams msgParam = new RelativeLayout.LayoutParams(
                msg_with, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        msgTV.setLayoutParams(msgParam);
        messageView = msgTV;

        scroll.addView(msgTV);
        baseView.addView(scroll);

        // 530 units fits one forced button, or two 250-unit buttons with the 30-unit margin
        // between them.
        int buttonLayout_with;
        if (isLandScape) {
            buttonLayout_with = (int) (530 * scale_h);
        } else {
            buttonLayout_with = (int) (530 * scale_w);
        }
        int buttonLayout_hight;
        if (isLandScape) {
            buttonLayout_hight = (int) (75 * scale_h);
        } else {
            buttonLayout_hight = (int) (75 * scale_w);
        }
        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams buttonLayoutParam = new RelativeLayout.LayoutParams(
                buttonLayout_with, buttonLayout_hight);
        buttonLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLayoutParam.addRule(RelativeLayout.BELOW, scroll.getId());
        // Small gap between the bottom of the message area and the buttons.
        buttonLayoutParam.topMargin = isLandScape ? (int) (5 * scale_h) : (int) (5 * scale_w);
        buttonLayout.setLayoutParams(buttonLayoutParam);
        baseView.addView(buttonLayout);

    }

    /**
     * isForce "1" gives one button spanning the full 530-unit row; "2" gives a 250-unit button
     * that can share the row with setNegativeButton. Any other string leaves width and height at
     * 0, and a null isForce throws NullPointerException at equals.
     */
    public void setPositiveButton(String text,
                                  final View.OnClickListener listener, String isForce) {
        int bt_with = 0;
        int bt_hight = 0;
        if (isForce.equals("1")) {
            if (isLandScape) {
                bt_with = (int) (scale_h * 530);
            } else {
                bt_with = (int) (scale_w * 530);
            }
            if (isLandScape) {
                bt_hight = (int) (scale_h * 75);
            } else {
                bt_hight = (int) (scale_w * 75);
            }
        } else if (isForce.equals("2")) {
            if (isLandScape) {
                bt_with = (int) (scale_h * 250);
            } else {
                bt_with = (int) (scale_w * 250);
            }
            if (isLandScape) {
                bt_hight = (int) (scale_h * 75);
            } else {
                bt_hight = (int) (scale_w * 75);
            }
        }
        RelativeLayout button = new RelativeLayout(context);
        button.setLayoutParams(new RelativeLayout.LayoutParams(bt_with, bt_hight));
        int bt_id = HTPUtils.getDrawByR(context, "ht_alert_bt_bg");
        button.setBackgroundResource(bt_id);

        TextView txt = new TextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                bt_with, bt_hight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        txt.setLayoutParams(params);
        txt.setText(text);
        txt.setGravity(Gravity.CENTER);
        txt.setTextColor(Color.WHITE);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, isLandScape? (int) (scale_h * 34) :(int) (scale_w * 34));

        // The listener sits on the container, so a tap anywhere on the button background fires it;
        // the inner text view only draws the label.
        button.setOnClickListener(listener);
        button.addView(txt);
        // Buttons line up left to right in the order they are added.
        buttonLayout.addView(button);

    }

    /**
     * Always 250 by 75 units. Its 30-unit left margin separates it from a button added before it:
     * after a "2" positive button the row holds 250 + 30 + 250 = 530 units, exactly the
     * buttonLayout width.
     */
    public void setNegativeButton(String text, final View.OnClickListener listener) {
        int bt_with;
        if (isLandScape) {
            bt_with = (int) (scale_h * 250);
        } else {
            bt_with = (int) (scale_w * 250);
        }
        int bt_hight;
        if (isLandScape) {
            bt_hight = (int) (scale_h * 75);
        } else {
            bt_hight = (int) (scale_w * 75);
        }
        RelativeLayout button = new RelativeLayout(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                bt_with, bt_hight);
        buttonParams.leftMargin = isLandScape ? (int) (scale_h * 30) : (int) (scale_w * 30);
        button.setLayoutParams(buttonParams);
        int bt_id = HTPUtils.getDrawByR(context, "ht_alert_bt_bg");
        button.setBackgroundResource(bt_id);
        TextView txt = new TextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                bt_with, bt_hight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        txt.setLayoutParams(params);
        txt.setText(text);
        txt.setGravity(Gravity.CENTER);
        txt.setTextColor(Color.WHITE);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, isLandScape? (int) (scale_h * 34) :(int) (scale_w * 34));

        button.setOnClickListener(listener);
        button.addView(txt);
        buttonLayout.addView(button);
    }

    /**
     * The constructor already shows the dialog, so this brings it back after dismiss().
     */
    public void show() {
        ad.show();
    }

    public void dismiss() {
        ad.dismiss();
    }


    /**
     * Throws ClassCastException unless context is an Activity. The long screen side is always
     * divided by 1364 and the short side by 768, whichever way the device is held: 1080x1920
     * portrait gives scale_w = 1920/1364, about 1.41, and scale_h = 1080/768 = 1.40625, the same
     * as 1920x1080 landscape.
     */
    private void scale() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        // The raw pixel sizes are kept, but only the scales derived from them are read by other
        // methods.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        if (dm.heightPixels < dm.widthPixels) {
            scale_w = this.screenWidth / 1364f;
            scale_h = this.screenHeight / 768f;
            isLandScape = true;
        } else {
            scale_w = this.screenHeight / 1364f;
            scale_h = this.screenWidth / 768f;
            isLandScape = true;
        }
    }

}
