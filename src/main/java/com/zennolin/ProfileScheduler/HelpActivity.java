/*
 * Hosts the help screens in one fragment container. The help fragment is added on first creation,
 * and the options menu replaces it with help or about fragments, opens the intro, shows a
 * quick-tip dialog, or sends store rating and share intents. Replacements go onto the back stack,
 * so back returns to the previous fragment.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;

public class HelpActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Static, so it is shared by every instance and survives recreation of this activity. It
	 * indexes FeatureFlags.optionTitles for the tip shown in the dialog.
	 */
	static 				int currentTip = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Reflection sets ViewConfiguration's private static sHasPermanentMenuKey to false, so
        // devices with a hardware menu key still show the action-bar overflow. Any reflection
        // failure is printed and the activity carries on.
        disablePermanentMenuKey();

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.help);
		actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // After recreation, the fragment manager restores the fragment already in the container,
        // so adding it again would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = HelpFragment.newInstance(this);

        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }
    
	private void disablePermanentMenuKey() {
		try{
		 	       ViewConfiguration config = ViewConfiguration.get(this);
		 	       Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		 	       if(menuKeyField != null){
		 	          menuKeyField.setAccessible(true);
		 	          menuKeyField.setBoolean(config, false);
		 	       }
			    }
		 	    catch (Exception ex) {
		 	       ex.printStackTrace();
		 	    }
		 	  }
	
    /**
     * Displays the Help Fragment.
     */
	private void showHelpFragment() {

		Fragment fragment = HelpFragment.newInstance(this);

		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// replace removes whatever fragment is in the container, and the back-stack entry lets
		// back restore it.
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		fragmentTransaction.addToBackStack(null); // IMPORTANT! enables back-button
		fragmentTransaction.commit();
	}

	/**
	 * Displays the About Fragment.
	 */
	private void showAboutFragment() {

		Fragment fragment = AboutFragment.newInstance(this);

		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		fragmentTransaction.addToBackStack(null); 
		fragmentTransaction.commit();
	}

	public void showQuickTips() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.quicktip_dialog, (ViewGroup) findViewById(R.id.layout_tip));

		TextView textviewTip = (TextView) layout.findViewById(R.id.text_tip);	
		CheckBox checkboxShow = (CheckBox) layout.findViewById(R.id.checkbox_show);
		// The checkbox is hidden in this dialog but is still passed to QuickTipDismissListener.
		checkboxShow.setVisibility(View.GONE);
		// currentTip must be a valid index into optionTitles, or this throws.
		textviewTip.setText(FeatureFlags.optionTitles[currentTip]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(getString(R.string.quick_tips));
		// The dismiss button goes through QuickTipDismissListener and the next button through
		// HelpDialogClickListener; both receive this activity.
		builder.setCancelable(true)
				.setNegativeButton(getString(R.string.dismiss_button),
						new QuickTipDismissListener(this, checkboxShow))
				.setPositiveButton(getString(R.string.next_button),
						new HelpDialogClickListener(this));
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle presses on the action bar items
	        switch (item.getItemId()) {
	        // Every case breaks out of the switch, and the result then comes from
	        // super.onOptionsItemSelected.
	        case R.id.action_intro:
	        	startActivity(new Intent(this, IntroActivity.class));
	        	break;
	            case android.R.id.home: 
	                    onBackPressed();    
	                    break;
	            case R.id.action_help:
	            	showHelpFragment();
	            	break;
	            case R.id.action_about:
	            	showAboutFragment();
	            	break;
	            case R.id.action_quicktips:
	            	showQuickTips();
	            	break;
	            case R.id.action_rate:
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	// isDebug selects between two store listings; both open with the review form
	            	// requested.
	            	if(FeatureFlags.isDebug) {
	            		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zennolin.ProfileSchedulerPlus&feature=search_result&write_review=true"));	
	            	} else {
	            		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zennolin.ProfileScheduler&feature=search_result&write_review=true"));   
	            	}
	            	startActivity(intent);
	            	break;
	            case R.id.action_share:
	            	// Plain-text share of the app name as subject and a message plus listing link,
	            	// offered through a chooser.
	            	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	    shareIntent.setType("text/plain");
	        	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	        	    if(FeatureFlags.isDebug) {
		        	    shareIntent.putExtra(Intent.EXTRA_TEXT, 
		        	    		getString(R.string.share_msg) + "\n" + "https://play.google.com/store/apps/details?id=com.zennolin.ProfileSchedulerPlus&feature=search_result");	
	        	    } else {
		        	    shareIntent.putExtra(Intent.EXTRA_TEXT, 
		        	    		getString(R.string.share_msg) + "\n" + "https://play.google.com/store/apps/details?id=com.zennolin.ProfileScheduler&feature=search_result");
	        	    }  
	        	    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app)));
	            	
	            	break;
	            default:
	                    break;
	       }
	 
	        return super.onOptionsItemSelected(item);
	}
}
