/*
 * Sends a body-less POST on a new thread and always hands the outcome to a Handler as a Message
 * whose Bundle carries result, eventId and cbId; readAll drains a stream into bytes and is shared
 * with WXHelper.
 */
package com.evredex.mammon_01.minigame.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    public static void httpPost(Handler handler, String url, int what, int eventId, int cbId) {
        new Thread(() -> {
            Bundle data = new Bundle();
            // Set first so that any failure, including an HTTP error status that makes
            // getInputStream throw, still delivers "" instead of no result.
            data.putString("result", "");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                data.putString("result", new String(readAll(conn.getInputStream()), "UTF-8"));
            } catch (Exception err) {
                Log.e("NetworkUtil", url, err);
            }
            data.putInt("eventId", eventId);
            data.putInt("cbId", cbId);
            Message msg = handler.obtainMessage(what);
            msg.setData(data);
            msg.sendToTarget();
        }).start();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        // The stream is closed only after a complete read.
        in.close();
        return out.toByteArray();
    }
}
