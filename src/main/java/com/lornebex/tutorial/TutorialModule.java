package com.lornebex.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TutorialModule extends ReactContextBaseJavaModule {
    /**
     * Must differ from other request codes used with the same activity, or their results would be
     * taken for the tutorial's, and fit in 16 bits, as the host FragmentActivity requires.
     */
    private static final int TUTORIAL_REQUEST_CODE = 38292;

    @Nullable
    private Callback callback;

    public TutorialModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == TUTORIAL_REQUEST_CODE) {
                    // A null data intent, such as when no result was set, drops the callback
                    // without invoking it.
                    if (callback != null && data != null) {
                        callback.invoke(data.getIntExtra(TutorialActivity.APP_MODE, TutorialActivity.APP_MODE_CASUAL));
                    }

                    // Cleared even when not invoked, so a later result cannot invoke a callback
                    // twice.
                    callback = null; // reset the callback.
                }
            }
        });
    }

    @Override
    public String getName() {
        return TutorialModule.class.getSimpleName();
    }

    @ReactMethod
    public void presentTutorial(int appMode, boolean firstLaunch, Callback callback) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            // With no activity to start from, the mode passed in is echoed back unchanged.
            callback.invoke(appMode); // let current appMode as is.
        } else {
            // Schedule callback to let React Native know the new appMode.
            this.callback = callback;
            Intent tutorialIntent = new Intent(currentActivity, TutorialActivity.class);
            tutorialIntent.putExtra(TutorialActivity.APP_MODE, appMode);
            tutorialIntent.putExtra(TutorialActivity.FIRST_LAUNCH, firstLaunch);
            currentActivity.startActivityForResult(tutorialIntent, TUTORIAL_REQUEST_CODE);
        }
    }

}
