/*
 * Shows one tutorial page made of an image and a text. newInstance stores the two resource ids in
 * the fragment's arguments, and onCreateView inflates the shared static-page layout. onViewCreated
 * then reads the ids back and puts them into the image and text views. The ids live in the
 * arguments rather than in fields, so the system can rebuild the page with the same content when
 * it recreates the fragment.
 */
package com.lornebex.tutorial.fragment;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornebex.R;

public class TutorialStaticFragment extends BaseTutorialFragment {
    private static final String IMAGE_RES = "com.lornebex.tutorial.fragment.IMAGE_RES";
    private static final String TEXT_RES = "com.lornebex.tutorial.fragment.TEXT_RES";

    public static TutorialStaticFragment newInstance(@DrawableRes int imageRes, @StringRes int textRes) {
        TutorialStaticFragment staticFragment = new TutorialStaticFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_RES, imageRes);
        args.putInt(TEXT_RES, textRes);
        // The arguments have to be set before the fragment is attached; the system keeps them when
        // it recreates the fragment, which constructor parameters would not survive.
        staticFragment.setArguments(args);
        return staticFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_static, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views are filled after the super call, from the arguments that newInstance set; a
        // fragment built any other way has no arguments to read here.
        super.onViewCreated(view, savedInstanceState);

        ((ImageView) view.findViewById(R.id.image)).setImageResource(getArguments().getInt(IMAGE_RES));
        ((TextView) view.findViewById(R.id.text)).setText(getArguments().getInt(TEXT_RES));
    }

}
