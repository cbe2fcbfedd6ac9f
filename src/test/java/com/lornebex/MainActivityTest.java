/*
 * Checks under Robolectric that the app runs with MainApplication and that the package's launcher
 * entry resolves to MainActivity, the React Native host.
 */
package com.lornebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainActivityIsTheLauncherOfTheReactApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // getLaunchIntentForPackage finds the activity declared with the launcher category; if no
        // such activity exists it returns null, and the next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }
}
