/*
 * Base class for the Robolectric tests: one static server for the whole JVM run and a fresh host
 * activity for each test. View helpers find a view by its resource name among the views shown on
 * screen and then click it or type into it. Flow helpers chain these clicks into the login,
 * register and pay journeys. Request helpers call the SDK parsers directly and block until the
 * listener answers. Every wait in the class goes through waitUntil, which advances the main
 * looper's clock and sleeps briefly between polls of a condition.
 */
package com.zaltevel.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.activity.view.HTPFloatWindow;
import com.zaltevel.platform.activity.view.menu.HTPFloatMenuWindow;
import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.listener.HTPRequestListener;
import com.zaltevel.platform.model.HTPDBUser;
import com.zaltevel.platform.model.HTPError;
import com.zaltevel.platform.model.HTPHttpEntity;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.request.HTPBaseParser;
import com.zaltevel.platform.request.HTPLoginParser;
import com.zaltevel.platform.request.HTPNullResponeParser;
import com.zaltevel.platform.request.HTPRegisterParser;

import gameserver.GameServer;
import hostgame.HostGameActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the game-server stand-in once, points the SDK at it and opens the host game, as the
 * launcher does; helpers drive the pages the way a player would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Static, so one server and port serve every test in the JVM; startHost creates it on first
     * use only.
     */
    protected static GameServer server;
    /**
     * A new host game for each test.
     */
    protected HostGameActivity host;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the server take any free port, and getPort reports the one chosen for the
        // htp.server property.
        if (server == null) {
            // The server's bind key is read from the app's strings resource file, the same file
            // whose htp_bind_key RulesTest signs with.
            server = new GameServer(0, GameServer.readBindKey(new File("src/main/res/values/strings.xml")));
            System.setProperty("htp.server", "http://127.0.0.1:" + server.getPort());
        }
        // Statics outlive a test, so the float window reference and the data center are cleared
        // before the host starts.
        HTPFloatWindow.popupWin = null;
        HTPDataCenter.getInstance().reset();
        host = Robolectric.buildActivity(HostGameActivity.class).setup().get();
        HTPFloatMenuWindow.getInstance().onDestory();
    }

    protected static void idle() {
        // Runs only the main-looper messages already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(long millis) {
        // Moves the main looper's clock forward by millis and runs every message that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Up to 400 rounds, each running 50 ms of looper time, checking, then sleeping 25 ms of real
     * time so work off the main thread can move on; that gives about 20 s of looper time before
     * the test fails.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            later(50);
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the server's answer to show as a toast and returns its text. */
    protected static String toastAfter(final String before) throws Exception {
        waitUntil("a toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null before accepts any toast, while a repeat of the same text does not count
                // as a new one.
                return ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before);
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the activity that from last asked for, as the system would. */
    protected static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // start.
        return next(from, shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Intent intent) throws Exception {
        if (intent == null) {
            fail("no activity started by " + from);
        }
        // The class is loaded from the intent's component name, and the cast to T is unchecked, so
        // a mismatch only shows where the caller assigns the result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The view with that id on the page showing now (pages of a flipper share ids). */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, String id) {
        // getViewByR turns the name into the int id that find compares, and find passes over views
        // not shown, so hidden pages sharing that id are skipped.
        T view = (T) find(activity.getWindow().getDecorView(), HTPUtils.getViewByR(activity, id));
        if (view == null) {
            fail("no view " + id);
        }
        return view;
    }

    protected static <T extends View> T firstOf(View root, Class<T> type) {
        // Depth-first and pre-order, so a matching parent is returned before any of its children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View root, int id) {
        // isShown needs the view and each ancestor to be visible; the first shown match in
        // depth-first order wins.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, String id) {
        view(activity, id).performClick();
        // Runs the work the click posted to the main looper before the caller checks anything.
        idle();
    }

    protected static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    /** Clicks the text's nearest clickable view under root, as a tap on that word would. */
    protected static boolean clickText(View root, String text) {
        // Compares the whole text exactly, not a substring.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View target = root;
            // Climbs to the first clickable ancestor, and when none exists it stops at the root,
            // whose parent is not a View, and clicks the root anyway.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            idle();
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Closes the version alert with its button and follows the SDK to its login page. */
    protected HTPPlatformLoginActivity openLogin() throws Exception {
        // The latest dialog's Start button makes the host start the next activity; idle then lets
        // that activity start the login page, which next builds.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Start");
        Activity quick = next(host);
        idle();
        return next(quick);
    }

    /** A short press and release on a float window, without moving. */
    protected static void tap(View view) {
        // Down at (10,10) at time 0 and up at the same spot 10 ms later, so no movement is seen.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Waits for the pay plug-in's page, runs it and hands its answer back to the host. */
    protected void payResult() throws Exception {
        // A one-slot array, because the anonymous Callable can only write through a final local.
        final Intent[] pay = new Intent[1];
        waitUntil("pay page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes one for-result start off the host's list, so starts other than
                // the pay page are dropped.
                ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
                if (started != null && started.intent.getComponent().getClassName().endsWith("PayActivity")) {
                    pay[0] = started.intent;
                }
                return pay[0] != null;
            }
        });
        Activity page = next(host, pay[0]);
        // The pay page's result code and data are handed to the host as if the pay page had just
        // finished.
        shadowOf(host).receiveResult(pay[0], shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    /** Opens the login and logs in on the account page with that name and password. */
    protected HTPPlatformLoginActivity accountLogin(String name, String password) throws Exception {
        HTPPlatformLoginActivity login = openLogin();
        click(login, "first_login_ht_login_btn");
        type(login, "ht_login_account_et", name);
        type(login, "ht_login_password_et", password);
        click(login, "ht_platform_login_btn");
        return login;
    }

    /** Opens the login and sends that name with password secret1 from the register page. */
    protected HTPPlatformLoginActivity registerOnPage(String name) throws Exception {
        HTPPlatformLoginActivity login = openLogin();
        click(login, "first_login_ht_login_btn");
        click(login, "ht_platform_register_btn");
        type(login, "ht_register_account_et", name);
        type(login, "ht_register_password_et", "secret1");
        click(login, "ht_register_btn");
        return login;
    }

    protected String results() {
        return host.results.getText().toString();
    }

    /** Registers an account on the server through the SDK's request layer. */
    protected static void register(String name, String password) throws Exception {
        request(new HTPRegisterParser(), "/user/reg", name, password);
    }

    /** Registers and logs an account in, and keeps it on the device as the login pages do. */
    protected static HTPUser account(String name, String password) throws Exception {
        register(name, password);
        HTPUser user = (HTPUser) request(new HTPLoginParser(), "/user/login", name, password).object;
        HTPDataCenter.getInstance().mUser = user;
        HTPDBUser dbUser = new HTPDBUser();
        dbUser.userId = user.userId;
        dbUser.userName = user.userName;
        dbUser.password = "";
        dbUser.ltime = user.ltime;
        dbUser.ltoken = user.ltoken;
        dbUser.mobile = user.mobile;
        // The tests rely on update storing this row, so query and queryWithUserName find the
        // account afterward.
        HTPDBHelper.getInstance().update(dbUser);
        return user;
    }

    protected static HTPHttpEntity request(HTPBaseParser parser, String path, String name, String password) throws Exception {
        // Form fields username and password, as /user/reg and /user/login take them.
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", name);
        map.put("password", password);
        return request(parser, path, map);
    }

    protected static HTPHttpEntity request(HTPBaseParser parser, String path, Map<String, String> map) throws Exception {
        final HTPHttpEntity[] answer = new HTPHttpEntity[1];
        // Only onCompleted fills the slot, so the wait ends on any answer the server gave,
        // refusals included, while onFailed fails the test instead.
        parser.post("http://api.sdk.example" + path, map, new HTPRequestListener() {
            @Override
            public void onCompleted(HTPHttpEntity httpEntity) {
                answer[0] = httpEntity;
            }

            @Override
            public void onFailed(HTPError error) {
                fail(error.getMessage());
            }
        });
        waitUntil(path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        return answer[0];
    }

    /** Asks the server for a code for that mobile and returns the code the phone got. */
    protected static String smsCode(String mobile) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", mobile);
        map.put("type", "login");
        request(new HTPNullResponeParser(), "/user/sendSms", map);
        // Asks for a login-type code, then reads back the code the server issued for that mobile.
        return server.smsCode(mobile);
    }

    protected static String uniqueName() {
        // Up to nine digits of the nanosecond clock after a t: nanoTime 5123456789012 gives
        // t456789012.
        return "t" + System.nanoTime() % 1000000000L;
    }

    protected static String uniqueMobile() {
        // 13 followed by the clock remainder: 456789012 gives 13456789012, and a remainder with
        // fewer digits gives a shorter number.
        return "13" + System.nanoTime() % 1000000000L;
    }

    protected static void waitForPage(final HTPPlatformLoginActivity.PAGE page) throws Exception {
        waitUntil("page " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the top of pageStack counts, so an earlier visit to the same page does not
                // match.
                return HTPPlatformLoginActivity.pageStack.peek() == page;
            }
        });
    }

    protected void waitForLogin() throws Exception {
        waitUntil("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches anywhere in the host's results text, so an earlier login also satisfies
                // it unless the text is cleared first, as the phone test does.
                return results().contains("login completed");
            }
        });
    }
}
