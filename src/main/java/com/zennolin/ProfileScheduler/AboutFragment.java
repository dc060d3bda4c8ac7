package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About page shown in HelpActivity: app version, contact line, online-help link, developer page,
 * privacy policy and a donate dialog that points to the Plus version.
 */
public class AboutFragment extends Fragment {

  public static AboutFragment newInstance(Context context) {
    return new AboutFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    View rootView = inflater.inflate(R.layout.fragment_about, container, false);

    // Stays empty if the package lookup fails, so the version label then ends after the colon.
    String versionName = "";
    try {
      versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    TextView textVersion = (TextView) rootView.findViewById(R.id.text_version);
    textVersion.setText(getString(R.string.version) + ": " + versionName);

    TextView textContact = (TextView) rootView.findViewById(R.id.text_contact);
    textContact.setText(getString(R.string.contact) + ": " + getString(R.string.email_addr));

    TextView textOnlineHelp = (TextView) rootView.findViewById(R.id.text_online_help);
    textOnlineHelp.setText(Html.fromHtml("<a href=\"https://help.example/home\">"
        + getString(R.string.online_help) + "</a>"));
    textOnlineHelp.setMovementMethod(LinkMovementMethod.getInstance());

    rootView.findViewById(R.id.text_developer).setOnClickListener(new ProfileStartClickListener(this));
    // The privacy text is not clickable, so the touch listener sees only the first touch event.
    rootView.findViewById(R.id.text_privacy_policy).setOnTouchListener(new PrivacyPolicyTouchListener(this));
    rootView.findViewById(R.id.button_donate).setOnClickListener(new ClickDelegateListener(this));
    return rootView;
  }

  void showDonateDialog() {
    ProfileUtils.showPlusDialog(getActivity(), getActivity(), getString(R.string.donate), getString(R.string.donate_msg));
  }

  void openDeveloperPage() {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/developer")));
  }
}
