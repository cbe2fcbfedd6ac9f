/*
 * Supplies the tutorial's five pages in a fixed order: a mode-selection first page built with the
 * mode passed in, three static pages each showing an image and a text, and a closing page.
 */
package com.lornebex.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lornebex.R;
import com.lornebex.tutorial.fragment.BaseTutorialFragment;
import com.lornebex.tutorial.fragment.TutorialFirstPageFragment;
import com.lornebex.tutorial.fragment.TutorialLastPageFragment;
import com.lornebex.tutorial.fragment.TutorialStaticFragment;

class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Captured once at construction, so it only seeds the first page's arguments; mode changes
     * made on that page never update it.
     */
    private final int appMode;

    public TutorialPagerAdapter(FragmentManager fm, int appMode) {
        super(fm);
        this.appMode = appMode;
    }

    /**
     * Positions must stay in line with getCount, because anything outside 0 to 4 throws. Adding a
     * page means adding a case here and raising the count.
     */
    @Override
    public Fragment getItem(int position) {
        BaseTutorialFragment fragment;

        switch (position) {
            case 0:
                fragment = TutorialFirstPageFragment.newInstance(appMode);
                break;
            case 1:
                fragment = TutorialStaticFragment.newInstance(R.drawable.img_nav_timeline, R.string.tutorial_str_3);
                break;
            case 2:
                fragment = TutorialStaticFragment.newInstance(R.drawable.img_nav_races, R.string.tutorial_str_4);
                break;
            case 3:
                fragment = TutorialStaticFragment.newInstance(R.drawable.ic_radio_on_32dp, R.string.tutorial_str_5);
                break;
            case 4:
                fragment = TutorialLastPageFragment.newInstance();
                break;
            default:
                throw new IllegalStateException();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 5;
    }
}
