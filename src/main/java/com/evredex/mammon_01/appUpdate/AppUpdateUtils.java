/*
 * Compares a server-supplied version with the installed one, offers an update dialog, and
 * downloads files on background threads while reporting progress to AppExt.onDownloadProgress
 * under a task id. download returns its id at once. After that comes a series of rising
 * percentages, then either a final done report at 100 or -1 on any failure. For installs, an
 * ACTION_VIEW intent then opens the APK. The singleton also checks for and launches other
 * installed packages.
 */
package com.evredex.mammon_01.appUpdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;

import com.azhon.appupdate.utils.ApkUtil;
import com.evredex.mammon_01.AppExt;
import com.evredex.mammon_01.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AppUpdateUtils {
    private static final AppUpdateUtils s_instance = new AppUpdateUtils();
    private int taskCount;

    public static AppUpdateUtils getInstance() {return s_instance;}

    public void checkUpdate(int versionCode, String apkUrl, int isForceUpdate, String versionNote, String path) {
        MainActivity activity = MainActivity.getInstance();
        // Only strictly newer codes prompt: a server code of 2 against an installed 1 shows the
        // dialog, while 1 against 1 returns silently.
        if (versionCode <= ApkUtil.getVersionCode(activity)) return;
        // With isForceUpdate 1 the dialog can't be cancelled by back or an outside touch and has
        // no negative button, so updating is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(versionNote).setCancelable(isForceUpdate != 1)
                .setPositiveButton("立即更新", (dialog, which) ->
                        download(0, apkUrl, "update.apk", "", versionCode, isForceUpdate == 1, true, path));
        if (isForceUpdate != 1) builder.setNegativeButton("取消", null);
        builder.show();
    }

    public int download(int type, String url, String name, String md5, int versionCode, boolean force, boolean install, String path) {
        Context context = MainActivity.getInstance();
        // Ids count up from 0 for the life of the process and are returned before the thread runs,
        // so the caller knows the id before any progress arrives.
        int taskId = taskCount++;
        // An empty path selects the app's external Downloads folder; path must not be null.
        File file = new File(path.isEmpty() ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() : path, name);
        new Thread(() -> {
            try {
                URLConnection conn = new URL(url).openConnection();
                int total = conn.getContentLength(), done = 0, progress = -1;
                file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; done += n) {
                        out.write(buf, 0, n);
                        // Dividing by the larger of total and bytes so far keeps p at most 100 and
                        // copes with an unknown length of -1. With total 20000, a first 8192-byte
                        // read gives 40. With -1, every read gives 100, which is reported once.
                        int p = (int) ((done + n) * 100L / Math.max(total, done + n));
                        // Only rising percentages are sent, so any file causes at most 101
                        // progress reports.
                        if (p > progress) AppExt.onDownloadProgress(taskId, false, progress = p);
                    }
                }
                AppExt.onDownloadProgress(taskId, true, 100);
                if (install) {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (Exception err) {
                // Any failure, from a bad URL to a write error, reports -1 with done false; a
                // partly written file is left where it is.
                AppExt.onDownloadProgress(taskId, false, -1);
            }
        }).start();
        return taskId;
    }

    public boolean isAppInstalled(String packageName) {
        try {
            MainActivity.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException err) {
            return false;
        }
    }

    public void runApp(String packageName) {
        Context context = MainActivity.getInstance();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Does nothing when the package is missing or has no launcher entry.
        if (intent != null) context.startActivity(intent);
    }
}
