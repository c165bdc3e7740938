/*
 * Robolectric tests that drive MainActivity and the AppExt bridge against GameServer, a local HTTP
 * server at the fyhd.address property. Results are read from the last JavaScript the WebView
 * evaluated, from started activities, dialogs, toasts and logs, and from what the server recorded.
 * Background threads post back to the main looper, so waitFor keeps idling it until a condition
 * holds or five seconds pass.
 */
package com.evredex.mammon_01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.evredex.mammon_01.minigame.sdk.AdCodes;
import com.evredex.mammon_01.minigame.sdk.WXHelper;
import com.evredex.mammon_01.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * SERVER must end with a slash, since paths are appended as "file/..."; GameServer serves
     * /file/ paths relative to the working directory, as PNG is.
     */
    private static final String SERVER = System.getProperty("fyhd.address"), PNG = "src/main/res/drawable/btn_know.png";
    private MainActivity activity;
    private AppExt appExt;

    @Before
    public void start() throws Exception {
        GameServer.start();
        AdCodes.init(new JSONObject());
        launch();
        // Without this, the ad SDK reports "sdk not init" and every ad test would see code 0.
        activity.initSDK();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registers WeChat as installed so tests that check for or target com.tencent.mm find it.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // GameServer builds ad codes from game_identify, so a non-empty video code means the
        // config answer has arrived.
        waitFor(() -> !AdCodes.getAdCode(AdCodes.KEY_VIDEO).isEmpty());
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appExt = (AppExt) shadowOf(web()).getJavascriptInterface("AppExt");
    }

    private WebView web() {
        return activity.findViewById(R.id.webView);
    }

    private static void waitFor(BooleanSupplier done) {
        // Yielding lets the network threads run; idling the main looper runs runOnUiThread posts
        // and Handler messages.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.yield()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String lastJs() {
        // valueOf turns "no script yet" into "null", so contains checks fail instead of throwing.
        return String.valueOf(shadowOf(web()).getLastEvaluatedJavascript());
    }

    private JSONObject js() throws Exception {
        // Strips "onAppExtCallback(" and the closing parenthesis to parse the JSON argument.
        return new JSONObject(lastJs().substring(lastJs().indexOf('(') + 1, lastJs().length() - 1));
    }

    private Intent started() {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    private void login(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        // Calls onResp directly, as WeChat would after an approved login; GameServer answers
        // userinfo for code c with openid "o_" + c.
        new WXEntryActivity().onResp(resp);
        waitFor(() -> WXHelper.s_openId != null);
    }

    @Test public void startShowsLoginTakesConfigAndSendsFocus() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        waitFor(() -> GameServer.reports.stream().anyMatch(r -> r.startsWith("imei ")));
        activity.onWindowFocusChanged(false);
        // Focus false is sent as code 0 with cbId -1.
        assertTrue(lastJs().contains("\"eventId\":" + EventDefine.FOCUS_CHANGE + ",\"cbId\":-1,\"code\":0"));
        // An empty channel makes GameServer's config answer code 0. The second launch must send
        // exactly one more config request. The channel is restored afterwards because the field is
        // static.
        WXHelper.s_channel = "";
        int configs = GameServer.configs;
        launch();
        long end = System.currentTimeMillis() + 1000;
        // Waits a full second so that a duplicate request would have time to be counted.
        waitFor(() -> System.currentTimeMillis() > end);
        WXHelper.s_channel = "official";
        assertEquals(configs + 1, GameServer.configs);
    }

    @Test public void loginUntickedOpensProtocolThenAsksWeChat() {
        activity.findViewById(R.id.btnLogin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProtocolDialog);
        dialog.findViewById(R.id.btnKnow).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.chkBox.isChecked());
        activity.findViewById(R.id.btnLogin).performClick();
        // The auth request leaves as a started activity whose extras carry the scope.
        assertEquals("snsapi_userinfo", started().getStringExtra("_wxapi_sendauth_req_scope"));
    }

    @Test public void weChatCodeLogsInSavedOpenIdNextAndRejectedShowsLogin() {
        login("abc");
        assertEquals("o_abc", WXHelper.s_openId);
        assertEquals("file:///android_asset/index.html", shadowOf(web()).getLastLoadedUrl());
        // With no code and an openid not starting with "o_", GameServer answers 40029, and the
        // last launch is expected to fall back to the login button.
        WXHelper.s_loginCode = null;
        // Relaunching with o_abc saved is expected to load the game page without another login.
        launch();
        waitFor(() -> shadowOf(web()).getLastLoadedUrl() != null);
        activity.getSharedPreferences("wx", 0).edit().putString("openid", "stranger").commit();
        launch();
        waitFor(() -> activity.findViewById(R.id.btnLogin).getVisibility() == View.VISIBLE);
        assertEquals("stranger", WXHelper.s_openId);
        assertNull(shadowOf(web()).getLastLoadedUrl());
    }

    @Test public void newerVersionForcesUpdateThatInstalls() {
        // Version 2 beats the app's version code of 1, as checked in versionCodeIsTheApps; force 1
        // should make the dialog uncancelable.
        GameServer.version = 2;
        GameServer.forceUpdate = 1;
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Restored at once so later launches don't prompt again.
        GameServer.version = 1;
        GameServer.forceUpdate = 0;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("version 2", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("application/vnd.android.package-archive", started().getType());
    }

    @Test public void rewardVideoSucceedsOnRewardAndFailsWithoutCode() {
        login("ads");
        // With a config code, the SDK grants the reward at once, so code 1 arrives and the server
        // gets a video report for setting 77 with the logged-in openid.
        appExt.rewardVideo(11, 12, 77);
        assertTrue(lastJs().contains("\"code\":1"));
        waitFor(() -> GameServer.reports.contains("video {\"id\":77,\"openid\":\"o_ads\"}"));
        // An empty code makes the SDK fail, giving code 0.
        AdCodes.init(new JSONObject());
        appExt.rewardVideo(11, 13, 77);
        assertTrue(lastJs().contains("\"code\":0"));
    }

    @Test public void insertAdShowsWithConfigCode() {
        appExt.insertAd(1, 14, 300, 200);
        assertTrue(lastJs().contains("\"code\":1") && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void bannerShowsAtSizeAndCloses() {
        appExt.bannerAd(1, 15, 320, 100);
        assertTrue(lastJs().contains("\"code\":1"));
        // The container child takes the requested height of 100.
        assertEquals(100, activity.adContainer.getChildAt(0).getLayoutParams().height);
        appExt.closeBannerAd();
        assertEquals(0, activity.adContainer.getChildCount());
    }

    @Test public void streamAdFailsOnEmptyCodeAndShowsGivenCode() {
        appExt.streamAd(1, 16, "", 300, 250);
        assertTrue(lastJs().contains("\"code\":0"));
        // An empty code fails, while a given code puts one ad in the container, which
        // closeStreamAd empties.
        appExt.streamAd(1, 17, "feed1", 300, 250, 5);
        assertEquals(1, activity.adContainer.getChildCount());
        appExt.closeStreamAd();
        assertEquals(0, activity.adContainer.getChildCount());
    }

    @Test public void deviceIdIsImeiOrFailure() {
        // No device id is set yet, so the IMEI is "" and the call answers code 0.
        appExt.deviceId(1, 2);
        assertTrue(lastJs().contains("\"code\":0"));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("8612");
        appExt.deviceId(1, 2);
        assertTrue(lastJs().contains("\"code\":1,\"ext\":\"8612\""));
    }

    @Test public void statsGoToUmengAndEventsToServer() {
        // Flag 1 logs finishLevel and flag 0 logs failLevel under the UMGameAgent tag; once logged
        // in, events also reach the server with the openid.
        appExt.statLevelFinish("L1", 1);
        appExt.statLevelFinish("L2", 0);
        login("stat");
        appExt.statEvent("shop");
        assertEquals("finishLevel L1,failLevel L2,event shop", ShadowLog.getLogsForTag("UMGameAgent").stream().map(l -> l.msg).collect(Collectors.joining(",")));
        waitFor(() -> GameServer.reports.contains("event {\"id\":\"shop\",\"openid\":\"o_stat\"}"));
    }

    @Test public void cashListNeedsLoginThenComesFromServer() {
        appExt.showCashList(5, 6);
        // Before login the request is refused with a toast.
        assertEquals("登录失败：请下载或登录微信", ShadowToast.getTextOfLatestToast());
        login("cash");
        appExt.showCashList(5, 6);
        waitFor(() -> lastJs().contains("\"cbId\":6,\"code\":1,\"ext\":{\"code\":1,\"data\":[{\"openid\":\"o_cash\""));
    }

    @Test public void dividendAndPushInfoComeFromServer() {
        appExt.getDividend(7, 8);
        waitFor(() -> lastJs().contains("\"cbId\":8,\"code\":1"));
        appExt.getPushInfo(9, 10);
        waitFor(() -> lastJs().contains("\"cbId\":10,\"code\":1"));
    }

    @Test public void sendWebPageToWeChatScene() {
        // Scene "1" arrives as the integer extra 1.
        appExt.sendWebPage("1", "Play", "http://g");
        Intent share = started();
        assertEquals(1, share.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("http://g", share.getStringExtra("_wxwebpageobject_webpageUrl"));
    }

    @Test public void shareMiniGameCarriesPicture() throws Exception {
        // The thumbnail is fetched from GameServer's file route, so the extra must equal the PNG's
        // bytes.
        appExt.shareMiniGame("gh_1", SERVER + "file/" + PNG, "0", "Join", "index");
        assertArrayEquals(Files.readAllBytes(Paths.get(PNG)), started().getByteArrayExtra("_wxobject_thumbdata"));
    }

    @Test public void downloadApkReportsTaskThenProgress() throws Exception {
        // The first callback carries the task id. The final progress event has cbId -1, code 1 and
        // ext of the form id_100. The copy must match the served file's length.
        appExt.downloadApk(3, 4, SERVER + "file/target/RES.apk", "game.apk", "target/dl");
        String task = js().getString("ext");
        waitFor(() -> lastJs().contains("\"eventId\":" + EventDefine.DOWNLOAD_PROGRESS + ",\"cbId\":-1,\"code\":1"));
        assertEquals(task + "_100", js().getString("ext"));
        assertEquals(new File("target/RES.apk").length(), new File("target/dl/game.apk").length());
    }

    @Test public void versionCodeIsTheApps() {
        assertEquals("1", appExt.getVersionCode());
    }

    @Test public void apkInstalledAndRun() {
        // WeChat was installed in start(), and launching this app's own package opens
        // MainActivity.
        appExt.isApkInstalled(1, 2, "com.tencent.mm");
        assertTrue(lastJs().contains("\"code\":1"));
        appExt.isApkInstalled(1, 2, "no.such.app");
        assertTrue(lastJs().contains("\"code\":0"));
        appExt.runApk("com.evredex.mammon_01");
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test public void localFileIsInAssets() {
        // Paths are relative to the assets folder.
        assertEquals("true", appExt.isLocalFile("index.html"));
        assertEquals("false", appExt.isLocalFile("missing.js"));
    }

    @Test public void gameReadyHidesLogin() {
        appExt.onGameReady();
        assertEquals(View.GONE, activity.findViewById(R.id.loginLayout).getVisibility());
    }
}
