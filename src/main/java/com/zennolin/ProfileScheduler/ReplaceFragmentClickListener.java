/*
 * On click, replaces whatever is in R.id.fragment_container of the help fragment's activity with a
 * new ContentFragment. The transaction is added to the back stack, so pressing back returns to the
 * previous fragment.
 */
package com.zennolin.ProfileScheduler;

import android.support.v4.app.Fragment;
import android.view.View;

class ReplaceFragmentClickListener implements View.OnClickListener {
  final HelpFragment helpFragment;

  ReplaceFragmentClickListener(HelpFragment helpFragment) {
    this.helpFragment = helpFragment;
  }

  @Override
  public void onClick(View view) {

    Fragment aFrag = ContentFragment.newInstance(helpFragment.getActivity());

    android.support.v4.app.FragmentTransaction trans = helpFragment.getActivity().getSupportFragmentManager().beginTransaction();
    trans.replace(R.id.fragment_container, aFrag);
    trans.addToBackStack(null);

    trans.commit();

  }

}
