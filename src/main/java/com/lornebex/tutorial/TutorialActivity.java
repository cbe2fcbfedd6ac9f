/*
 * Runs the onboarding pager and reports the chosen app mode back to the activity that started it.
 * onCreate takes the mode from saved state or the launch intent and records it as the activity
 * result. It then builds the pager, attaches a parallax scroller to it, and loads the two
 * background images. Pages change the mode through setAppMode and move forward with next. Each
 * setAppMode call replaces the result, so the caller receives the last choice when the activity
 * finishes.
 */
package com.lornebex.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lornebex.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends AppCompatActivity {
    public static final String APP_MODE = "com.lornebex.tutorial.APP_MODE";
    public static final String FIRST_LAUNCH = "com.lornebex.tutorial.FIRST_LAUNCH";

    public static final int APP_MODE_CASUAL = 0;
    public static final int APP_MODE_EXPERT = 1;

    /**
     * Source retention means this only guides lint checks, so any int still compiles and reaches
     * setAppMode at run time.
     */
    @IntDef({APP_MODE_CASUAL, APP_MODE_EXPERT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppMode { }

    private int appMode;
    /**
     * While true, back presses are swallowed, so the tutorial can only be left through its own
     * controls.
     */
    private boolean firstLaunch = true;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // Saved state is checked first so that a mode chosen before recreation is not reset to the
        // launch value.
        if (savedInstanceState != null) {
            appMode = savedInstanceState.getInt(APP_MODE);
        } else {
            appMode = getIntent().getIntExtra(APP_MODE, APP_MODE_CASUAL);
        }

        // Setting the result here means the caller gets RESULT_OK with a mode even if the user
        // never changes it.
        setAppMode(appMode);

        firstLaunch = getIntent().getBooleanExtra(FIRST_LAUNCH, true);

        final ImageView redLayer = (ImageView) findViewById(R.id.red_layer);
        final ImageView tutorialBackground = (ImageView) findViewById(R.id.tutorial_background);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), appMode));
        ((CircleIndicator) findViewById(R.id.pageIndicator)).setViewPager(pager);

        PagerParallaxBackgroundScroller backgroundScroller = new PagerParallaxBackgroundScroller(pager,
                (HorizontalScrollView) findViewById(R.id.scroll_view), redLayer);
        pager.addOnPageChangeListener(backgroundScroller);

        // Load red layer image
        Glide.with(this)
                .load(R.drawable.img_red_layer)
                .fitCenter()
                .dontAnimate()
                .into(redLayer);

        // Load tutorial background image
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The background is requested wider than the screen is tall so the scroller has room to
        // pan it; for a 1920 px tall display this asks for 2592 by 1920.
        float ratio = 1.35f;
        int height = size.y;
        int width = Math.round(height * ratio);

        Glide.with(this)
                .load(R.drawable.img_tutorial_background)
                .override(width, height)
                .centerCrop()
                .dontAnimate()
                .into(tutorialBackground);
    }

    public void setAppMode(@AppMode int appMode) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(APP_MODE, appMode);

        setResult(Activity.RESULT_OK, resultIntent);

        this.appMode = appMode;
    }

    public void next() {
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    @Override
    public void onBackPressed() {
        if (!firstLaunch) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads back from the saved bundle.
        outState.putInt(APP_MODE, appMode);
    }
}
