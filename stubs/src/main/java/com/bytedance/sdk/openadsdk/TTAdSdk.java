// Stand-in for the TT ad SDK (not served here): plain placeholder ads of the size asked, no ad network.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class TTAdSdk {
    public interface AdListener {
        void onLoad(View ad, String error);
    }

    public interface RewardListener {
        void onClose(boolean rewarded, String error);
    }

    private static boolean s_inited;

    public static void init(Context context) {s_inited = true;}

    private static String error(String codeId) {
        return !s_inited ? "sdk not init" : codeId == null || codeId.isEmpty() ? "empty code id" : "";
    }

    public static void loadExpressAd(Context context, String codeId, int width, int height, AdListener listener) {
        TextView ad = new TextView(context);
        ad.setText("AD " + codeId);
        ad.setBackgroundColor(Color.YELLOW);
        listener.onLoad(error(codeId).isEmpty() ? ad : null, error(codeId));
    }

    public static void loadRewardVideoAd(Context context, String codeId, RewardListener listener) {
        // Grants the reward at once whenever init ran and the code is non-empty, showing no video,
        // whereas the real SDK plays an ad first.
        listener.onClose(error(codeId).isEmpty(), error(codeId));
    }
}
