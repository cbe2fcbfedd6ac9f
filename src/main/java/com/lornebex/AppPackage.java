/*
 * Supplies React Native with the app's own native modules. Each call to createNativeModules builds
 * a new TutorialModule and a new RadioModule around the given context. The JavaScript-module and
 * view-manager lists are empty. The tests find each module in this list by its getName value.
 */
package com.lornebex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lornebex.radio.RadioModule;
import com.lornebex.tutorial.TutorialModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, registered with React Native by MainApplication.
 */
public class AppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit NativeModule type argument fixes the element type of the fixed-size list
        // that asList returns.
        return Arrays.<NativeModule>asList(
                new TutorialModule(reactContext),
                new RadioModule(reactContext)
        );
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
