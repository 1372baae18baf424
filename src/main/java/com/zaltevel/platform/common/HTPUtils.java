/*
 * Static helpers for the SDK's screens: one progress dialog held in a static field, toasts on the
 * host context, resource ids found by name, random quick-register credentials, hex MD5 digests and
 * a screenshot saver. The dialog field is shared by every screen, so showing a new dialog always
 * closes the previous one first.
 */
package com.zaltevel.platform.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Random;

public class HTPUtils {
    private static ProgressDialog mProgressDialog;
    private static final Random random = new Random();

    public static void doShowProgressDialog(Context context, String message) {
        doCancelProgressDialog(context);
        // Indeterminate and not cancelable, so only doCancelProgressDialog closes it.
        mProgressDialog = ProgressDialog.show(context, null, message, true, false);
    }

    public static void doCancelProgressDialog(Context context) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a second cancel does nothing.
        mProgressDialog = null;
    }

    public static void doShowToast(String message) {
        // Uses HTPDataCenter's context rather than a screen's, so a toast can still be shown after
        // the calling activity has finished; mContext must be set.
        Toast.makeText(HTPDataCenter.getInstance().mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 根据名字取资源id
     */
    private static int getIdByR(Context context, String name, String type) {
        // getIdentifier returns 0 for an unknown name, and getStringByR then throws
        // Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutByR(Context context, String name) {
        return getIdByR(context, name, "layout");
    }

    public static int getViewByR(Context context, String name) {
        return getIdByR(context, name, "id");
    }

    public static String getStringByR(Context context, String name) {
        return context.getString(getIdByR(context, name, "string"));
    }

    public static int getDrawByR(Context context, String name) {
        return getIdByR(context, name, "drawable");
    }

    public static int getAnimByR(Context context, String name) {
        return getIdByR(context, name, "anim");
    }

    public static int getColorByR(Context context, String name) {
        return getIdByR(context, name, "color");
    }

    public static int getStyleByR(Context context, String name) {
        return getIdByR(context, name, "style");
    }

    /**
     * 快速注册的帐号: a letter and nine digits, within the register rules
     */
    public static String getAutoCreateUserName() {
        // nextInt gives 0 to 899999999, so the number runs from 100000000 to 999999999 and always
        // has nine digits; a draw of 23 gives "u100000023".
        return "u" + (100000000 + random.nextInt(900000000));
    }

    /**
     * 快速注册的密码: eight letters and digits
     */
    public static String getRandomPassword() {
        // 24 letters without l and o, plus the digits 2 to 9, make 32 characters, each drawn with
        // chance 1/32.
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String getMD5(String text) {
        try {
            // MD5 yields 16 bytes, and so 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte non-negative and %02x pads it: -1 becomes "ff", 5
                // becomes "05".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest or the encoding are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNullOrEmpty(String text) {
        // Whitespace counts as content, so " " is not empty.
        return text == null || text.length() == 0;
    }

    /**
     * 截屏保存帐号: saves the activity's screen as a PNG in its pictures folder
     *
     * @return false when nothing could be saved
     */
    public static boolean snapshoot(Activity activity, String fileName) {
        try {
            View view = activity.getWindow().getDecorView();
            // A view that has not been laid out has zero width, so createBitmap throws, and the
            // catch returns false.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
            FileOutputStream out = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return saved;
        } catch (Exception e) {
            HTPLog.e("snapshoot failed: " + e);
            return false;
        }
    }
}
