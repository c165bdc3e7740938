/*
 * Shows ads through TTAdSdk on the UI thread and reports each outcome to the page with callJsFunc,
 * passing success and the SDK's error text. Overloads without a codeId take it from AdCodes.
 * Insert ads open in their own Dialog. Banner and stream ads share MainActivity's adContainer and
 * differ only by gravity, so showing one replaces the other, and closeExpressAd clears both.
 */
package com.evredex.mammon_01.minigame.sdk;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.evredex.mammon_01.AppExt;
import com.evredex.mammon_01.MainActivity;

public class TTAdHelper {
    public static void showRewardVideo(int eventId, int cbId, String codeId, int settingId) {
        MainActivity activity = MainActivity.getInstance();
        // The JS callback always comes first; the video stat for settingId is sent only when the
        // reward was earned.
        activity.runOnUiThread(() -> TTAdSdk.loadRewardVideoAd(activity, codeId, (rewarded, error) -> {
            activity.callJsFunc(eventId, cbId, rewarded, error);
            if (rewarded) AppExt.fyhdStatVideo(settingId);
        }));
    }

    public static void showInsertAd(int eventId, int cbId, String codeId, int width, int height) {
        loadExpressAd(eventId, cbId, codeId, width, height, Gravity.NO_GRAVITY);
    }

    public static void showInsertAd(int eventId, int cbId, int width, int height) {
        showInsertAd(eventId, cbId, AdCodes.getAdCode(AdCodes.KEY_INSERT), width, height);
    }

    public static void showBannerAd(int eventId, int cbId, String codeId, int width, int height, int settingId) {
        loadExpressAd(eventId, cbId, codeId, width, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static void showBannerAd(int eventId, int cbId, int width, int height, int settingId) {
        showBannerAd(eventId, cbId, AdCodes.getAdCode(AdCodes.KEY_BANNER), width, height, settingId);
    }

    public static void showStreamAd(int eventId, int cbId, String codeId, int width, int height, int settingId) {
        loadExpressAd(eventId, cbId, codeId, width, height, Gravity.CENTER);
    }

    public static void showStreamAd(int eventId, int cbId, int width, int height, int settingId) {
        showStreamAd(eventId, cbId, AdCodes.getAdCode(AdCodes.KEY_STREAM), width, height, settingId);
    }

    public static void closeExpressAd() {
        MainActivity activity = MainActivity.getInstance();
        activity.runOnUiThread(() -> activity.adContainer.removeAllViews());
    }

    private static void loadExpressAd(int eventId, int cbId, String codeId, int width, int height, int gravity) {
        MainActivity activity = MainActivity.getInstance();
        activity.runOnUiThread(() -> TTAdSdk.loadExpressAd(activity, codeId, width, height, (ad, error) -> {
            // NO_GRAVITY is how showInsertAd marks a dialog ad; no other caller in this class
            // passes it.
            if (ad != null && gravity == Gravity.NO_GRAVITY) {
                Dialog dialog = new Dialog(activity);
                dialog.setContentView(ad, new ViewGroup.LayoutParams(width, height));
                dialog.show();
            } else if (ad != null) {
                // Clearing first keeps at most one express ad in the container.
                activity.adContainer.removeAllViews();
                activity.adContainer.addView(ad, new FrameLayout.LayoutParams(width, height, gravity));
            }
            // Sent even when loading failed, so the page gets exactly one answer per call, with
            // success false and the error text.
            activity.callJsFunc(eventId, cbId, ad != null, error);
        }));
    }
}
