/*
 * A ProgressDialog subclass that adds nothing and only passes the context on.
 */
package cn.ixvanex.qm.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载APK时显示进度的对话框
 */
public class DownloadProgressDialog extends ProgressDialog {

    public DownloadProgressDialog(Context context) {
        super(context);
    }
}
