/*
 * Shows the tutorial's final page by inflating fragment_tutorial_last_page; it takes no arguments
 * and keeps no state. The skip view in this layout is what the activity tests click to close the
 * tutorial.
 */
package com.lornebex.tutorial.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lornebex.R;

public class TutorialLastPageFragment extends BaseTutorialFragment {

    public static TutorialLastPageFragment newInstance() {
        return new TutorialLastPageFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_tutorial_last_page, container, false);
    }

}
