/*
 * Hosts the game page in a WebView and bridges it to native code: the page calls into an AppExt
 * object registered as "AppExt", and answers go back through callJsFunc as a call to the page's
 * onAppExtCallback with a JSON string. The static instance set in onCreate is how the helper
 * classes reach this activity, its ad container and its UI thread. A saved WeChat openid leads
 * straight to a user-info request, otherwise the login button is shown, and the button starts
 * WeChat login only once the protocol checkbox is ticked.
 */
package com.evredex.mammon_01;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.evredex.mammon_01.minigame.sdk.WXHelper;

import java.io.IOException;

public class MainActivity extends Activity {
    /**
     * Holds the most recently created activity; each onCreate replaces it, so helpers always act
     * on the newest one.
     */
    private static MainActivity s_instance;
    /**
     * Static, so the ad SDK is initialised once per process even when the activity is recreated.
     */
    private static boolean s_sdkInited;
    public CheckBox chkBox;
    public FrameLayout adContainer;
    private WebView webView;
    private View loginLayout;
    private View btnLogin;
    private AppExt.APPHandler appHandler;

    public static MainActivity getInstance() {return s_instance;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_instance = this;
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        chkBox = findViewById(R.id.chkBox);
        adContainer = findViewById(R.id.adContainer);
        loginLayout = findViewById(R.id.loginLayout);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> {
            if (chkBox.isChecked()) WXHelper.login();
            else new ProtocolDialog(this).show();
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AppExt(this), "AppExt");
        appHandler = new AppExt.APPHandler();
        // Must run before the openid check below, because init loads s_openId from the saved
        // preferences.
        WXHelper.init(this);
        AppExt.getConfig();
        AppExt.fyhdStatImei();
        if (WXHelper.s_openId != null) AppExt.getUserInfo();
        else showLoginBtn();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        callJsFunc(EventDefine.FOCUS_CHANGE, -1, hasFocus, "");
    }

    public String getIMEINumber() {
        // Returns "" both when the device id is null and when the phone permission is missing, so
        // callers never get null.
        try {
            String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException err) {
            return "";
        }
    }

    /**
     * Posted to the UI thread because a WebView must be driven from it; cbId -1 marks events that
     * answer no JS call, as onWindowFocusChanged sends.
     */
    public void callJsFunc(int eventId, int cbId, boolean success, Object retVal) {
        String json = AppExt.genJsonStr(eventId, cbId, success, retVal);
        runOnUiThread(() -> webView.evaluateJavascript("onAppExtCallback(" + json + ")", null));
    }

    public void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    public AppExt.APPHandler getAppHandler() {return appHandler;}

    /**
     * filePath is relative to the assets root; opening and closing the stream serves only as a
     * presence check.
     */
    public boolean checkLocalResourceExist(String filePath) {
        try {
            getAssets().open(filePath).close();
            return true;
        } catch (IOException err) {
            return false;
        }
    }

    public void onGameReady() {
        runOnUiThread(() -> loginLayout.setVisibility(View.GONE));
    }

    /**
     * Touches the view directly, so callers must already be on the UI thread, unlike onGameReady,
     * which posts.
     */
    public void showLoginBtn() {
        btnLogin.setVisibility(View.VISIBLE);
    }

    public void initSDK() {
        if (!s_sdkInited) {
            s_sdkInited = true;
            TTAdSdk.init(this);
        }
    }

    public void checkStartGame() {
        webView.loadUrl("file:///android_asset/index.html");
    }
}
