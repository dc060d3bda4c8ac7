/*
 * Inflates the help index and gives its single topic view a click listener built with this
 * fragment; newInstance ignores its Context.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Help index shown in HelpActivity's fragment_container. Tapping the topic opens ContentFragment.
 */
public class HelpFragment extends Fragment {

  public static HelpFragment newInstance(Context context) {
    return new HelpFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    View rootView = inflater.inflate(R.layout.fragment_help, container, false);
    // Only the text_help_topic view reacts to taps; the rest of the layout gets no listener here.
    rootView.findViewById(R.id.text_help_topic).setOnClickListener(new ReplaceFragmentClickListener(this));
    return rootView;
  }
}
