/*
 * Robolectric tests of AyaDownloadManager's update flow against CheckVersionServer: the
 * new-version dialog and its buttons, the up-to-date toast, the download with its progress dialog,
 * cancel and installer hand-off, and the bare check task, including error answers. DownloadsShadow
 * replaces the DownloadManager shadow for this class; waitFor and callbacks are shared with the
 * other tests.
 */
package cn.ixvanex.qm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.widget.TextView;

import cn.ixvanex.qm.manager.AyaDownloadManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.DownloadsShadow.class)
public class UpdateTest {
    /** Robolectric's download cursor gives sizes only through getLong; Android's through getInt too. */
    @Implements(DownloadManager.class)
    public static class DownloadsShadow extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Status is still read as an int; any other column read through getInt is
                    // fetched with getLong and cast, so a total size of 1200 comes back as 1200.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    Activity activity;
    DownloadManager downloads;
    /**
     * The download found by startDownload, changed later to fake progress and completion.
     */
    DownloadManager.Request request;

    /** Runs the main looper and the clock until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms of looper time plus 20 ms of real sleep, about five seconds,
        // before the final assert fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The res extras of the app's callback broadcasts so far. */
    static String callbacks() {
        StringBuilder res = new StringBuilder();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only the callback action counts, so media-scan broadcasts are skipped; the res
            // extras are joined in send order.
            if ("com.ixvanex.action.callback".equals(intent.getAction())) {
                res.append(intent.getStringExtra("res"));
            }
        }
        return res.toString();
    }

    @BeforeClass
    public static void server() throws Exception {
        appvendor.CheckVersionServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * In these tests version_number 2 brings the new-version dialog and 1 counts as up to date;
     * the version string is what the dialog shows.
     */
    static JSONObject release(int versionNumber, String describe) {
        JSONObject data = new JSONObject();
        data.put("version_number", versionNumber);
        data.put("version", "1.1");
        data.put("describe", describe);
        data.put("download_url", "https://api.appvendor.example/apk/appvendor_1.1.apk");
        return data;
    }

    /**
     * Clicks a button, then idles the main looper so work posted by the click runs before the
     * checks.
     */
    void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void laterTellsOnlyTheCaller() {
        // With true, tapping the negative button must broadcast nothing; with false it must
        // broadcast {"code":-1}.
        new AyaDownloadManager(activity).checkDownLoad(true, release(2, "x"));
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", callbacks());

        new AyaDownloadManager(activity).checkDownLoad(false, release(2, null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null describe must show a placeholder line, and the version shown is the release's
        // version string, not its number.
        assertEquals("版本号：1.1\n更新内容:\n无", ((TextView) shadowOf(dialog).getView()).getText().toString());
        tap(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("{\"code\":-1}", callbacks());
    }

    @Test
    public void upToDateToastsOnlyWhenAsked() {
        new AyaDownloadManager(activity).checkDownLoad(true, release(1, "x"));
        assertNull(ShadowToast.getLatestToast());
        // The default constructor stays silent for an up-to-date release, while this form must
        // toast and show no dialog.
        new AyaDownloadManager(activity, false, true).checkDownLoad(true, release(1, "x"));
        assertEquals("已是最新版本!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    ProgressDialog startDownload() {
        // This makes the app's own download take id 1, which getRequest(1) then finds.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://api.appvendor.example/other"))); // takes id 0
        new AyaDownloadManager(activity).checkDownLoad(true, release(2, "x"));
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        request = shadowOf(downloads).getRequest(1);
        assertEquals("https://api.appvendor.example/apk/appvendor_1.1.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().matches(".*/Download/appvendor_1\\.1_\\d+\\.apk"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("下载提示", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void downloadShowsProgressAndCancels() {
        ProgressDialog dialog = startDownload();
        // 300 of 1200 bytes must reach the dialog within 200 ms of looper time.
        shadowOf(request).setBytesSoFar(300);
        shadowOf(request).setTotalSize(1200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(300, dialog.getProgress());
        assertEquals(1200, dialog.getMax());

        // The negative button must remove the download and close the dialog.
        tap(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(downloads).getRequest(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void completedDownloadOpensTheInstaller() {
        ProgressDialog dialog = startDownload();
        // Success plus the completion broadcast for id 1: the dialog must stay open through 2.9 s,
        // be gone by 3 s, and the installer must be opened for the downloaded file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(dialog.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(shadowOf(request).getDestination().getPath(), install.getData().getPath());
    }

    @Test
    public void checkUpdateTaskReturnsTheServersAnswer() throws Exception {
        // The check task runs against the server directly; its data must be the release with the
        // highest version_number, 3.
        Object answer = new AyaDownloadManager.CheckUpdateTask().execute().get(10, TimeUnit.SECONDS);
        JSONObject data = JSONObject.parseObject((String) answer).getJSONObject("data");
        assertEquals(3, data.getIntValue("version_number"));
        assertEquals("修复已知问题", data.getString("describe"));
    }

    @Test
    public void errorAnswersShowNothing() throws Exception {
        File none = new File(activity.getCacheDir(), "none.json");
        Files.write(none.toPath(), "{}".getBytes());
        System.setProperty("appvendor.releases", none.getPath()); // no releases: an error code and no data
        try {
            // This construction must start a check on its own; the loop waits up to about five
            // seconds of real time for its answer to be posted.
            new AyaDownloadManager(activity, true, false);
            for (int i = 0; i < 250 && shadowOf(getMainLooper()).isIdle(); i++) {
                Thread.sleep(20);
            }
            assertFalse(shadowOf(getMainLooper()).isIdle());
            shadowOf(getMainLooper()).idle();
            // An error answer without data must show no dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            none.delete(); // the server fails to answer
            // When the server cannot answer, the task's result must be null.
            assertNull(new AyaDownloadManager.CheckUpdateTask().execute().get(10, TimeUnit.SECONDS));
            shadowOf(getMainLooper()).idle();
        } finally {
            // Cleared in finally so later tests read the default releases file.
            System.clearProperty("appvendor.releases");
        }
    }
}
