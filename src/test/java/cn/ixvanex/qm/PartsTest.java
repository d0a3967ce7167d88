/*
 * Robolectric tests of three parts: AyaDownloadManager saving an image to the gallery,
 * BottomDialog's placement and cancel flags, and AyaListViewBaseAdapter's reuse of row views. Each
 * builds its part on a plain Activity and checks the results through shadows; the image test
 * borrows waitFor and callbacks from UpdateTest.
 */
package cn.ixvanex.qm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvanex.qm.adpater.AyaListViewBaseAdapter;
import cn.ixvanex.qm.dialog.BottomDialog;
import cn.ixvanex.qm.manager.AyaDownloadManager;
import cn.ixvanex.qm.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * A fresh Activity per test method, since JUnit makes a new PartsTest instance for each test.
     */
    Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void downloadImageSavesToTheGallery() throws Exception {
        // A 4x4 solid red PNG in the cache directory is the source, so the saved copy can be
        // checked by its first pixel.
        File image = new File(activity.getCacheDir(), "in.png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AyaDownloadManager manager = new AyaDownloadManager(activity);
        // An empty address goes first; the checks below still expect exactly one saved file and
        // one toast, so this call must produce neither.
        manager.downloadImage("");
        manager.downloadImage(Uri.fromFile(image).toString());
        System.gc(); // Picasso holds the target only weakly
        UpdateTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("图片已经保存到相册", ShadowToast.getTextOfLatestToast());

        // The saved name must be digits plus .png, the first broadcast a media-scan request for
        // that exact file, and the only callback broadcast must carry {"code":1}.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FileUtil.PATH_PHOTOGRAPH).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.png"));
        assertEquals(Color.RED, BitmapFactory.decodeStream(new FileInputStream(saved[0])).getPixel(0, 0));
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals(saved[0].getPath(), sent.get(0).getData().getPath());
        assertEquals("{\"code\":1}", UpdateTest.callbacks());

        File folder = saved[0].getParentFile(); // a save that can't be written tells nothing
        // Replacing the DCIM subfolder with a plain file of the same name makes the next save
        // unable to write.
        assertTrue(saved[0].delete() && folder.delete() && folder.createNewFile());
        manager.downloadImage(Uri.fromFile(image).toString()); // from Picasso's memory cache, at once
        // The toast count must still be 1 after the failed save.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, sent.size());
    }

    @Test
    public void bottomDialogShowsItsViewAtTheBottom() {
        TextView content = new TextView(activity);
        // The two flags are checked together: true, true must allow both ways of cancelling, and
        // false, false neither.
        BottomDialog dialog = new BottomDialog(activity, content, true, true);
        dialog.show();
        // The given view must be the direct child of the content frame, and the window must sit at
        // the bottom at full width.
        assertSame(content, ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM, lp.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width);
        assertTrue(shadowOf(dialog).isCancelable());
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog = new BottomDialog(activity, new TextView(activity), false, false);
        dialog.show();
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void adapterKeepsEachRowsViews() {
        // Counts holderView calls; an array so the anonymous adapter can change it.
        int[] lookups = {0};
        AyaListViewBaseAdapter<String> adapter = new AyaListViewBaseAdapter<String>(activity, Arrays.asList("a", "bbb"), android.R.layout.simple_list_item_1) {
            @Override
            public long getItemId(String item) {
                // The id is the string length, so "bbb" at position 1 gives 3.
                return item.length();
            }

            @Override
            public void holderView(View convertView, Map<String, Object> views) {
                lookups[0]++;
                views.put("text", convertView.findViewById(android.R.id.text1));
            }

            @Override
            public void createChildView(int position, String data, View convertView, Context mContext, Map<String, Object> views) {
                ((TextView) views.get("text")).setText(position + data);
            }
        };
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        View row = adapter.getView(0, null, list);
        assertEquals("0a", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Passing the row back must reuse it with new text and no second holderView call, which
        // the count of 1 confirms.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("1bbb", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(1, lookups[0]);
        assertEquals(3, adapter.getItemId(1));
    }
}
