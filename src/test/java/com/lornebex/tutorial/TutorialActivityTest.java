/*
 * Drives TutorialActivity under Robolectric through its APP_MODE and FIRST_LAUNCH extras. The
 * tests check the mode in the result intent, the pager's pages and when the activity finishes.
 * start and chooseExpert are package-private so that TutorialModuleTest can run the tutorial from
 * the intent that the module started. Each helper idles the main looper, so posted work such as a
 * page change has run before the asserts.
 */
package com.lornebex.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.lornebex.R;
import com.lornebex.tutorial.fragment.TutorialLastPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    static ActivityController<TutorialActivity> start(Intent intent) {
        // setup creates, starts and resumes the activity and makes it visible; the idle then runs
        // what those steps posted.
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ActivityController<TutorialActivity> start(boolean firstLaunch) {
        return start(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra(TutorialActivity.APP_MODE, TutorialActivity.APP_MODE_CASUAL)
                .putExtra(TutorialActivity.FIRST_LAUNCH, firstLaunch));
    }

    static void chooseExpert(TutorialActivity activity) {
        // The test expects a click on the expert option to put APP_MODE_EXPERT in the result and
        // move the pager to page 1.
        activity.findViewById(R.id.expert_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int resultMode(TutorialActivity activity) {
        // Gives -1 when the result intent has no APP_MODE extra.
        return shadowOf(activity).getResultIntent().getIntExtra(TutorialActivity.APP_MODE, -1);
    }

    @Test
    public void choosingExpertMovesOnAndSkipOnTheLastPageCloses() {
        TutorialActivity activity = start(true).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The adapter holds five pages, and before any choice the result already carries the mode
        // passed in, casual.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(TutorialActivity.APP_MODE_CASUAL, resultMode(activity));

        chooseExpert(activity);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(TutorialActivity.APP_MODE_EXPERT, resultMode(activity));

        // Jumps without animation to index 4, the last of the five pages.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Finds the last page among the fragment manager's fragments by its class and clicks the
        // skip view inside it.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof TutorialLastPageFragment) {
                page.getView().findViewById(R.id.skip).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsSwallowedOnFirstLaunchOnly() {
        TutorialActivity first = start(true).get();
        // On a first launch back is swallowed; on a later launch the same call finishes the
        // activity.
        first.onBackPressed();
        assertFalse(first.isFinishing());

        TutorialActivity later = start(false).get();
        later.onBackPressed();
        assertTrue(later.isFinishing());
    }

    @Test
    public void chosenModeSurvivesRecreation() {
        ActivityController<TutorialActivity> controller = start(true);
        chooseExpert(controller.get());

        // recreate destroys the activity and builds it again from its saved state, so the expert
        // choice has to survive into the new instance's result.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TutorialActivity.APP_MODE_EXPERT, resultMode(controller.get()));
    }
}
