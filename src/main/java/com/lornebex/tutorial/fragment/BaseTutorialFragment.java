/*
 * Shared base for tutorial pages that keeps a reference to the hosting TutorialActivity while
 * attached and wires an optional skip control that closes the tutorial.
 */
package com.lornebex.tutorial.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lornebex.R;
import com.lornebex.tutorial.TutorialActivity;

public abstract class BaseTutorialFragment extends Fragment {

    /**
     * Null before attach, after detach, or when the host is not a TutorialActivity, so every use
     * needs a null check.
     */
    @Nullable
    protected TutorialActivity tutorialActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TutorialActivity) {
            tutorialActivity = (TutorialActivity) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View skipView = view.findViewById(R.id.skip);
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tutorialActivity != null) {
                        // Finishing hands back whatever result the activity last set, so skipping
                        // keeps the current mode.
                        tutorialActivity.finish();
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        tutorialActivity = null;
        super.onDetach();
    }
}
