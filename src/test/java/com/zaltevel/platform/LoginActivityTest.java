package com.zaltevel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.activity.view.HTPFloatWindow;
import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;

import org.junit.Test;

import java.util.concurrent.Callable;

public class LoginActivityTest extends SdkTestCase {

    @Test
    public void guestPlayOnFirstRunCreatesAnAccountAndLogsIn() throws Exception {
        final HTPPlatformLoginActivity login = openLogin();
        assertEquals(HTPPlatformLoginActivity.PAGE.FIRSTLOGIN, HTPPlatformLoginActivity.pageStack.peek());
        click(login, "htp_customer_login");
        String name = ((android.widget.TextView) view(login, "register_account_et")).getText().toString();
        click(login, "ht_customer_register_bt");
        waitUntil("register complete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HTPPlatformLoginActivity.pageStack.peek() == HTPPlatformLoginActivity.PAGE.HTCUSTOMERCOMPLETE;
            }
        });
        click(login, "customer_login_enter");
        waitUntil("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertTrue(results(), results().contains("login completed") && results().contains(name));
        assertEquals(name, HTPDataCenter.getInstance().mUser.userName);
        assertEquals(name, HTPDBHelper.getInstance().query().get(0).userName);
        assertTrue(HTPFloatWindow.popupWin.isShowing());
    }
}
