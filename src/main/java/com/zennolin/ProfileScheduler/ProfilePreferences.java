/*
 * Shows the app's settings screen. An activity sets up its action bar and hosts a preference
 * fragment. The fragment loads the preference tree, sets summaries from the current state and
 * attaches a click listener to each actionable preference. It also saves a widget background color
 * chosen in a separate activity, copies the database file to or from a folder on external storage,
 * and clears or opens the debug log. Backup and restore share one flow: storageMode picks the
 * direction, backupOrRestore checks the storage permission, and when that permission is missing
 * the permission result callback resumes the same copy.
 */
package com.zennolin.ProfileScheduler;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Returns RESULT_OK with an empty intent whether the user leaves through the toolbar's up arrow or
 * through the back key.
 */
public class ProfilePreferences extends android.support.v7.app.AppCompatActivity {

    /**
     * Static so onSharedPreferenceChanged can refresh the summaries; these fields hold whatever
     * the most recently created fragment looked up.
     */
    private static ListPreference locationProviderPref;
    private static ListPreference gpsThresholdPref;
    private static ListPreference locationCheckFreqPref;

    /**
     * Request code that ties requestPermissions in requestStoragePermission to the check in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_BACKUP_RESTORE = 56;
    /**
     * Whether the system asked for a rationale just before the last permission request;
     * onRequestPermissionsResult reads it after a denial to tell a permanent refusal from an
     * ordinary one.
     */
    private static boolean showStorageRationale = false;
    /**
     * Rationale flag taken after a denial; if it and showStorageRationale are both false, the
     * dialog offers to open settings.
     */
    private static boolean showStorageRationaleAfterDenial = false;
    // 0 = backup, otherwise restore
    static int storageMode = 0;

