/*
 * Robolectric tests that drive the SDK from the host activity set up by SdkTestCase, as a player
 * would: the start alert, the two float windows and the menu, the user web page and its logout,
 * the app-refresh receiver and web pay. Most tests first create an account and hand it to the
 * login listener stored in HTPDataCenter, then check the activity the host starts next or the text
 * in the host's results view.
 */
package com.zaltevel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zaltevel.platform.activity.HTPQuickLoginActivity;
import com.zaltevel.platform.activity.HTPUserCenterActivity;
import com.zaltevel.platform.activity.HTUserWebViewActivity;
import com.zaltevel.platform.activity.view.HTPFloatWindow;
import com.zaltevel.platform.activity.view.menu.HTPFloatMenuWindow;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.pay.weixin.HTPWeiXinAppRegister;
import com.zaltevel.platform.pay.wft.HTPWftPAy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class HostGameTest extends SdkTestCase {

    @Test
    public void versionAlertStaysUntilItsButtonOpensTheLogin() {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert stays open after a back press, so it cannot be cancelled this way.
        alert.onBackPressed();
        assertTrue(alert.isShowing());
        // Only the "Start" button closes it and starts the quick login screen.
        assertTrue(clickText(alert.getWindow().getDecorView(), "Start"));
        assertFalse(alert.isShowing());
        // getNextStartedActivity takes the next intent the host has started.
        assertEquals(HTPQuickLoginActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void floatWindowOpensTheUserCenterAndTheMenuOpensTheWebView() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        // Calling the listener directly stands in for a finished login, which shows the float
        // window.
        HTPDataCenter.getInstance().mLoginListener.onLoginCompleted(user);
        tap(HTPFloatWindow.popupWin.getContentView());
        assertEquals(HTPUserCenterActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The second float window, from HTPFloatMenuWindow, opens the menu window when tapped.
        tap(HTPFloatMenuWindow.getInstance().popupWin.getContentView());
        assertTrue(HTPFloatMenuWindow.getInstance().menuWin.isShowing());
        HTPFloatMenuWindow.getInstance().menuWin.getContentView().findViewById(2000).performClick();
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(HTUserWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The entry opens the web view with the user-center address in the "url" extra.
        assertEquals("https://passport.sdk.example/user/mcenter", web.getStringExtra("url"));
    }

    /** Drags the float window from its place past the screen's bottom, then 10 pixels below its place. */
    private void dragBelowTheBottomAndBack(View button) {
        int start = ((WindowManager.LayoutParams) button.getRootView().getLayoutParams()).y;
        // 100 pixels past the screen's height, so the first move drags the window off the bottom.
        int bottom = host.getResources().getDisplayMetrics().heightPixels + 100;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, bottom, 0));
        // The last move is 10 pixels below the down point at y 10, so a window starting at y 300
        // must end at 310, with no offset left over from the drag off screen.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 20, 0));
        idle();
        assertEquals(start + 10, ((WindowManager.LayoutParams) button.getRootView().getLayoutParams()).y);
    }

    @Test
    public void floatWindowsDraggedPastTheBottomComeBackUp() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        HTPDataCenter.getInstance().mLoginListener.onLoginCompleted(user);
        // idle runs after login and before the drags.
        idle();
        dragBelowTheBottomAndBack(HTPFloatWindow.popupWin.getContentView());
        dragBelowTheBottomAndBack(HTPFloatMenuWindow.getInstance().popupWin.getContentView());
    }

    @Test
    public void webViewOpensThePageForTheUserAndItsLogoutReachesTheGame() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        HTPDataCenter.getInstance().mLoginListener.onLoginCompleted(user);
        Intent intent = new Intent(host, HTUserWebViewActivity.class).putExtra("url", "https://passport.sdk.example/user/mcenter");
        HTUserWebViewActivity page = Robolectric.buildActivity(HTUserWebViewActivity.class, intent).setup().get();
        WebView web = firstOf(page.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page address is loaded with the user's uid, token and time added after "?"; a uid of
        // 42 gives "...mcenter?uid=42&token=...".
        assertEquals("https://passport.sdk.example/user/mcenter?uid=" + user.userId + "&token=" + user.token + "&time=" + user.time, url);
        // Calls the page's script bridge directly with "logout", which must report to the game,
        // remove the float window and finish the page.
        page.new JsToJava().javaMethod("logout");
        assertTrue(results().contains("logout completed"));
        assertNull(HTPFloatWindow.popupWin);
        assertTrue(page.isFinishing());
    }

    @Test
    public void weChatRegisterReceiverIsDeclaredAndRegistersTheApp() {
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // Setting the package limits the query to the host app's own receivers.
        refresh.setPackage(host.getPackageName());
        List<ResolveInfo> receivers = host.getPackageManager().queryBroadcastReceivers(refresh, 0);
        assertEquals(HTPWeiXinAppRegister.class.getName(), receivers.get(0).activityInfo.name);
        // Passes as long as onReceive does not throw.
        new HTPWeiXinAppRegister().onReceive(host, refresh);
    }

    @Test
    public void webPayIsUnpaidAndReachesOnPayFailed() throws Exception {
        account(uniqueName(), "secret1");
        clickText(host.getWindow().getDecorView(), "Pay");
        payResult();
        // results() is passed as the message, so a failing assert prints the host's text.
        assertTrue(results(), results().contains("pay order: {\"token_id\""));
        assertTrue(results(), results().contains("pay failed"));
        // Cleared so the next check sees only the outcome of the activity result.
        host.results.setText("");
        // Even RESULT_OK with an empty intent reports failure.
        HTPWftPAy.getInstance().onActivityResult(0, Activity.RESULT_OK, new Intent());
        assertTrue(results(), results().contains("pay failed"));
    }
}
