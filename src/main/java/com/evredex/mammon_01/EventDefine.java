/*
 * Integer event ids for page callbacks; AppExt uses DOWNLOAD_PROGRESS for download progress.
 */
package com.evredex.mammon_01;

public class EventDefine {
    public static int FOCUS_CHANGE = 100;
    public static int DOWNLOAD_PKG = 101;
    public static int DOWNLOAD_PROGRESS =102;
}
