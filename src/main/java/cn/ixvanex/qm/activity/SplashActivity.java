/*
 * Shows the splash layout for two seconds, then opens either the guide or MainActivity depending
 * on the "showGuider" flag in the "sp" preferences, and finishes itself.
 */
package cn.ixvanex.qm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import cn.ixvanex.qm.MainActivity;
import cn.ixvanex.qm.R;
import cn.ixvanex.qm.config.Constants;

public class SplashActivity extends AppCompatActivity {

    Handler hander = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        hander.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getSharedPreferences("sp",MODE_PRIVATE);
                // The flag defaults to true, so the guide appears until GuideActivity's start
                // button stores false.
                boolean show =  sp.getBoolean("showGuider",true);
                if (show) {
                    Intent in = new Intent();
                    in.setClass(SplashActivity.this, GuideActivity.class);
                    startActivity(in);

                } else {
                    Intent in = new Intent();
                    in.setClass(SplashActivity.this, MainActivity.class);
                    in.putExtra("url", Constants.BASE_URL);
                    startActivity(in);
                }
                // Finishing keeps the splash off the back stack.
                SplashActivity.this.finish();
            }
        },2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed runnable, so leaving the splash early does not start the next
        // screen after it is gone.
        hander.removeCallbacksAndMessages(null);
    }
}
