/*
 * Checks for and installs app updates, and saves images to the gallery. A version check posts to a
 * server endpoint, and checkDownLoad compares the returned version_number with the installed
 * version, offering a dialog that can enqueue an APK download with the system DownloadManager.
 * While it runs, a Handler polls its status every 100 ms to feed a progress dialog, and the
 * completion broadcast triggers installation from the Downloads folder. init must run first to
 * register the receiver and get the download service; destroy undoes the registration and polling.
 */
package cn.ixvanex.qm.manager;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvanex.qm.dialog.DownloadProgressDialog;
import cn.ixvanex.qm.util.AyaHttpCallback;
import cn.ixvanex.qm.util.AyaHttpParams;
import cn.ixvanex.qm.util.AyaHttpsUtils;
import cn.ixvanex.qm.util.FileUtil;
import cn.ixvanex.qm.util.Util;

import com.alibaba.fastjson.JSONObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class AyaDownloadManager {
    /**
     * Message code that carries downloaded and total bytes from queryState to mHandler.
     */
    private static final int UPDATE_LOADING = 3;
    DownloadManagerReceiver mDownloadCompleteReceiver;
    private Context mContext;
    private DownloadManager mDownloadManager;
    /**
     * Id returned by enqueue; zero until a download starts, which startQuery treats as nothing to
     * poll.
     */
    long downloadId;

    private int currentVersion;

    DownloadProgressDialog progressDialog;

    /**
     * Version label from the server, part of the APK file name; stays "1.0" until checkDownLoad
     * runs.
     */
    private String mVersion = "1.0";

    /**
     * When true, a check that finds no newer version shows a toast.
     */
    private boolean showTips = false;

    private Target mImageTarget;//Picasso只弱引用Target，保存图片前不能被回收

    //isFromServer为true时向服务器查询最新版本
    public AyaDownloadManager(Context context, boolean isFromServer, boolean showTips) {
        this.showTips = showTips;
        init(context);
        // Prepares the HTTP helper before the version request below uses it; the single-argument
        // constructor skips this and never contacts the server.
        AyaHttpsUtils.init(context);

        if (isFromServer) {
            AyaHttpParams params = new AyaHttpParams();
            params.setUrl("https://api.appvendor.example/v3/app/check-version");
            params.addBody("platform", "andriod");
            AyaHttpsUtils.postJson(params, new AyaHttpCallback() {
                @Override
                public void onSuccess(String result) {
                    JSONObject json = JSONObject.parseObject(result);
                    int code = json.getInteger("code");
                    String msg = json.getString("message");
                    JSONObject data = json.getJSONObject("data");
                    // The check only proceeds when the response has a data object; checkDownLoad
                    // is told the data came from the server, which suppresses the decline
                    // broadcast.
                    if (data != null) {
                        checkDownLoad(true, data);
                    }
                }
            });
        }
    }

    public AyaDownloadManager(Context context) {
        init(context);
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void downloadImage(String url) {
        // Null or empty URLs are ignored without any callback.
        if (!TextUtils.isEmpty(url)) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    // 保存到系统相册
                    String fileName = System.currentTimeMillis() + ".png";

                    // Millisecond timestamp names keep successive saves from overwriting each
                    // other, as long as two saves do not land in the same millisecond.
                    File file = FileUtil.getDCIMFile(FileUtil.PATH_PHOTOGRAPH, fileName);

                    try {
                        FileOutputStream fos = new FileOutputStream(file);// 文件输出流
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);// 将图片压缩到流中
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write failure returns before the scan, toast and callback, so
                        // listeners get no broadcast at all.
                        return;
                    }
                    mContext.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + file)));

                    Toast.makeText(mContext, "图片已经保存到相册", Toast.LENGTH_SHORT)
                            .show();

                    // Reports success to listeners of the callback action with the JSON
                    // {"code":1}; a failed load sends nothing because onBitmapFailed is empty.
                    Intent intent = new Intent("com.ixvanex.action.callback");
                    Map<String, Object> res = new HashMap<String, Object>();
                    res.put("code", 1);
                    intent.putExtra("res", JSONObject.toJSONString(res));
                    mContext.sendBroadcast(intent);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            mImageTarget = target;
            Picasso.with(mContext).load(url).into(target);
        }

    }


    /**
     * Stops polling and hides the progress dialog; relies on displayProgressDialog having created
     * the dialog, which startQuery does before the first poll.
     */
    private void stopQuery() {
        mHandler.removeCallbacks(mQueryProgressRunnable);
        progressDialog.dismiss();
    }

    /**
     * Built with the no-argument Handler constructor, so the manager must be created on a thread
     * with a Looper; polling, progress updates and the delayed install all run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE_LOADING:
                    if (progressDialog != null) {
                        progressDialog.setProgress(msg.arg1);
                        progressDialog.setMax(msg.arg2);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Performs the same version request synchronously on a background thread and only prints the
     * result.
     */
    public static class CheckUpdateTask extends AsyncTask<Object, String, Object> {
        @Override
        protected Object doInBackground(Object[] params) {

            AyaHttpParams params1 = new AyaHttpParams();
            params1.setUrl("https://api.appvendor.example/v3/app/check-version");
            params1.addBody("platform", "andriod");
            return AyaHttpsUtils.postJsonSync(params1);
        }

        protected void onPostExecute(Object result) {
            System.out.print(result);
        }
    }


    /**
     * Single shared instance so removeCallbacks in stopQuery and destroy can find and cancel it.
     */
    QueryRunnable mQueryProgressRunnable = new QueryRunnable();

    /**
     * Timestamp taken when the user accepts an update; it makes the APK name unique and must stay
     * unchanged until install, because getAppApkName rebuilds the name from it.
     */
    long mRnd;

    public void checkDownLoad(boolean isFromServer, JSONObject data) {

        // Example: installed version 5 and version_number 6 shows the dialog; version_number 5
        // takes the else branch.
        int version_number = data.getInteger("version_number");
        String downUrl = data.getString("download_url");
        String content = data.getString("describe");
        String version = data.getString("version");
        Log.e("fighting:", data.toJSONString());

        // Stored before the comparison so getAppApkName uses the server's label for both the
        // download and the install path.
        mVersion = version;

        if (version_number > getCurrentVersion()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("发现新版本");

            if (content == null) {
                content = "无";
            }

            TextView textView = new TextView(mContext);
            textView.setPadding(80, 80, 80, 80);
            textView.setTextSize(18);
            textView.setTextColor(mContext.getColor(android.R.color.black));
            String c = "版本号：" + version + "\n";
            c = c + "更新内容:" + "\n";
            c = c + content;
            textView.setText(c);
            builder.setView(textView);

            builder.setCancelable(false);

            builder.setNegativeButton("下次更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a caller-supplied check (isFromServer false) is told the user declined,
                    // by a callback broadcast carrying {"code":-1}.
                    if (!isFromServer) {
                        Intent intent = new Intent("com.ixvanex.action.callback");
                        Map<String, Object> res = new HashMap<String, Object>();
                        res.put("code", -1);
                        intent.putExtra("res", JSONObject.toJSONString(res));
                        mContext.sendBroadcast(intent);
                    }

                }
            });

            builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mRnd = System.currentTimeMillis();
                    downLoad(downUrl);
                }
            });
            builder.show();

        } else {
            //判断是否主动调用,是的话提示已经是最新版本
            if (showTips) {
                Toast.makeText(mContext, "已是最新版本!", Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Combines mVersion and mRnd, so version 2.1 with mRnd 123 gives a name ending "_2.1_123.apk".
     */
    private String getAppApkName() {
        return "appvendor_" + mVersion + "_" + mRnd + ".apk";
    }

    public void downLoad(String downUrl) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
        // 不显示通知栏
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // 设置下载文件保存的路径
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getAppApkName());
        // Errors thrown by enqueue or while starting the poll are logged and shown as a toast
        // instead of propagating.
        try {
            downloadId = mDownloadManager.enqueue(request);
            startQuery();
        } catch (Exception e) {
            Log.d("e", String.valueOf(e.getMessage()));
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unregisters the receiver registered in init and stops polling; call it once per init, since
     * unregistering a receiver that is no longer registered throws.
     */
    public void destroy() {
        if (null != mDownloadCompleteReceiver) {
            mContext.unregisterReceiver(mDownloadCompleteReceiver);
        }
        mHandler.removeCallbacks(mQueryProgressRunnable);
    }

    public void init(Context applicationContext) {
        this.mContext = applicationContext;
        mDownloadCompleteReceiver = new DownloadManagerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mContext.registerReceiver(mDownloadCompleteReceiver, filter);

        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        currentVersion = Util.getLocalVersion(mContext);
    }

    /**
     * One poll of the download's row: a missing cursor, no row or STATUS_FAILED ends polling with
     * a failure toast; otherwise progress is forwarded to mHandler.
     */
    private void queryState() {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (null == cursor) {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
            stopQuery();
            return;
        }
        if (!cursor.moveToFirst() || DownloadManager.STATUS_FAILED == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
            stopQuery();
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return;
        }
        int downloadedSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        android.os.Message msg = android.os.Message.obtain();
        // Total size is reported as -1 until known, so updates wait for a positive size; for
        // example 524288 of 2097152 bytes fills a quarter of the bar.
        if (totalSize > 0) {
            msg.what = UPDATE_LOADING;
            msg.arg1 = downloadedSoFar;
            msg.arg2 = totalSize;
            mHandler.sendMessage(msg);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    private void startQuery() {
        // Zero means no download has been enqueued, so nothing is shown or polled.
        if (downloadId != 0) {
            displayProgressDialog();
            mHandler.post(mQueryProgressRunnable);
        }
    }

    private class QueryRunnable implements Runnable {

        public void run() {
            // Reposts itself before querying, so when queryState calls stopQuery the just-posted
            // next run is removed; with the two lines reversed, polling would keep running after a
            // failure.
            mHandler.postDelayed(mQueryProgressRunnable, 100);
            queryState();
        }
    }

    public class DownloadManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                System.out.println("用户点击了通知");
                long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                System.out.println("下载完成");
                // The broadcast's id is only printed; the status query below uses the manager's
                // own downloadId.
                long ID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                System.out.println("id: " + ID);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = mDownloadManager.query(query);

                // Installs only when the tracked download reports STATUS_SUCCESSFUL, after a
                // three-second delay; the path comes again from getAppApkName, so mVersion and
                // mRnd must match the values used at enqueue.
                if (c != null && c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            String filePath = Environment
                                    .getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS)
                                    .getPath()
                                    + File.separator
                                    + getAppApkName();
                            stopQuery();
                            Util.installApkByGuide(filePath,mContext);
                        }

                    }, 3000);
                }
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
        }
    }


    /**
     * Cancels the download and deletes any partial file through DownloadManager.remove.
     */
    private void removeDownload() {
        if (mDownloadManager != null)
            mDownloadManager.remove(downloadId);
    }

    private void displayProgressDialog() {
        // Built once and reused across downloads; it is not cancelable, so its Cancel button is
        // the only way to abort from the dialog.
        if (null == progressDialog) {
            progressDialog = new DownloadProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("下载提示");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDownload();
                            stopQuery();
                        }
                    });
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }


}
