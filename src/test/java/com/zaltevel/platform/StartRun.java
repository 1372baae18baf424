/*
 * Runs one long scenario, printing a line through step before each stage and moving through the
 * pages with the SdkTestCase helpers. Most stages print what they see rather than assert it: page
 * names, labels, whether popups are showing, and the URL of an intent. At the end it checks only
 * that the host's results text records a failed pay and a completed logout.
 */
package com.zaltevel.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.activity.HTPUserCenterActivity;
import com.zaltevel.platform.activity.view.HTPFloatWindow;
import com.zaltevel.platform.activity.view.menu.HTPFloatMenuWindow;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * The README's start command: the host game under Robolectric against the game-server stand-in,
 * from start to login, float menu, user center, pay, logout and quick login, printing each step.
 * Left out of the test run; it is started on its own.
 */
public class StartRun extends SdkTestCase {

    @Test
    public void run() throws Exception {
        step("host game started, version alert shown; its button opens the login");
        final HTPPlatformLoginActivity login = openLogin();
        step("login page: " + HTPPlatformLoginActivity.pageStack.peek() + "; guest play registers an account");
        click(login, "htp_customer_login");
        click(login, "ht_customer_register_bt");
        // Waits for the guest register to reach its complete page, like waitForPage.
        waitUntil("register", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HTPPlatformLoginActivity.pageStack.peek() == HTPPlatformLoginActivity.PAGE.HTCUSTOMERCOMPLETE;
            }
        });
        // Prints the generated name and password exactly as the guest page shows them.
        step("registered, the page shows " + ((android.widget.TextView) view(login, "htp_uname_tv")).getText()
                + " / " + ((android.widget.TextView) view(login, "htp_upw_tv")).getText() + "; entering the game");
        click(login, "customer_login_enter");
        waitUntil("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results().contains("login completed");
            }
        });
        step("float window showing: " + HTPFloatWindow.popupWin.isShowing()
                + ", float menu showing: " + HTPFloatMenuWindow.getInstance().popupWin.isShowing());

        // Tapping the float menu button opens its menu, whose entry with id 2000 then starts an
        // activity from the host; that intent's url extra is printed.
        tap(HTPFloatMenuWindow.getInstance().popupWin.getContentView());
        HTPFloatMenuWindow.getInstance().menuWin.getContentView().findViewById(2000).performClick();
        Intent web = shadowOf(host).getNextStartedActivity();
        step("float menu entry opens the web view at " + web.getStringExtra("url"));

        // Tapping the float window starts the user center from the host, and next builds it so its
        // account label can be read.
        tap(HTPFloatWindow.popupWin.getContentView());
        HTPUserCenterActivity center = next(host);
        step("float window opens the user center for " + ((android.widget.TextView) view(center, "htp_user_center_account")).getText());

        step("pay button: order from the server, then the pay plug-in");
        // The pay button is found by its label on the host's screen, and payResult runs the pay
        // page and returns its result.
        clickText(host.getWindow().getDecorView(), "Pay");
        payResult();

        step("logout from the user center");
        click(center, "htp_user_logout");

        step("pay again, logged out");
        // Now logged out; the final check expects a pay failed line in the results.
        clickText(host.getWindow().getDecorView(), "Pay");
        step("start again: the remembered account logs in quickly");
        // Started from the host by hand, then next(host) builds it from the recorded intent.
        host.startActivity(new Intent(host, com.zaltevel.platform.activity.HTPQuickLoginActivity.class));
        next(host);
        later(3000);
        waitUntil("quick login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than two pieces means at least two login completed lines, but split drops
                // trailing empty strings, so the second counts only when some text follows it.
                return results().split("login completed").length > 2;
            }
        });
        step("done");
        assertTrue(results().contains("pay failed") && results().contains("logout completed"));
    }

    private static void step(String text) {
        System.out.println("[start] " + text);
    }
}
