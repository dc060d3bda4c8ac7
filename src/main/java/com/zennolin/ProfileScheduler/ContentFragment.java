/*
 * A static page that only inflates its layout; the Context passed to newInstance is not used.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Help content page, opened from the HelpFragment index.
 */
public class ContentFragment extends Fragment {

  public static ContentFragment newInstance(Context context) {
    return new ContentFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    // false: the fragment manager adds the returned view to the container itself.
    return inflater.inflate(R.layout.fragment_help_content, container, false);
  }
}
