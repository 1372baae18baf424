/*
 * Stand-in for the game that hosts this SDK (the host program is not rebuilt here). As the
 * launcher it sets HTPDataCenter's context and listeners, shows the version alert whose button
 * opens the login, shows the float windows after login and hides them on logout, and has a pay
 * button that takes a token from the game server and pays through HTPWftPAy. Every listener's
 * result is printed and added to the page.
 */
package hostgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevel.platform.activity.HTPQuickLoginActivity;
import com.zaltevel.platform.activity.view.HTPFloatWindow;
import com.zaltevel.platform.activity.view.menu.HTPFloatMenuWindow;
import com.zaltevel.platform.activity.view.version.HTAlertDailog;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.listener.HTPLoginListener;
import com.zaltevel.platform.listener.HTPLogoutListener;
import com.zaltevel.platform.listener.HTPPayListener;
import com.zaltevel.platform.listener.HTPRequestListener;
import com.zaltevel.platform.model.HTPError;
import com.zaltevel.platform.model.HTPHttpEntity;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.pay.wft.HTPWftPAy;
import com.zaltevel.platform.request.HTPBaseParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HostGameActivity extends Activity {

    public TextView results;
    public HTAlertDailog versionAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button payButton = new Button(this);
        payButton.setText("Pay");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        layout.addView(payButton);
        results = new TextView(this);
        layout.addView(results);
        setContentView(layout);

        HTPDataCenter.getInstance().mContext = this;
        // the login rows this game offers: guest (1) and phone, recommended (2)
        HTPDataCenter.getInstance().mLoginType = "{\"login_info\":[{\"id\":1},{\"id\":2,\"recommend\":1}]}";
        HTPDataCenter.getInstance().mLoginListener = new HTPLoginListener() {
            @Override
            public void onLoginCompleted(HTPUser user) {
                report("login completed: uid " + user.userId + ", " + user.userName);
                HTPFloatWindow.showFloatWindow();
                HTPFloatMenuWindow.getInstance().showFloatWindow();
            }
        };
        HTPDataCenter.getInstance().mLogoutListener = new HTPLogoutListener() {
            @Override
            public void onLogoutCompleted() {
                report("logout completed");
                HTPFloatWindow.hideFloatWindow();
                HTPFloatMenuWindow.getInstance().hideFloatWindow();
            }
        };

        versionAlert = new HTAlertDailog(this, "Version", "This is the current version of the game.");
        versionAlert.setPositiveButton("Start", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                versionAlert.dismiss();
                report("version alert closed, opening the login");
                startActivity(new Intent(HostGameActivity.this, HTPQuickLoginActivity.class));
            }
        }, "1");
    }

    private void pay() {
        HTPUser user = HTPDataCenter.getInstance().mUser;
        if (user == null) {
            report("pay: please log in first");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", user.userId);
        new HTPBaseParser() {
            @Override
            protected Object parse(JSONObject data) {
                return data;
            }
        }.post("http://api.sdk.example/pay/order", map, new HTPRequestListener() {
            @Override
            public void onCompleted(HTPHttpEntity httpEntity) {
                if (!httpEntity.isCompleted) {
                    report("pay order failed: " + httpEntity.message);
                    return;
                }
                report("pay order: " + httpEntity.object);
                HTPWftPAy.getInstance().pay(HostGameActivity.this, (JSONObject) httpEntity.object, new HTPPayListener() {
                    @Override
                    public void onPayCompleted() {
                        report("pay completed");
                    }

                    @Override
                    public void onPayFailed(HTPError error) {
                        report("pay failed: " + error.getMessage());
                    }
                });
            }

            @Override
            public void onFailed(HTPError error) {
                report("pay order failed: " + error.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HTPWftPAy.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void report(String result) {
        System.out.println("[host] " + result);
        results.append(result + "\n");
    }
}
