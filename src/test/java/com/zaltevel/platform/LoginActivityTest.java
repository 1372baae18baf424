/*
 * Drives the login pages end to end through the helpers of SdkTestCase: guest play, account login
 * with the remembered-account dropdown, register, phone binding with its resend countdown, the
 * forgot-password route, a wrong verification code, quick login by token or by stored password,
 * and the policy popup. Each test reaches a page by clicking views by resource name and waits on
 * the server's answer through waitUntil-based helpers. It then checks the result in the shared
 * page stack, the data center's user, the device database, the host's results text and the
 * server's request log. The server is shared by every test, so each test makes its own account
 * names and mobiles.
 */
package com.zaltevel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.activity.HTPPlatformLoginActivity.PAGE;
import com.zaltevel.platform.activity.HTPQuickLoginActivity;
import com.zaltevel.platform.activity.view.HTPFloatWindow;
import com.zaltevel.platform.common.HTPConsts;
import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.model.HTPDBUser;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.request.HTPLoginParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class LoginActivityTest extends SdkTestCase {

    @Test
    public void guestPlayOnFirstRunCreatesAnAccountAndLogsIn() throws Exception {
        HTPPlatformLoginActivity login = openLogin();
        assertEquals(PAGE.FIRSTLOGIN, HTPPlatformLoginActivity.pageStack.peek());
        click(login, "htp_customer_login");
        // The guest page fills in a generated account name before the register click, so it is
        // read here and later compared with the host's results, the data center and the database.
        String name = ((TextView) view(login, "register_account_et")).getText().toString();
        click(login, "ht_customer_register_bt");
        waitForPage(PAGE.HTCUSTOMERCOMPLETE);
        click(login, "customer_login_enter");
        waitForLogin();
        // The results text is the assertion message, so a failure shows what the host logged.
        assertTrue(results(), results().contains(name));
        assertTrue(login.isFinishing());
        assertEquals(name, HTPDataCenter.getInstance().mUser.userName);
        // query() lists the stored accounts, and the one just logged in is expected at index 0.
        assertEquals(name, HTPDBHelper.getInstance().query().get(0).userName);
        assertTrue(HTPFloatWindow.popupWin.isShowing());
        // The guest password must not appear as a password= pair anywhere in the server's request
        // log.
        assertFalse(server.requests(), server.requests().contains("password="));
    }

    @Test
    public void accountLoginIsRememberedListedAndDeleted() throws Exception {
        String name = uniqueName();
        // register goes through the request layer, so only the login itself happens on the page.
        register(name, "secret1");
        accountLogin(name, "secret1");
        waitForLogin();
        assertEquals(name, HTPDBHelper.getInstance().query().get(0).userName);

        // A second login activity built straight after sees the remembered account: it opens on
        // the not-first-login page with the name already in the account field.
        HTPPlatformLoginActivity again = Robolectric.buildActivity(HTPPlatformLoginActivity.class).setup().get();
        assertEquals(PAGE.NOTFIRSTLOGIN, HTPPlatformLoginActivity.pageStack.peek());
        assertEquals(name, ((TextView) view(again, "htp_login_account_et")).getText().toString());
        click(again, "htp_drop_icon_image");
        // The dropdown is the latest popup window recorded by the application shadow, and its row
        // is built by calling the adapter directly rather than by laying out the list.
        PopupWindow drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) drop.getContentView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, ((TextView) row.findViewById(HTPUtils.getViewByR(again, "htp_pop_textview"))).getText());
        // Deleting the row must both empty the database and clear the account field that showed
        // the name.
        row.findViewById(HTPUtils.getViewByR(again, "htp_pop_delete")).performClick();
        assertEquals(0, HTPDBHelper.getInstance().query().size());
        assertEquals("", ((TextView) view(again, "htp_login_account_et")).getText().toString());
    }

    @Test
    public void registerPageCreatesTheAccount() throws Exception {
        String name = uniqueName();
        HTPPlatformLoginActivity login = registerOnPage(name);
        waitForPage(PAGE.HTLOGINREGISTERCOMPLETE);
        // Only the end of the label is compared, so any text the page puts before the name is
        // allowed.
        assertTrue(((TextView) view(login, "htp_uname_tv")).getText().toString().endsWith(name));
        assertEquals(name, HTPDataCenter.getInstance().mUser.userName);
        // A direct login with secret1 succeeding shows the register page sent that password.
        assertTrue(request(new HTPLoginParser(), "/user/login", name, "secret1").isCompleted);
    }

    @Test
    public void phoneIsBoundAfterRegisterWithACountdownThenLogsInByCode() throws Exception {
        String name = uniqueName();
        final String mobile = uniqueMobile();
        HTPPlatformLoginActivity login = registerOnPage(name);
        waitForPage(PAGE.HTLOGINREGISTERCOMPLETE);
        click(login, "customer_bind_phone");
        type(login, "htp_binde_phone_et", mobile);
        final TextView send = view(login, "htp_bind_get_verfy_code");
        // The label is kept to check that the button goes back to it once the countdown ends.
        CharSequence label = send.getText();
        send.performClick();
        // The button is disabled while the countdown runs, and its text then ends with s.
        waitUntil("countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !send.isEnabled();
            }
        });
        assertTrue(send.getText().toString().endsWith("s"));
        // Running 61 seconds of main-looper time takes the countdown to its end with no real
        // waiting.
        later(61000);
        assertTrue(send.isEnabled());
        assertEquals(label, send.getText());
        // server.smsCode returns the code the server issued for that mobile.
        type(login, "htp_binde_verfy_et", server.smsCode(mobile));
        click(login, "ht_bind_phone_btn");
        waitForLogin();

        // Clearing the data center and the results text makes the next waitForLogin wait for this
        // phone login and not match the earlier one.
        HTPDataCenter.getInstance().reset();
        host.results.setText("");
        HTPPlatformLoginActivity phone = Robolectric.buildActivity(HTPPlatformLoginActivity.class).setup().get();
        click(phone, "other_login_btn");
        click(phone, "htp_phone_login");
        assertEquals(PAGE.HTPHONE, HTPPlatformLoginActivity.pageStack.peek());
        type(phone, "htp_phone_et", mobile);
        click(phone, "htp_get_verfy_tv");
        // Polls until the server holds a code for the mobile before it is typed.
        waitUntil("sms code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.smsCode(mobile) != null;
            }
        });
        type(phone, "htp_phone_verfy_et", server.smsCode(mobile));
        click(phone, "ht_phone_login_btn");
        waitForLogin();
        // The phone login reaching the account registered above, with the mobile set, shows the
        // bind took effect.
        assertEquals(name, HTPDataCenter.getInstance().mUser.userName);
        assertEquals(mobile, HTPDataCenter.getInstance().mUser.mobile);
    }

    @Test
    public void forgotPasswordPageLeadsToThePhoneLoginAndBack() throws Exception {
        HTPPlatformLoginActivity login = openLogin();
        click(login, "first_login_ht_login_btn");
        click(login, "ht_platform_forget_pw_bt");
        assertEquals(PAGE.HTLOGINFORGET, HTPPlatformLoginActivity.pageStack.peek());
        // The phone page is reached from the forgot page, and its back button returns there rather
        // than to the first page.
        click(login, "ht_goto_phone_login");
        assertEquals(PAGE.HTPHONE, HTPPlatformLoginActivity.pageStack.peek());
        // isShown confirms that the phone page is the one on screen.
        assertTrue(view(login, "htp_phone_et").isShown());
        click(login, "htp_phone_login_back");
        assertEquals(PAGE.HTLOGINFORGET, HTPPlatformLoginActivity.pageStack.peek());
    }

    @Test
    public void customerPageRefusesABadCodeAndBindsWithTheRightOne() throws Exception {
        String mobile = uniqueMobile();
        HTPPlatformLoginActivity login = openLogin();
        click(login, "htp_customer_login");
        click(login, "ht_customer_register_bt");
        waitForPage(PAGE.HTCUSTOMERCOMPLETE);
        click(login, "customer_bind_phone");
        assertEquals(PAGE.HTCUSTOMERBINDPHONE, HTPPlatformLoginActivity.pageStack.peek());
        type(login, "htp_binde_phone_et", mobile);
        click(login, "htp_bind_get_verfy_code");
        // The toast after the send is kept so the next toastAfter waits for a different text.
        String sent = toastAfter(null);
        String code = server.smsCode(mobile);
        // The wrong code always differs from the real one: 000000, or 111111 when the real code is
        // 000000.
        type(login, "htp_binde_verfy_et", code.equals("000000") ? "111111" : "000000");
        click(login, "ht_bind_phone_btn");
        assertEquals("Wrong verification code", toastAfter(sent));
        type(login, "htp_binde_verfy_et", code);
        click(login, "ht_bind_phone_btn");
        waitForLogin();
        assertEquals(mobile, HTPDataCenter.getInstance().mUser.mobile);
    }

    @Test
    public void quickLoginUsesTheRememberedTokenOnce() throws Exception {
        // account registers, logs in and stores the token row; the data center is then cleared so
        // only the stored row can log the user in.
        HTPUser user = account(uniqueName(), "secret1");
        HTPDataCenter.getInstance().reset();
        HTPQuickLoginActivity quick = Robolectric.buildActivity(HTPQuickLoginActivity.class).setup().get();
        // 200 ms of looper time lets the quick-login popup show before its title is read.
        later(200);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView title = popup.findViewById(HTPUtils.getViewByR(quick, "htp_quick_title"));
        assertTrue(title.getText().toString().endsWith(user.userName));
        later(3000);
        waitForLogin();
        assertEquals(user.userId, HTPDataCenter.getInstance().mUser.userId);
        HTPDBUser stored = HTPDBHelper.getInstance().queryWithUserName(user.userName);
        // A successful quick login stores a new token, so the row now differs from the token
        // account() saved.
        assertFalse(stored.ltoken.equals(user.ltoken));
        // The token must not appear as a qltoken= pair in the server's request log.
        assertFalse(server.requests(), server.requests().contains("qltoken="));

        // Putting the old token and time back makes the next quick login try a token already used
        // once.
        stored.ltime = user.ltime;
        stored.ltoken = user.ltoken;
        HTPDBHelper.getInstance().update(stored);
        final HTPQuickLoginActivity used = Robolectric.buildActivity(HTPQuickLoginActivity.class).setup().get();
        later(3000);
        // The server refuses the used token, so this activity finishes and starts the full login
        // page instead.
        waitUntil("refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return used.isFinishing();
            }
        });
        assertEquals(HTPPlatformLoginActivity.class.getName(),
                shadowOf(used).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickLoginWithAStoredPasswordSendsItInTheBody() throws Exception {
        String name = uniqueName();
        register(name, "secret1");
        // The stored row carries only a name and a password.
        HTPDBUser stored = new HTPDBUser();
        stored.userName = name;
        stored.password = "secret1";
        HTPDBHelper.getInstance().update(stored);
        Robolectric.buildActivity(HTPQuickLoginActivity.class).setup();
        later(3000);
        waitForLogin();
        assertEquals(name, HTPDataCenter.getInstance().mUser.userName);
        // The password must not appear as a password= pair in the server's request log.
        assertFalse(server.requests(), server.requests().contains("password="));
    }

    @Test
    public void quickLoginWithNoStoredUserOpensTheLoginPageOnly() {
        HTPQuickLoginActivity quick = Robolectric.buildActivity(HTPQuickLoginActivity.class).setup().get();
        later(3000);
        // getNextStartedActivity removes the intent it returns, so the null on the second call
        // shows that exactly one activity was started.
        assertEquals(HTPPlatformLoginActivity.class.getName(),
                shadowOf(quick).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(quick).getNextStartedActivity());
        // No popup window was recorded, so no quick-login popup was shown.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void policyPopupShowsThePolicyAndCloses() throws Exception {
        HTPPlatformLoginActivity login = openLogin();
        click(login, "htp_customer_login");
        // The statement text on the guest page opens the policy popup.
        click(login, "htp_statement_tv");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView web = popup.getContentView().findViewById(HTPUtils.getViewByR(login, "htp_web"));
        // The web view shadow records the last URL the view was told to load.
        assertEquals(HTPConsts.POLICY_URL, shadowOf(web).getLastLoadedUrl());
        popup.getContentView().findViewById(HTPUtils.getViewByR(login, "htp_web_close")).performClick();
        assertFalse(popup.isShowing());
    }
}
