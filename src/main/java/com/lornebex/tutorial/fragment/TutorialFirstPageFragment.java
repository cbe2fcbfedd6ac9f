/*
 * Shows the two app modes as buttons with descriptions and highlights the current one. The mode
 * starts from the fragment arguments or, after recreation, from saved state. Tapping a mode stores
 * it locally, passes it to the host activity as its result, repaints the highlight and advances
 * the pager. The local copy goes into saved state so the highlight survives recreation.
 */
package com.lornebex.tutorial.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornebex.R;
import com.lornebex.tutorial.TutorialActivity;

public class TutorialFirstPageFragment extends BaseTutorialFragment {
    /**
     * Kept apart from the activity's key because this value lives in the fragment's own arguments
     * and saved state.
     */
    private static final String APP_MODE = "com.lornebex.tutorial.fragment.APP_MODE";

    private ImageView occasionnel;
    private ImageView expert;
    private TextView occasionnelDescription;
    private TextView expertDescription;

    private int appMode;

    /**
     * The mode is passed through arguments rather than a constructor so that a fragment the
     * framework rebuilds starts with the same mode.
     */
    public static TutorialFirstPageFragment newInstance(int appMode) {
        TutorialFirstPageFragment firstPageFragment = new TutorialFirstPageFragment();
        Bundle args = new Bundle();
        args.putInt(APP_MODE, appMode);
        firstPageFragment.setArguments(args);
        return firstPageFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_first_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        occasionnel = (ImageView) view.findViewById(R.id.occasionnel);
        occasionnelDescription = (TextView) view.findViewById(R.id.occasionnel_description);

        expert = (ImageView) view.findViewById(R.id.expert);
        expertDescription = (TextView) view.findViewById(R.id.expert_description);

        // Saved state is checked first so that a choice made on this page is not overwritten by
        // the mode the adapter was built with.
        if (savedInstanceState != null) {
            appMode = savedInstanceState.getInt(APP_MODE);
        } else {
            appMode = getArguments().getInt(APP_MODE);
        }

        // All four views must already be looked up, because this sets their images and colors
        // directly.
        updateAppModeUI(appMode);

        view.findViewById(R.id.expert_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAppMode(TutorialActivity.APP_MODE_EXPERT);
                tutorialActivity.next();
            }
        });

        view.findViewById(R.id.occasionnel_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAppMode(TutorialActivity.APP_MODE_CASUAL);
                tutorialActivity.next();
            }
        });
    }

    /**
     * When detached, only this page's state and highlight change; the activity result keeps its
     * previous mode.
     */
    private void setAppMode(@TutorialActivity.AppMode int appMode) {
        if (tutorialActivity != null) {
            tutorialActivity.setAppMode(appMode);
        }

        this.appMode = appMode;
        updateAppModeUI(appMode);
    }

    private void updateAppModeUI(@TutorialActivity.AppMode int appMode) {
        // The selected mode gets its on image and gray description text, while the other gets its
        // off image and white text; any other value leaves the views as they were.
        switch (appMode) {
            case TutorialActivity.APP_MODE_CASUAL:
                occasionnel.setImageResource(R.drawable.btn_occasional_on);
                occasionnelDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.equidia_gray_33));

                expert.setImageResource(R.drawable.btn_expert_off);
                expertDescription.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                break;
            case TutorialActivity.APP_MODE_EXPERT:
                occasionnel.setImageResource(R.drawable.btn_occasional_off);
                occasionnelDescription.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));

                expert.setImageResource(R.drawable.btn_expert_on);
                expertDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.equidia_gray_33));
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(APP_MODE, appMode);
    }

}
