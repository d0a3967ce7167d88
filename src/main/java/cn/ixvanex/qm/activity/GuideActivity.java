/*
 * Shows a swipeable first-run guide: onCreate measures the screen, then a ViewPager builds one
 * MyFragment per entry of images, passing the page index in the "pos" argument, while an
 * IndicatorView follows the pager. Each fragment loads its image scaled to the screen size, and
 * only the last page shows a start button. That button opens MainActivity with the base URL,
 * stores showGuider=false so the splash screen skips the guide next time, and closes the guide.
 */
package cn.ixvanex.qm.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;

import cn.ixvanex.qm.MainActivity;
import cn.ixvanex.qm.R;
import cn.ixvanex.qm.config.Constants;
import cn.ixvanex.qm.view.IndicatorView;

import com.squareup.picasso.Picasso;

public class GuideActivity extends AppCompatActivity {

    ViewPager vp;
    /**
     * Page images in display order; the array length sets the page count and its last index marks
     * the page with the start button.
     */
    public static int[] images = {R.drawable.a03, R.drawable.a02, R.drawable.a01};
    /**
     * Screen size in pixels, written in onCreate and read by every MyFragment to resize its image;
     * static because MyFragment is a static nested class with no reference to the activity.
     */
    static int screen_width;
    static int screen_height;
    IndicatorView indicatorView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        vp = findViewById(R.id.vp);
        indicatorView = findViewById(R.id.idview);
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screen_width = point.x;
        screen_height = point.y;
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                MyFragment fragment = new MyFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", position);
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return images.length;
            }
        });
        indicatorView.setViewPager(vp);
    }

    public static class MyFragment extends Fragment {
        View view;
        ImageView iv;
        Button btn;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The inflated view is kept in a field, so if onCreateView runs again on the same
            // fragment instance the existing view and its children are reused instead of inflated
            // anew.
            if (view == null) {
                view = inflater.inflate(R.layout.frag_guider, null);
                iv = view.findViewById(R.id.iv);
                btn = view.findViewById(R.id.btn_start);
            }
            Bundle bundle = getArguments();
            int index = bundle.getInt("pos", 0);
            Picasso.with(getContext()).load(images[index])
                    .resize(screen_width, screen_height)
                    .into(iv);
            // With three images only index 2 reaches this branch; other pages hide the button so a
            // reused view never keeps it visible.
            if (index == images.length - 1) {
                btn.setVisibility(View.VISIBLE);
                // Fades the button from 0.1 to 0.8 alpha over two seconds, then it returns to its
                // normal opacity.
                AlphaAnimation alpha = new AlphaAnimation(0.1f, 0.8f);
                alpha.setDuration(2000);
                btn.startAnimation(alpha);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent in = new Intent();
                        in.setClass(getActivity(), MainActivity.class);
                        in.putExtra("url", Constants.BASE_URL);
                        startActivity(in);
                        // commit writes synchronously before finish, so the flag SplashActivity
                        // reads is stored even though the activity closes right after.
                        SharedPreferences pre = getActivity().getSharedPreferences("sp", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pre.edit();
                        editor.putBoolean("showGuider", false);
                        editor.commit();
                        getActivity().finish();
                    }
                });
            } else {
                btn.setVisibility(View.GONE);
            }
            return view;
        }
    }

}
