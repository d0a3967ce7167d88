/*
 * Reads this app's versionCode and hands a local APK file to the system installer.
 */
package cn.ixvanex.qm.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class Util {

    /**
     * 本应用的versionCode
     */
    public static int getLocalVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives 0 instead of an exception.
            return 0;
        }
    }

    /**
     * 打开系统安装程序安装APK
     */
    public static void installApkByGuide(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Needed because the context may not be an Activity; starting an activity from another
        // kind of context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
