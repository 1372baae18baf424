/*
 * Checks the rules the SDK and the server enforce. Server error messages reach the player as
 * toasts, and taken names are refused. Field checks stop bad input before any request, and a
 * phone-bind sign counts only when made with the client's key. A connection failure reaches the
 * toast, and the JSON helpers fall back to defaults. One test repoints the htp.server system
 * property for its run and puts it back afterward.
 */
package com.zaltevel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPJSONHelper;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.model.HTPHttpEntity;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.request.HTPNullResponeParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class RulesTest extends SdkTestCase {

    @Test
    public void wrongPasswordAndUnknownAccountShowTheServersMessage() throws Exception {
        String name = uniqueName();
        register(name, "secret1");
        HTPPlatformLoginActivity login = accountLogin(name, "secret2");
        assertEquals("Wrong password", toastAfter(null));
        // This second name was never registered, and toastAfter waits for a toast other than the
        // first one.
        type(login, "ht_login_account_et", name + "x");
        click(login, "ht_platform_login_btn");
        assertEquals("No such account", toastAfter("Wrong password"));
        // A failed login leaves no user set and keeps the page open.
        assertNull(HTPDataCenter.getInstance().mUser);
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerRefusesATakenName() throws Exception {
        String name = uniqueName();
        register(name, "secret1");
        registerOnPage(name);
        assertEquals("This account is already taken", toastAfter(null));
        // After the refusal the page stays on register.
        assertEquals(HTPPlatformLoginActivity.PAGE.HTLOGINREGISTER, HTPPlatformLoginActivity.pageStack.peek());
    }

    @Test
    public void emptyOrMalformedFieldsAreStoppedBeforeAnyRequest() throws Exception {
        // These checks show their toast with no request, so toast() reads it at once without
        // waiting.
        HTPPlatformLoginActivity login = accountLogin("", "secret1");
        assertEquals(HTPUtils.getStringByR(login, "htp_account_cannot_null"), toast());
        type(login, "ht_login_account_et", "someone");
        type(login, "ht_login_password_et", "");
        click(login, "ht_platform_login_btn");
        assertEquals(HTPUtils.getStringByR(login, "htp_pwd_cannot_null"), toast());
        click(login, "ht_platform_register_btn");
        // 1abc starts with a digit, which the account rule refuses.
        type(login, "ht_register_account_et", "1abc");
        type(login, "ht_register_password_et", "secret1");
        click(login, "ht_register_btn");
        assertEquals(HTPUtils.getStringByR(login, "htp_account_start_with_letter"), toast());
        type(login, "ht_register_account_et", "abcd");
        // short has 5 characters, which trips the password-length rule.
        type(login, "ht_register_password_et", "short");
        click(login, "ht_register_btn");
        assertEquals(HTPUtils.getStringByR(login, "htp_pwd_length"), toast());
        // The last dialog not being a progress dialog is taken as the sign that no click got as
        // far as a request.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void bindSignIsAcceptedOnlyWithTheClientsKey() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        String mobile = uniqueMobile();
        // smsCode issues a real code for the mobile, so only the sign can be wrong.
        String code = smsCode(mobile);
        String key = HTPUtils.getStringByR(host, "htp_bind_key");
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", mobile);
        map.put("vercode", code);
        map.put("uid", user.userId);
        map.put("username", user.userName);
        // Built the same way as the accepted sign, as the MD5 of uid, key, mobile, key and code,
        // but with a key the server does not hold.
        map.put("sign", HTPUtils.getMD5(user.userId + "otherkey" + mobile + "otherkey" + code));
        // The refusal comes back through onCompleted with isCompleted false and the server's
        // message, so request does not fail the test.
        HTPHttpEntity refused = request(new HTPNullResponeParser(), "/user/mobileBind", map);
        assertFalse(refused.isCompleted);
        assertEquals("Bad sign", refused.message);
        map.put("sign", HTPUtils.getMD5(user.userId + key + mobile + key + code));
        assertTrue(request(new HTPNullResponeParser(), "/user/mobileBind", map).isCompleted);
    }

    @Test
    public void unreachableServerReachesOnFailedWithItsMessage() throws Exception {
        // startHost has already set this property, so restoring it in finally never passes null,
        // which System.setProperty rejects.
        String server = System.getProperty("htp.server");
        // Port 1 on the loopback address is expected to refuse the connection, and the failure
        // toast then carries the ConnectException text.
        System.setProperty("htp.server", "http://127.0.0.1:1");
        try {
            accountLogin("someone", "secret1");
            assertTrue(toastAfter(null), toast().contains("ConnectException"));
        } finally {
            System.setProperty("htp.server", server);
        }
    }

    @Test
    public void jsonHelpersGiveDefaultsForMissingKeys() throws Exception {
        // code holds a non-numeric string, while msg and login_info are missing.
        JSONObject json = new JSONObject("{\"code\":\"x\",\"list\":[1]}");
        assertEquals("", HTPJSONHelper.getString(json, "msg"));
        // getInt gives 0 when the value is not a number.
        assertEquals(0, HTPJSONHelper.getInt(json, "code"));
        assertEquals(0, HTPJSONHelper.getJSONArray(json, "login_info").length());
        // Element 0 of [1] is not an object, so an empty object comes back.
        assertEquals(0, HTPJSONHelper.getJSONObject(new JSONArray("[1]"), 0).length());
    }
}
