/*
 * Checks TutorialModule.presentTutorial through the context's activity lifecycle. With a resumed
 * host activity, the module starts TutorialActivity for a result and calls the callback only once
 * the context passes that result on. With no current activity, it calls back at once with the mode
 * it was given. The callback records its first argument in modes, so each test can assert exactly
 * what came back and when.
 */
package com.lornebex.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lornebex.AppPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialModuleTest {

    /**
     * The context is never initialized with a catalyst instance; the tests use it only for its
     * current activity and its result dispatch.
     */
    private final ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final List<Object> modes = new ArrayList<>();
    private final Callback callback = args -> modes.add(args[0]);

    private TutorialModule module() {
        return (TutorialModule) new AppPackage().createNativeModules(reactContext).stream()
                .filter(m -> m.getName().equals("TutorialModule")).findFirst().get();
    }

    @Test
    public void presentTutorialCallsBackWithTheChosenMode() {
        // MainActivity, React Native's host, is a FragmentActivity, which takes 16-bit request codes only.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // onHostResume makes host the context's current activity, which presentTutorial starts the
        // tutorial from.
        reactContext.onHostResume(host);
        module().presentTutorial(TutorialActivity.APP_MODE_CASUAL, false, callback);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), started.intent.getComponent().getClassName());
        // Nothing is called back while the tutorial is still open.
        assertTrue(modes.isEmpty());

        // React Native's part: the host activity hands its result to the context.
        TutorialActivity tutorial = TutorialActivityTest.start(started.intent).get();
        // Choosing expert sets the tutorial's result code and intent, which are then handed on the
        // way the host activity would hand them.
        TutorialActivityTest.chooseExpert(tutorial);
        ShadowActivity shadowTutorial = shadowOf(tutorial);
        // The request code must be the one the module used, so that the result reaches the
        // module's listener, which then calls back with APP_MODE_EXPERT.
        reactContext.onActivityResult(host, started.requestCode, shadowTutorial.getResultCode(), shadowTutorial.getResultIntent());
        assertEquals(List.of(TutorialActivity.APP_MODE_EXPERT), modes);
    }

    @Test
    public void withoutAnActivityTheGivenModeComesBack() {
        // With no onHostResume there is no current activity, so the mode passed in comes straight
        // back.
        module().presentTutorial(TutorialActivity.APP_MODE_EXPERT, true, callback);
        assertEquals(List.of(TutorialActivity.APP_MODE_EXPERT), modes);
    }
}