    /**
     * The up indicator is turned on here and handled in onOptionsItemSelected.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle(R.string.settings);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // The fragment replaces whatever is in android.R.id.content, so the preferences fill the
        // whole window.
        this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ProfileFragment()).commit();
    }

    /**
     * Returns true for every item, so each is reported as handled, including ids other than home.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
                break;
        }
        return true;
    }

    /**
     * Sets the result before finishing, so the caller sees RESULT_OK on back just as it does on
     * the up arrow.
     */
    public void onBackPressed(){
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Holds all preference logic; it listens for shared-preference changes only to keep the list
     * summaries in step with the chosen entry.
     */
    public static class ProfileFragment extends android.support.v7.preference.PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener{

        /**
         * Left empty because the preferences are loaded in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle arg0, String arg1) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate must run first: it prepares the preference manager that
            // addPreferencesFromResource and getPreferenceScreen rely on.
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Get a reference to the preferences' SharedPreferences file
            final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            // Paired with onResume and onPause, which register and unregister the same listener as
            // the fragment enters and leaves the foreground.
            prefs.registerOnSharedPreferenceChangeListener(this);

            // Keys must match those in the preferences XML; findPreference returns null for a
            // missing key, and the listener setup below would then throw.
            final Preference restoreProfilePref = findPreference((CharSequence) "restoreProfilePref");
            final Preference restorePref = findPreference((CharSequence) "restorePref");
            final Preference backupPref = findPreference((CharSequence) "backupPref");
            final Preference widgetBgPref = findPreference((CharSequence) "widgetBgPref");
            final Preference logPref = findPreference((CharSequence) "logPref");
            final Preference clearDebugLogPref = findPreference((CharSequence) "clearDebugLogPref");
            final CheckBoxPreference tapClosePref = (CheckBoxPreference)findPreference((CharSequence) "tapClosePref");
            final CheckBoxPreference enableWhitelistPref = (CheckBoxPreference)findPreference((CharSequence) "enableWhitelistPref");
            final CheckBoxPreference enableDebugLogPref = (CheckBoxPreference)findPreference((CharSequence) "enableDebugLogPref");
            final CheckBoxPreference enableRulePref = (CheckBoxPreference)findPreference((CharSequence) "enableRulePref");
            final CheckBoxPreference enableBgServicePref = (CheckBoxPreference)findPreference((CharSequence) "enableBgServicePref");
            final CheckBoxPreference timerPriorityPref = (CheckBoxPreference)findPreference((CharSequence) "timerPriorityPref");
            final CheckBoxPreference twentyFourHrPref = (CheckBoxPreference)findPreference((CharSequence) "twentyFourHrPref");
            final CheckBoxPreference statusbarIconPref = (CheckBoxPreference)findPreference((CharSequence) "statusbarIconPref");

            locationProviderPref = (ListPreference) findPreference((CharSequence) "locationProviderPref");
            gpsThresholdPref = (ListPreference) findPreference((CharSequence) "gpsThresholdPref");
            locationCheckFreqPref = (ListPreference) findPreference((CharSequence) "locationCheckFreqPref");

            // Runs before the summaries are set, so the whitelist summary shows the forced-off
            // state on devices without telephony.
            if (!FeatureFlags.hasTelephony){
                enableWhitelistPref.setChecked(false);
                enableWhitelistPref.setEnabled(false);
            }

            // The summary shows a sample time in the chosen format: "13:00" when checked, "1:00
            // PM" when unchecked.
            setSummaryByState(twentyFourHrPref, "13:00", "1:00 PM");
            setSummaryByState(enableRulePref,getString(R.string.enabled),getString(R.string.disabled));
            setSummaryByState(enableWhitelistPref,getString(R.string.enabled),getString(R.string.disabled));
            setSummaryByState(enableDebugLogPref,getString(R.string.state_on),getString(R.string.state_off));
            setSummaryByState(statusbarIconPref,getString(R.string.state_on),getString(R.string.state_off));

            //update dynamic summaries with the current entries
            locationProviderPref.setSummary(locationProviderPref.getEntry());
            // getEntry returns the label for the stored value, so the summary shows the text the
            // user sees in the list, not the raw value.
            gpsThresholdPref.setSummary(gpsThresholdPref.getEntry());
            locationCheckFreqPref.setSummary(locationCheckFreqPref.getEntry());

            // Each listener receives this fragment so it can call back into the methods below;
            // which method it calls is decided inside each listener class.
            restoreProfilePref.setOnPreferenceClickListener(new DefaultClickListener(this));
            restorePref.setOnPreferenceClickListener(new ActionPreferenceListener(this));
            backupPref.setOnPreferenceClickListener(new PreferenceOpenClickListener(this));
            enableWhitelistPref.setOnPreferenceClickListener(new ToggleCheckBoxListener(this));
            tapClosePref.setOnPreferenceClickListener(new PaidFeatureCheckListener(this));
            locationProviderPref.setOnPreferenceClickListener(new NoOpPreferenceListenerA(this));
            gpsThresholdPref.setOnPreferenceClickListener(new NoOpPreferenceListenerB(this));
            locationCheckFreqPref.setOnPreferenceClickListener(new NoOpPreferenceListenerC(this));
            timerPriorityPref.setOnPreferenceClickListener(new NoOpPreferenceListenerD(this));
            twentyFourHrPref.setOnPreferenceClickListener(new TimeToggleListener(this));
            statusbarIconPref.setOnPreferenceClickListener(new StateToggleListener(this));
            enableRulePref.setOnPreferenceClickListener(new EnabledToggleListener(this));
            enableBgServicePref.setOnPreferenceClickListener(new ServiceToggleListener(this));
            enableDebugLogPref.setOnPreferenceClickListener(new StateToggleRefreshListener(this));
            logPref.setOnPreferenceClickListener(new ExtraPreferenceListener(this));
            widgetBgPref.setOnPreferenceClickListener(new OptionPreferenceListener(this));
            clearDebugLogPref.setOnPreferenceClickListener(new RefreshPreferenceListener(this));
        }

        /**
         * Writes the flag to the ACTIVE_PROFILE file, not the preference screen's own store. Only
         * when logging is switched on does it look up the app's version name, pass it to
         * logDeviceInfo and show the confirmation dialog; switching it off just saves false. If
         * the package lookup fails, the version keeps its initial value and logging still goes
         * ahead.
         */
        void saveDebugLogEnabled(CheckBoxPreference preference) {
            String appVersion = "";
            SharedPreferences prefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("enable_debug_log", preference.isChecked());
            edit.apply();
            DebugLogger.getInstance(getActivity());
            if (preference.isChecked()){
                try {
                    appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                DebugLogger.getInstance(getActivity()).logDeviceInfo(appVersion);
                showDebugLogEnabledDialog();
            }
        }

        void showWhitelistReminder(CheckBoxPreference preference) {
            if (preference.isChecked()){
                Toast.makeText(getActivity(), getString(R.string.whitelist_reminder), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Sets the summary from the checked state at the moment of the call; it does not watch
         * later changes, so it must be called again after a toggle to keep the text in step.
         */
        void setSummaryByState(CheckBoxPreference preference, String onText, String offText) {
            if (preference.isChecked()){
                preference.setSummary(onText);
            }else{
                preference.setSummary(offText);
            }
        }

        /**
         * Cancelable, so back or a tap outside closes it without acting; only the positive
         * button's listener can reset anything.
         */
        public void showRestoreDefaultsDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.restore_default_settings));
            builder.setMessage(getString(R.string.restore_default_msg)).setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogResetListener(this))
                    .setNegativeButton(getString(R.string.cancel), new DialogNeutralListener(this));
            builder.show();
        }

        /**
         * Hands the picker the saved color, or the default when none is saved. The same default
         * and request code 1000 appear in onActivityResult, so both sides agree.
         */
        final void pickWidgetBgColor() {
            SharedPreferences activeProfilePrefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
            int color = activeProfilePrefs.getInt("widget_bg_color", 0x88000000);

            Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
            intent.putExtra("color", color);
            startActivityForResult(intent, 1000);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data){
            // A cancelled picker, or any other request code, leaves the saved color untouched.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1000) {
                    // Falls back to the same default if the picker returns no color extra.
                    int color = data.getIntExtra("color", 0x88000000);
                    SharedPreferences activeProfilePrefs = getActivity().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefs = activeProfilePrefs.edit();
                    prefs.putInt("widget_bg_color", color);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so readers of this file in the same process already see the new
                    // color when the broadcasts below arrive.
                    prefs.apply();

                    // Sends explicit update broadcasts to both widget provider classes, so each
                    // provider gets an update call after the color is saved.
                    Intent refreshIntent = new Intent(getActivity(), MyWidgetProvider.class);
                    refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    getActivity().sendBroadcast(refreshIntent);
                    Intent refreshIntent1 = new Intent(getActivity(), MySmallWidgetProvider.class);
                    refreshIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    getActivity().sendBroadcast(refreshIntent1);
                }
            }
        }



