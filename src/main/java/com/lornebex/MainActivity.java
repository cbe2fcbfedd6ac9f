package com.lornebex;

import com.facebook.react.ReactActivity;

/**
 * The React Native host activity: the launcher, and what the radio notification opens.
 */
public class MainActivity extends ReactActivity {

    /**
     * Name of the main component registered from JavaScript, used to schedule rendering.
     */
    @Override
    protected String getMainComponentName() {
        // Must match the component name that the JavaScript code registers.
        return "lornebex";
    }
}
