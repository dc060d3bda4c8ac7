/*
 * One page of the intro slider. newInstance packs an image resource, a title and a message into
 * the fragment arguments, and onCreateView reads them back to fill the page layout. Keeping them
 * in arguments lets the values survive when the system recreates the fragment.
 */
package com.zennolin.ProfileScheduler;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class IntroSlideFragment extends Fragment {


  public static IntroSlideFragment newInstance(int imgResource, String title, String message) {

    IntroSlideFragment fragment = new IntroSlideFragment();
    Bundle args = new Bundle();
    args.putInt("img", imgResource);
    args.putString("textTitle", title);
    args.putString("textMsg", message);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

    ViewGroup rootView = (ViewGroup)inflater.inflate(
        R.layout.fragment_screen_slide_page, container, false);

    ImageView img = (ImageView)rootView.findViewById(R.id.imageview_intro);
    // The image is set as the view background rather than its content, so it is stretched to the
    // view's bounds.
    img.setBackgroundResource(getArguments().getInt("img"));

    TextView textTitle = (TextView)rootView.findViewById(R.id.textview_title);
    textTitle.setText(getArguments().getString("textTitle"));

    TextView textMsg = (TextView)rootView.findViewById(R.id.textview_msg);
    textMsg.setText(getArguments().getString("textMsg"));

    return rootView;
  }
}
