/*
 * Robolectric tests of the screens a user meets: the splash goes to GuideActivity on first run and
 * to MainActivity once the showGuider preference is false; the guide pages show their images, dots
 * and start button; MainActivity loads its url and offers a newer release. CheckVersionServer is
 * started once for the class, because the main-screen test expects a dialog built from its answer.
 */
package cn.ixvanex.qm;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvanex.qm.activity.GuideActivity;
import cn.ixvanex.qm.activity.SplashActivity;
import cn.ixvanex.qm.config.Constants;
import cn.ixvanex.qm.view.IndicatorView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @BeforeClass
    public static void server() throws Exception {
        appvendor.CheckVersionServer.start();
    }

    /**
     * Drives one splash: nothing may start within 1900 ms, and by 2000 ms the splash must be
     * finishing and have started its next screen, which is returned.
     */
    Intent afterSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensGuideOnFirstRunElseMain() {
        assertEquals(GuideActivity.class.getName(), afterSplash().getComponent().getClassName());
        // Marks the guide as seen; the second splash must then open MainActivity with BASE_URL as
        // its url extra.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp", MODE_PRIVATE).edit().putBoolean("showGuider", false).commit();
        Intent main = afterSplash();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Constants.BASE_URL, main.getStringExtra("url"));
    }

    /**
     * Renders the indicator into a bitmap and samples the centre of dot 0, 1 or 2: with three dots
     * the middle one is at the view's centre and its neighbours one view height away, matching
     * IndicatorView's gap. For a 30 px high view, dot 0 is sampled 30 px left of centre.
     */
    int dotColor(IndicatorView dots, int dot) {
        Bitmap bitmap = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        return bitmap.getPixel(dots.getWidth() / 2 + (dot - 1) * dots.getHeight(), dots.getHeight() / 2);
    }

    @Test
    public void guidePagesImagesDotsAndStart() throws Exception {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        ViewPager vp = guide.findViewById(R.id.vp);
        IndicatorView dots = guide.findViewById(R.id.idview);
        assertEquals(3, vp.getAdapter().getCount());
        assertEquals(Color.WHITE, dotColor(dots, 0));
        vp.setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        assertEquals(Color.GRAY, dotColor(dots, 0));
        assertEquals(Color.WHITE, dotColor(dots, 2));

        List<Fragment> pages = guide.getSupportFragmentManager().getFragments();
        assertEquals(3, pages.size());
        // The expected first-pixel colour of each page's image, indexed by the page's pos argument
        // and not by fragment order.
        int[] colors = {0xfffb8c00, 0xff43a047, 0xff1e88e5};
        for (Fragment page : pages) {
            int pos = page.getArguments().getInt("pos");
            ImageView iv = page.getView().findViewById(R.id.iv);
            // The image is set asynchronously, so the test polls until the ImageView has a
            // drawable; only the last page may show the start button.
            UpdateTest.waitFor(() -> iv.getDrawable() != null);
            assertEquals(colors[pos], ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0));
            assertEquals(pos == 2 ? View.VISIBLE : View.GONE, page.getView().findViewById(R.id.btn_start).getVisibility());
        }

        // Tapping start must open MainActivity with BASE_URL, store showGuider as false and finish
        // the guide.
        pages.get(2).getView().findViewById(R.id.btn_start).performClick();
        Intent main = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Constants.BASE_URL, main.getStringExtra("url"));
        assertFalse(guide.getSharedPreferences("sp", MODE_PRIVATE).getBoolean("showGuider", true));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mainLoadsItsUrlAndOffersTheNewestVersion() throws Exception {
        // Built with the url extra that onCreate reads; the first child of the content frame is
        // the WebView it creates.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", Constants.BASE_URL)).setup();
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Constants.BASE_URL, shadowOf(web).getLastLoadedUrl());

        // The dialog comes only after the background version check, so the test polls for it, then
        // checks its title, message and both button labels.
        UpdateTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle());
        assertEquals("版本号：1.2\n更新内容:\n修复已知问题", ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals("下次更新", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The test expects exactly one download-complete receiver while the activity lives and
        // none after destroy.
        assertEquals(1, shadowOf(controller.get().getApplication()).getReceiversForIntent(complete).size());
        controller.destroy();
        assertEquals(0, shadowOf(controller.get().getApplication()).getReceiversForIntent(complete).size());
    }
}
