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
import android.support.v4.b.a_2;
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

public class ProfilePreferences extends android.support.v7.a.p {

    private static ListPreference locationProviderPref;
    private static ListPreference gpsThresholdPref;
    private static ListPreference locationCheckFreqPref;

    static final int REQUEST_BACKUP_RESTORE = 56;
    private static boolean showStorageRationale = false;
    private static boolean showStorageRationaleAfterDenial = false;
    // 0 = backup, otherwise restore
    static int storageMode = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.a.a actionBar = this.g();
        actionBar.a(R.string.settings);
        actionBar.c(true);
        actionBar.a(true);
        actionBar.b(R.drawable.ic_arrow_back);
        this.f().a().b(android.R.id.content, new ProfileFragment()).b();
    }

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

    public void onBackPressed(){
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
        super.onBackPressed();
    }

    public static class ProfileFragment extends android.support.v7.preference.k
            implements SharedPreferences.OnSharedPreferenceChangeListener{

        @Override
        public void a(Bundle arg0, String arg1) {

        }

        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);
            c(R.xml.preferences);

            // Get a reference to the preferences' SharedPreferences file
            final SharedPreferences prefs = a().H();
            prefs.registerOnSharedPreferenceChangeListener(this);

            final Preference restoreProfilePref = a((CharSequence) "restoreProfilePref");
            final Preference restorePref = a((CharSequence) "restorePref");
            final Preference backupPref = a((CharSequence) "backupPref");
            final Preference widgetBgPref = a((CharSequence) "widgetBgPref");
            final Preference logPref = a((CharSequence) "logPref");
            final Preference clearDebugLogPref = a((CharSequence) "clearDebugLogPref");
            final CheckBoxPreference tapClosePref = (CheckBoxPreference)a((CharSequence) "tapClosePref");
            final CheckBoxPreference enableWhitelistPref = (CheckBoxPreference)a((CharSequence) "enableWhitelistPref");
            final CheckBoxPreference enableDebugLogPref = (CheckBoxPreference)a((CharSequence) "enableDebugLogPref");
            final CheckBoxPreference enableRulePref = (CheckBoxPreference)a((CharSequence) "enableRulePref");
            final CheckBoxPreference enableBgServicePref = (CheckBoxPreference)a((CharSequence) "enableBgServicePref");
            final CheckBoxPreference timerPriorityPref = (CheckBoxPreference)a((CharSequence) "timerPriorityPref");
            final CheckBoxPreference twentyFourHrPref = (CheckBoxPreference)a((CharSequence) "twentyFourHrPref");
            final CheckBoxPreference statusbarIconPref = (CheckBoxPreference)a((CharSequence) "statusbarIconPref");

            locationProviderPref = (ListPreference) a((CharSequence) "locationProviderPref");
            gpsThresholdPref = (ListPreference) a((CharSequence) "gpsThresholdPref");
            locationCheckFreqPref = (ListPreference) a((CharSequence) "locationCheckFreqPref");

            if (!FeatureFlags.hasTelephony){
                enableWhitelistPref.e(false);
                enableWhitelistPref.a(false);
            }

            setSummaryByState(twentyFourHrPref, "13:00", "1:00 PM");
            setSummaryByState(enableRulePref,a(R.string.enabled),a(R.string.disabled));
            setSummaryByState(enableWhitelistPref,a(R.string.enabled),a(R.string.disabled));
            setSummaryByState(enableDebugLogPref,a(R.string.state_on),a(R.string.state_off));
            setSummaryByState(statusbarIconPref,a(R.string.state_on),a(R.string.state_off));

            //update dynamic summaries with the current entries
            locationProviderPref.a(locationProviderPref.p());
            gpsThresholdPref.a(gpsThresholdPref.p());
            locationCheckFreqPref.a(locationCheckFreqPref.p());

            restoreProfilePref.a(new DefaultClickListener(this));
            restorePref.a(new RestorePrefListener(this));
            backupPref.a(new PreferenceOpenClickListener(this));
            enableWhitelistPref.a(new ToggleCheckBoxListener(this));
            tapClosePref.a(new PaidFeatureCheckListener(this));
            locationProviderPref.a(new LocationProviderPrefListener(this));
            gpsThresholdPref.a(new GpsThresholdPrefListener(this));
            locationCheckFreqPref.a(new LocationCheckFreqPrefListener(this));
            timerPriorityPref.a(new TimerPriorityPrefListener(this));
            twentyFourHrPref.a(new TimeToggleListener(this));
            statusbarIconPref.a(new StateToggleListener(this));
            enableRulePref.a(new EnabledToggleListener(this));
            enableBgServicePref.a(new ServiceToggleListener(this));
            enableDebugLogPref.a(new StateToggleRefreshListener(this));
            logPref.a(new AdPreferenceListener(this));
            widgetBgPref.a(new WidgetBgPrefListener(this));
            clearDebugLogPref.a(new RefreshPreferenceListener(this));
        }

        private void saveDebugLogEnabled(CheckBoxPreference preference) {
            String appVersion = "";
            SharedPreferences prefs = j().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("enable_debug_log", preference.a());
            edit.apply();
            if (preference.a()){
                try {
                    appVersion = j().getPackageManager().getPackageInfo(j().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                DebugLogger.getInstance(j()).logDeviceInfo(appVersion);
                showDebugLogEnabledDialog();
            }
        }

        private void showWhitelistReminder(CheckBoxPreference preference) {
            if (preference.a()){
                Toast.makeText(j(), a(R.string.whitelist_reminder), Toast.LENGTH_LONG).show();
            }
        }

        private void setSummaryByState(CheckBoxPreference preference, String onText, String offText) {
            if (preference.a()){
                preference.a(onText);
            }else{
                preference.a(offText);
            }
        }

        public void showRestoreDefaultsDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(j());
            builder.setTitle(a(R.string.restore_default_settings));
            builder.setMessage(a(R.string.restore_default_msg)).setCancelable(true)
                    .setPositiveButton(a(R.string.ok), new DialogResetListener(this))
                    .setNegativeButton(a(R.string.cancel), new DialogNeutralListener(this));
            builder.show();
        }

        final void pickWidgetBgColor() {
            SharedPreferences activeProfilePrefs = j().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
            int color = activeProfilePrefs.getInt("widget_bg_color", 0x88000000);

            Intent intent = new Intent(j(), ColorPickerActivity.class);
            intent.putExtra("color", color);
            startActivityForResult(intent, 1000);
        }

        @Override
        public void a(int requestCode, int resultCode, Intent data){
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1000) {
                    int color = data.getIntExtra("color", 0x88000000);
                    SharedPreferences activeProfilePrefs = j().getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefs = activeProfilePrefs.edit();
                    prefs.putInt("widget_bg_color", color);
                    prefs.apply();

                    Intent refreshIntent = new Intent(j(), MyWidgetProvider.class);
                    refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    j().sendBroadcast(refreshIntent);
                    Intent refreshIntent1 = new Intent(j(), MySmallWidgetProvider.class);
                    refreshIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    j().sendBroadcast(refreshIntent1);
                }
            }
        }



        public void showBackupDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(j());
            builder.setTitle(a(R.string.backup_dialog_title));
            builder.setMessage(a(R.string.backup_dialog_msg)).setCancelable(false)
                    .setPositiveButton(a(R.string.ok), new ModeZeroConfirmListener(this))
                    .setNegativeButton(a(R.string.cancel), new DialogDismissListener(this));
            builder.show();
        }



        public void showRestoreDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(j());
            builder.setTitle(a(R.string.restore_dialog_title));
            builder.setMessage(a(R.string.restore_dialog_msg)).setCancelable(false)
                    .setPositiveButton(a(R.string.ok), new ModeOneConfirmListener(this))
                    .setNegativeButton(a(R.string.cancel), new RestoreCancelListener(this));
            builder.show();
        }

        public void backupDatabase(){
            try {
                File sd = Environment.getExternalStorageDirectory();
                File data = Environment.getDataDirectory();
                Log.d("BACKUP",data.getAbsolutePath());
                Log.d("state",Environment.getExternalStorageState());
                File appD = new File(sd.getAbsolutePath()+"/ProfileScheduler");
                Log.d("dir path",appD.getAbsolutePath());
                appD.mkdirs();

                String backupErrorMsg = a(R.string.backup_error_msg);
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                        sd.canWrite()) {
                    File currentDB = j().getDatabasePath("ProfileSchedulers");
                    File backupDB = new File(appD, "ProfileScheduler.db");
                    if (currentDB.exists()) {
                        FileInputStream fis = new FileInputStream(currentDB);
                        FileOutputStream fos = new FileOutputStream(backupDB);
                        FileChannel src = fis.getChannel();
                        FileChannel dst = fos.getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        fis.close();
                        fos.close();
                        backupErrorMsg = a(R.string.backup_complete_msg);
                    }
                }else{
                    backupErrorMsg = a(R.string.sd_not_ready);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(j());
                builder.setTitle(a(R.string.backup_dialog_title));
                builder.setMessage(backupErrorMsg).setCancelable(true)
                        .setNegativeButton(a(R.string.ok), new BackupResultDismissListener(this));
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(j());
                builder.setTitle(a(R.string.error_title));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(a(R.string.backup_error_msg)).setCancelable(true)
                        .setNegativeButton(a(R.string.ok), new DismissCancelListener(this));
                builder.show();
            }
        }

        public void restoreDatabase() {
            try {
                File sd = Environment.getExternalStorageDirectory();

                File data = Environment.getDataDirectory();
                File appD = new File(sd.getAbsolutePath()+"/ProfileScheduler");
                appD.mkdirs(); //make dirs if they don't exist

                File currentDB = j().getDatabasePath("ProfileSchedulers");
                File backupDB = new File(appD, "ProfileScheduler.db");

                String backupErrorMsg;

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (backupDB.exists()) {
                        FileInputStream fis = new FileInputStream(backupDB);
                        FileOutputStream fos = new FileOutputStream(currentDB);
                        FileChannel src = fis.getChannel();
                        FileChannel dst = fos.getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        fis.close();
                        fos.close();
                        backupErrorMsg = a(R.string.restore_complete_msg);
                    }else{
                        backupErrorMsg = a(R.string.backup_not_found);
                    }
                } else {
                    backupErrorMsg = a(R.string.sd_not_ready);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(j());
                builder.setTitle(a(R.string.restore_dialog_title));
                builder.setMessage(backupErrorMsg).setCancelable(true)
                        .setNegativeButton(a(R.string.ok), new CancelOnClickListener(this));
                builder.show();

            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(j());
                builder.setTitle(a(R.string.error_title));
                builder.setMessage(a(R.string.backup_error_msg)).setCancelable(true)
                        .setNegativeButton(a(R.string.ok), new DialogCancelClickListener(this));
                builder.show();
            }
        }

        private void showDebugLogEnabledDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(j());
            builder.setTitle(a(R.string.debug_log));
            builder.setMessage(a(R.string.enable_debug_log_msg)).setCancelable(true)
                    .setNegativeButton(a(R.string.ok), new CancelButtonListener(this));
            builder.show();
        }

        final void showDebugLogClearedDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(j());
            builder.setTitle(a(R.string.debug_log));
            builder.setMessage(a(R.string.debug_log_cleared)).setCancelable(true)
                    .setNegativeButton(a(R.string.ok), new AbortDialogListener(this));
            builder.show();
        }

        final void clearDebugLog() {
            DebugLogger.getInstance(j()).clearLog();
        }

        final void openLogActivity(){
            Intent i = new Intent(j(), LogActivity.class);
            a(i);
        }

        @Override
        public void t(){
            super.t();
        }

        @Override
        public void r() {
            super.r();
            a().H().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void s() {
            super.s();
            // Get a reference to the preferences' SharedPreferences file
            a().H().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Refresh the summary of the list preference that changed
            if (key.equals("locationProviderPref")) {
                locationProviderPref.a(locationProviderPref.p());
            } else if (key.equals("locationCheckFreqPref")) {
                locationCheckFreqPref.a(locationCheckFreqPref.p());
            }else if (key.equals("gpsThresholdPref")){
                gpsThresholdPref.a(gpsThresholdPref.p());
            }
        }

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

        @TargetApi(23)
        private boolean hasStoragePermission() {

            int permissionCheck = a_2.a(j(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;

        }

        private void requestStoragePermission() {
            showStorageRationale = android.support.v4.app.a.a(j(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showStorageRationale) {
                showPermissionRationale(R.string.storage_permission_rationale, R.string.ok, R.string.cancel, false);
            } else {
                a(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_BACKUP_RESTORE);
            }
        }

        @Override
        public void a(int requestCode, String[] permissions,int[] grantResults) {
            System.out.println("onrequest permission");
            if (requestCode == REQUEST_BACKUP_RESTORE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(j(), R.string.permission_granted, Toast.LENGTH_SHORT).show();

                    if (storageMode == 0) {
                        backupDatabase();
                    } else {
                        restoreDatabase();
                    }
                } else {
                    showStorageRationaleAfterDenial = android.support.v4.app.a.a(j(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean entireAppRefused = !showStorageRationaleAfterDenial && !showStorageRationale;
                    if (entireAppRefused) {
                        showPermissionRationale(R.string.storage_permission_rationale,
                                R.string.goto_settings,
                                R.string.cancel, true);
                    } else {
                        Toast.makeText(j(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        private void showPermissionRationale(int rationale, int ok, int cancel, boolean openSettings) {
            AlertDialog.Builder builder = new AlertDialog.Builder(j());
            builder.setTitle(R.string.permission);
            builder.setMessage(rationale).setCancelable(false)
                    .setPositiveButton(ok, new PermissionRequestDialogListener(this, openSettings));
            builder.show();
        }
    }
}
