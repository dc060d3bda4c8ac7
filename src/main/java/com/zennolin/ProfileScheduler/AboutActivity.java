/*
 * Builds the about screen by reading the installed package's version name and filling the version,
 * contact and online-help text views from string resources. The help text becomes a clickable
 * link. When ProfileValues.mProVersion is false, an ad view is also created and added into the ad
 * layout.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inneractive.api.ads.InneractiveAdComponent;
import com.inneractive.api.ads.InneractiveAdView;

import java.util.Hashtable;

public class AboutActivity extends Activity {
	
	private RelativeLayout layout;
	private InneractiveAdView iaAdView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.about_view);
        
        // Stays empty if the package lookup fails, so the version label then shows no number after
        // the colon.
        String versionName = "";
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // The three text views are looked up inside layout_root, so they must be its descendants.
        layout = (RelativeLayout) this.findViewById(R.id.layout_root);
        
        final TextView textVersionName = (TextView)this.layout.findViewById(R.id.text_version);
        textVersionName.setText(this.getString(R.string.version)+": "+versionName);
    	
        final TextView textContact = (TextView)this.layout.findViewById(R.id.text_contact);
        textContact.setText(this.getString(R.string.contact)+": "+this.getString(R.string.email_addr));

        final TextView textOnlineHelp = (TextView)this.layout.findViewById(R.id.text_online_help);
        // Html.fromHtml turns the anchor into a link span, and the movement method set below is
        // what makes taps on it open the link.
        textOnlineHelp.setText(Html.fromHtml("<a href=\"https://help.example/home\">"
        		+this.getString(R.string.online_help)+"</a>"));
        // ARGB value: fully opaque light gray.
        textOnlineHelp.setLinkTextColor(0xFFAAAAAA);
        textOnlineHelp.setMovementMethod(LinkMovementMethod.getInstance());
        
        if ( !ProfileValues.mProVersion ) {
        	loadiAAdView();
        }

    }
     
    private void loadiAAdView() {
		Hashtable<String, String> map_params = new Hashtable<String,String>();
		map_params.put("Key_Keywords", "family,cars,sports,games,technology,business,finance,entertainment,fashion");
		iaAdView = InneractiveAdComponent.getAdView(this, "YOUR_APP_ID", (byte)0, 60, map_params);
		// The ad view is added to layout_ad, which is looked up in the activity's whole content
		// view rather than in layout_root.
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.layout_ad);
		adLayout.addView(iaAdView);
	}
}
