package com.zaltevel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltevel.platform.activity.HTPUserCenterActivity;
import com.zaltevel.platform.activity.view.HTPFloatWindow;
import com.zaltevel.platform.activity.view.menu.HTPFloatMenuWindow;
import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.request.HTPLoginParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class UserCenterTest extends SdkTestCase {

    private HTPUserCenterActivity center;

    /** Sends a code from that button and waits for the page to say it was sent. */
    private void sendCode(String button) throws Exception {
        final int shown = ShadowToast.shownToastCount();
        click(center, button);
        waitUntil("code sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
        assertEquals(HTPUtils.getStringByR(center, "htp_send_verfy_success"), toast());
    }

    private void bind(String mobile) throws Exception {
        click(center, "htp_bind_phone");
        type(center, "htp_phone_et", mobile);
        sendCode("htp_get_verfy_tv");
        type(center, "htp_phone_verfy_et", server.smsCode(mobile));
        String sent = toast();
        click(center, "ht_phone_bind_btn");
        assertEquals(HTPUtils.getStringByR(center, "htp_bind_success"), toastAfter(sent));
    }

    @Test
    public void bindPhoneAndChangePassword() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        center = Robolectric.buildActivity(HTPUserCenterActivity.class).setup().get();
        String mobile = uniqueMobile();
        bind(mobile);
        assertEquals(mobile, HTPDataCenter.getInstance().mUser.mobile);
        assertEquals(mobile, HTPDBHelper.getInstance().queryWithUserName(user.userName).mobile);

        click(center, "htp_change_pwd");
        type(center, "htp_old_pwd_et", "secret1");
        type(center, "htp_new_pwd_et", "secret2");
        String bound = toast();
        click(center, "ht_modify_pwd_btn");
        assertEquals(HTPUtils.getStringByR(center, "pwd_modified"), toastAfter(bound));
        assertTrue(request(new HTPLoginParser(), "/user/login", user.userName, "secret2").isCompleted);
    }

    @Test
    public void changedPhoneAndPasswordResetByCodeAreSignedWithTheBindKey() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        center = Robolectric.buildActivity(HTPUserCenterActivity.class).setup().get();
        String first = uniqueMobile();
        bind(first);

        String second = uniqueMobile();
        click(center, "htp_bind_phone");
        type(center, "htp_old_phone_et", first);
        type(center, "htp_new_phone_et", second);
        sendCode("htp_get_verfy_tv");
        type(center, "htp_verfy_code_et", server.smsCode(second));
        String sent = toast();
        click(center, "ht_bind_new_btn");
        assertEquals(HTPUtils.getStringByR(center, "htp_bind_success"), toastAfter(sent));

        click(center, "htp_change_pwd");
        click(center, "htp_user_center_forget_tv");
        click(center, "htp_find_by_phone");
        type(center, "htp_phone_et", second);
        type(center, "htp_new_password_et", "secret3");
        sendCode("htp_get_verfy");
        type(center, "htp_verfy_code_et", server.smsCode(second));
        String changed = toast();
        click(center, "ht_sure_bt");
        assertEquals(HTPUtils.getStringByR(center, "pwd_modified"), toastAfter(changed));
        assertTrue(request(new HTPLoginParser(), "/user/login", user.userName, "secret3").isCompleted);
    }

    @Test
    public void passwordChangeAnsweredAfterTheCenterClosedStillSucceeds() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        ActivityController<HTPUserCenterActivity> controller = Robolectric.buildActivity(HTPUserCenterActivity.class).setup();
        center = controller.get();
        click(center, "htp_change_pwd");
        type(center, "htp_old_pwd_et", "secret1");
        type(center, "htp_new_pwd_et", "secret2");
        String before = toast();
        click(center, "ht_modify_pwd_btn");
        controller.destroy();
        assertEquals(HTPUtils.getStringByR(center, "pwd_modified"), toastAfter(before));
        assertTrue(request(new HTPLoginParser(), "/user/login", user.userName, "secret2").isCompleted);
    }

    @Test
    public void logoutTellsTheGameAndHidesTheFloatWindows() throws Exception {
        HTPUser user = account(uniqueName(), "secret1");
        HTPDataCenter.getInstance().mLoginListener.onLoginCompleted(user);
        assertTrue(HTPFloatWindow.popupWin.isShowing());
        center = Robolectric.buildActivity(HTPUserCenterActivity.class).setup().get();
        click(center, "htp_user_logout");
        assertTrue(results().contains("logout completed"));
        assertNull(HTPDataCenter.getInstance().mUser);
        assertNull(HTPFloatWindow.popupWin);
        assertNull(HTPFloatMenuWindow.getInstance().popupWin);
        assertTrue(center.isFinishing());
    }
}
