/*
 * Shows the page whose address arrives in the launching intent's url extra in a WebView that fills
 * the screen, and keeps one download manager that is destroyed together with the activity.
 */
package cn.ixvanex.qm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import cn.ixvanex.qm.manager.AyaDownloadManager;

public class MainActivity extends AppCompatActivity {

    WebView webView;
    AyaDownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
        downloadManager = new AyaDownloadManager(this, true, false);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; ScreensTest expects no download-complete receiver to
        // remain after destroy.
        downloadManager.destroy();
        super.onDestroy();
    }
}