        /**
         * Not cancelable, so only its two buttons can close it.
         */
        public void showBackupDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.backup_dialog_title));
            builder.setMessage(getString(R.string.backup_dialog_msg)).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new ModeZeroConfirmListener(this))
                    .setNegativeButton(getString(R.string.cancel), new DialogDismissListener(this));
            builder.show();
        }



        /**
         * Built like the backup dialog, with its own title, message and positive listener, and
         * likewise closable only through its buttons.
         */
        public void showRestoreDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.restore_dialog_title));
            builder.setMessage(getString(R.string.restore_dialog_msg)).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new ModeOneConfirmListener(this))
                    .setNegativeButton(getString(R.string.cancel), new CancelDialogListener3(this));
            builder.show();
        }

        /**
         * Copies the app's database file to ProfileScheduler/ProfileScheduler.db on external
         * storage and reports the outcome in a dialog. The message starts as the error text and
         * becomes the success text only after a copy, so a missing source database ends in the
         * error message. Storage that is unmounted or not writable gives the not-ready message.
         * Any exception, including an I/O failure during the copy, leads to a separate error
         * dialog.
         */
        public void backupDatabase(){
            try {
                File sd = Environment.getExternalStorageDirectory();
                File data = Environment.getDataDirectory();
                Log.d("BACKUP",data.getAbsolutePath());
                Log.d("state",Environment.getExternalStorageState());
                File appD = new File(sd.getAbsolutePath()+"/ProfileScheduler");
                Log.d("dir path",appD.getAbsolutePath());
                // Runs before the storage check; mkdirs returns false rather than throwing, so a
                // folder that cannot be made shows up only when the output stream is opened.
                appD.mkdirs();

                String backupErrorMsg = getString(R.string.backup_error_msg);
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                        sd.canWrite()) {
                    File currentDB = getActivity().getDatabasePath("ProfileSchedulers");
                    File backupDB = new File(appD, "ProfileScheduler.db");
                    if (currentDB.exists()) {
                        // The output stream is opened inside the input's try, so the input is
                        // closed even if the backup file cannot be created.
                        FileInputStream fis = new FileInputStream(currentDB);
                        try {
                            FileOutputStream fos = new FileOutputStream(backupDB);
                            try {
                                FileChannel src = fis.getChannel();
                                FileChannel dst = fos.getChannel();
                                // Copies the whole file in one call, from offset 0 up to the
                                // source's size; FileOutputStream has already truncated any
                                // earlier backup when it was opened.
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                            } finally {
                                fos.close();
                            }
                        } finally {
                            fis.close();
                        }
                        backupErrorMsg = getString(R.string.backup_complete_msg);
                    }
                }else{
                    backupErrorMsg = getString(R.string.sd_not_ready);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.backup_dialog_title));
                builder.setMessage(backupErrorMsg).setCancelable(true)
                        .setNegativeButton(getString(R.string.ok), new NoOpClickListener2(this));
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_title));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(R.string.backup_error_msg)).setCancelable(true)
                        .setNegativeButton(getString(R.string.ok), new DismissCancelListener(this));
                builder.show();
            }
        }

        /**
         * Does the reverse copy, overwriting the live database file with the backup. It checks
         * only that storage is mounted, since it only reads from it. A missing backup gives the
         * not-found message and leaves the database alone; any exception shows the generic error
         * dialog.
         */
        public void restoreDatabase() {
            try {
                File sd = Environment.getExternalStorageDirectory();

                File data = Environment.getDataDirectory();
                File appD = new File(sd.getAbsolutePath()+"/ProfileScheduler");
                appD.mkdirs(); //make dirs if they don't exist

                File currentDB = getActivity().getDatabasePath("ProfileSchedulers");
                File backupDB = new File(appD, "ProfileScheduler.db");

                String backupErrorMsg;

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (backupDB.exists()) {
                        FileInputStream fis = new FileInputStream(backupDB);
                        try {
                            // Opening this stream truncates the live database file before any
                            // bytes are copied into it.
                            FileOutputStream fos = new FileOutputStream(currentDB);
                            try {
                                FileChannel src = fis.getChannel();
                                FileChannel dst = fos.getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                            } finally {
                                fos.close();
                            }
                        } finally {
                            fis.close();
                        }
                        backupErrorMsg = getString(R.string.restore_complete_msg);
                    }else{
                        backupErrorMsg = getString(R.string.backup_not_found);
                    }
                } else {
                    backupErrorMsg = getString(R.string.sd_not_ready);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.restore_dialog_title));
                builder.setMessage(backupErrorMsg).setCancelable(true)
                        .setNegativeButton(getString(R.string.ok), new CancelOnClickListener(this));
                builder.show();

            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_title));
                builder.setMessage(getString(R.string.backup_error_msg)).setCancelable(true)
                        .setNegativeButton(getString(R.string.ok), new DialogCancelClickListener(this));
                builder.show();
            }
        }

        /**
         * Shown only after debug logging is switched on; its single OK button is set as the
         * negative button.
         */
        private void showDebugLogEnabledDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.debug_log));
            builder.setMessage(getString(R.string.enable_debug_log_msg)).setCancelable(true)
                    .setNegativeButton(getString(R.string.ok), new CancelButtonListener(this));
            builder.show();
        }

        /**
         * Separate from clearDebugLog, so the caller decides whether and when to confirm the
         * clear.
         */
        final void showDebugLogClearedDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.debug_log));
            builder.setMessage(getString(R.string.debug_log_cleared)).setCancelable(true)
                    .setNegativeButton(getString(R.string.ok), new AbortDialogListener(this));
            builder.show();
        }

        /**
         * Clears only through the logger's singleton; this fragment keeps no log state of its own.
         */
        final void clearDebugLog() {
            DebugLogger.getInstance(getActivity()).clearLog();
        }

        /**
         * Starts LogActivity without waiting for a result.
         */
        final void openLogActivity(){
            Intent i = new Intent(getActivity(), LogActivity.class);
            startActivity(i);
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-registers the listener removed in onPause, so summaries keep updating when the
            // user returns.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Get a reference to the preferences' SharedPreferences file
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Only the three list preferences are refreshed; all other keys are ignored. Each summary
         * is read from the static field's current entry, which already reflects the new value.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Refresh the summary of the list preference that changed
            if (key.equals("locationProviderPref")) {
                locationProviderPref.setSummary(locationProviderPref.getEntry());
            } else if (key.equals("locationCheckFreqPref")) {
                locationCheckFreqPref.setSummary(locationCheckFreqPref.getEntry());
            }else if (key.equals("gpsThresholdPref")){
                gpsThresholdPref.setSummary(gpsThresholdPref.getEntry());
            }
        }

        /**
         * Entry point for both directions. With permission granted it runs the copy at once;
         * otherwise it starts the request, and onRequestPermissionsResult repeats the storageMode
         * dispatch on a grant. storageMode must be set before this call.
         */
        public void backupOrRestore(){
            if (hasStoragePermission()) {
                if (storageMode == 0) {
                    backupDatabase();
                } else {
                    restoreDatabase();
                }
            } else {
                requestStoragePermission();
            }
        }

        /**
         * ContextCompat works on every API level; below runtime permissions, a permission declared
         * in the manifest is reported as granted.
         */
        @TargetApi(23)
        private boolean hasStoragePermission() {

            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;

        }

        private void requestStoragePermission() {
            // Kept in the static field so onRequestPermissionsResult can compare it with the value
            // taken after a denial.
            showStorageRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showStorageRationale) {
                // When a rationale is due, no request is made here; the dialog is shown, and its
                // positive button's listener receives openSettings false.
                showPermissionRationale(R.string.storage_permission_rationale, R.string.ok, R.string.cancel, false);
            } else {
                // The fragment's own requestPermissions routes the result back to this fragment's
                // onRequestPermissionsResult with code 56.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_BACKUP_RESTORE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
            System.out.println("onrequest permission");
            if (requestCode == REQUEST_BACKUP_RESTORE) {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();

                    if (storageMode == 0) {
                        backupDatabase();
                    } else {
                        restoreDatabase();
                    }
                } else {
                    showStorageRationaleAfterDenial = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Worked case: no rationale before the request and none after the denial makes
                    // entireAppRefused true, as when the permission was refused with the option
                    // never to ask again; then only settings can grant it. If either check is
                    // true, the denial is ordinary and only a toast is shown.
                    boolean entireAppRefused = !showStorageRationaleAfterDenial && !showStorageRationale;
                    if (entireAppRefused) {
                        showPermissionRationale(R.string.storage_permission_rationale,
                                R.string.goto_settings,
                                R.string.cancel, true);
                    } else {
                        Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Not cancelable, so the user must pick a button. The negative button has no listener and
         * just closes the dialog, while openSettings goes to the positive button's listener.
         */
        private void showPermissionRationale(int rationale, int ok, int cancel, boolean openSettings) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.permission);
            builder.setMessage(rationale).setCancelable(false)
                    .setPositiveButton(ok, new PermissionRequestDialogListener(this, openSettings))
                    .setNegativeButton(cancel, null);
            builder.show();
        }
    }
}
