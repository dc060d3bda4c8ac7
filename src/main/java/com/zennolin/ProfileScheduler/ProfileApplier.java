/*
 * Turns one stored profile into device settings in two steps. loadProfile copies a database row
 * into fields. applyProfile then writes those fields to the audio streams and ringer mode, the
 * default sounds, the speakerphone, airplane mode with Wi-Fi and Bluetooth, GPS, mobile data,
 * rotation, screen timeout, dial tones, haptics, master sync, wallpaper and brightness, and
 * finally starts or stops an app. The fields are the only link between the two calls, so
 * loadProfile must run first. Most integer fields use -1 to mean leave unchanged. The constructor
 * opens the database that close releases, and wallpaper decoding runs on an AsyncTask.
 */
package com.zennolin.ProfileScheduler;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ProfileApplier { 

    /**
     * Opened in the constructor, queried by loadProfile and released by close.
     */
    private DbAdapter dbHelper;
    private Context context;
    /**
     * Prefix for every DebugLogger line this class writes and for some Log.d calls.
     */
    private static String TAG = "ProfileManager";
    /**
     * Filled by loadProfile from the matching columns and read by applyProfile. When no row is
     * found they keep their previous values, which are 0 on a new instance. For most of them -1
     * means leave the setting alone; screenTimeout uses 0 for that instead.
     */
    private int ringVolume, notifVolume, alarmVolume, mediaVolume, 
                systemVolume, voiceVolume, ringVibrate, speaker, 
                airplane, wifi, bluetooth, mobileNetwork, twoGNetwork, 
                gps, autoSync, audible, haptic, screenLock, autoRotate, 
                brightness, screenTimeout;
    /**
     * Also filled by loadProfile, and null on a new instance. wallpaper is either passed to
     * decodeSampledBitmap or is the marker no_wallpaper. ringtoneUri and notifUri are URI strings,
     * where an empty string clears the default. app holds package,class and killApp holds a
     * package before its first comma. An empty value or a bare comma skips the app steps.
     */
    private String wallpaper, ringtoneUri, notifUri, app, killApp;
    
    /**
     * ACTIVE_PROFILE preferences; the single editor is created once in the constructor and reused
     * for every commit.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    /**
     * Screen-off timeout table indexed by screenTimeout, in milliseconds for the middle entries.
     * For example, index 1 is 15000 ms (15 s), index 3 is 60000 ms (one minute) and index 7 is
     * 1800000 ms (30 minutes). There are nine entries, so valid indexes are 0 to 8. Index 0 never
     * reaches the setting, because applyProfile skips screenTimeout 0.
     */
    private int[] timeoutValues = {-2,15000,30000,60000,120000,300000,600000,
                                    1800000,-1};
    
    /**
     * Shared instance from DebugLogger.getInstance, used for the activation line and the wallpaper
     * messages.
     */
    private DebugLogger logger;
    
    /*
     * Constructor
     */
    public ProfileApplier (Context context) {
        this.context = context;
        dbHelper = new DbAdapter(context);               
        // A SQLException from open is caught and dropped, so construction goes on and later
        // queries use the same adapter.
        try {
            dbHelper.open();
        } catch (SQLException e) {
            
        }
        logger = DebugLogger.getInstance(context);
        
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("ACTIVE_PROFILE", 0);
        prefsEditor = prefs.edit(); 
    }
    
    /*
     * Loads the settings of a profile with the name and extracts the data
     */
    public void loadProfile(String name) {
        
        // Queries for profile using profile name
        Cursor cursor = dbHelper.queryProfileByName(name);               
        
        // With a null or empty cursor every field keeps its previous value, and the log line below
        // still reports those values under the new name.
        if(cursor != null) {
            // Only the first matching row is read.
            if (cursor.moveToFirst()){
                // Get settings from the Cursor selected
                ringVolume = cursor.getInt(
                        cursor.getColumnIndex("ring_vol"));
                notifVolume = cursor.getInt(
                        cursor.getColumnIndex("notif_vol"));
                alarmVolume = cursor.getInt(
                        cursor.getColumnIndex("alarm_vol"));
                mediaVolume = cursor.getInt(
                        cursor.getColumnIndex("media_vol"));
                systemVolume = cursor.getInt(
                        cursor.getColumnIndex("system_vol"));
                voiceVolume = cursor.getInt(
                        cursor.getColumnIndex("voice_vol"));
                ringVibrate = cursor.getInt(
                        cursor.getColumnIndex("ring_vibrate"));
                speaker = cursor.getInt(
                        cursor.getColumnIndex("speaker"));
                airplane = cursor.getInt(
                        cursor.getColumnIndex("airplane"));
                wifi = cursor.getInt(
                        cursor.getColumnIndex("wifi"));
                bluetooth = cursor.getInt(
                        cursor.getColumnIndex("bluetooth"));
                mobileNetwork = cursor.getInt(
                        cursor.getColumnIndex("mobile_network"));
                twoGNetwork = cursor.getInt(
                        cursor.getColumnIndex("twoG_network"));
                gps = cursor.getInt(
                        cursor.getColumnIndex("gps"));
                autoSync = cursor.getInt(
                        cursor.getColumnIndex("autosync"));
                autoRotate = cursor.getInt(
                        cursor.getColumnIndex("auto_rotate"));
                screenLock = cursor.getInt(
                        cursor.getColumnIndex("screen_lock"));
                audible = cursor.getInt(
                        cursor.getColumnIndex("audible"));
                haptic = cursor.getInt(
                        cursor.getColumnIndex("haptic"));
                brightness = cursor.getInt(
                        cursor.getColumnIndex("brightness"));
                screenTimeout = cursor.getInt(
                        cursor.getColumnIndex("screen_timeout"));
                wallpaper = cursor.getString(
                        cursor.getColumnIndex("wallpaper"));
                ringtoneUri = cursor.getString(
                        cursor.getColumnIndex("ringtone"));
                notifUri = cursor.getString(
                        cursor.getColumnIndex("notif"));
                app = cursor.getString(
                        cursor.getColumnIndex("application"));
                killApp = cursor.getString(
                        cursor.getColumnIndex("kill_app"));
            }
            // Closed inside the null check, so the cursor is released whether or not a row was
            // found.
            cursor.close();
        }
             
        // Example message: "activating Work RV=5,NV=5,AV=6,..." ending with ",closeApp=" followed
        // by killApp. The values are whatever the fields hold after the read.
        final String msg = "activating " + name + " RV=" + ringVolume +
                ",NV=" + notifVolume + ",AV=" + alarmVolume + ",MV=" + 
                mediaVolume + ",SV=" + systemVolume + ",VV=" + 
                voiceVolume+",RVib=" + ringVibrate + ",Speaker=" + speaker + 
                ",APmode=" + airplane + ",Wifi=" + wifi + ",BT=" + bluetooth + ",MNet=" + mobileNetwork +
                ",2G=" + twoGNetwork + ",GPS=" + gps + ",Sync=" + autoSync + ",SL=" + screenLock +
                ",AR=" + autoRotate + ",ATouch=" + audible + ",Haptic=" + haptic+ ",Brightness=" + 
                brightness + ",Timeout=" + screenTimeout + ",wpaper=" + wallpaper+
                ",ringtone=" + ringtoneUri + ",notif=" + notifUri+",app=" + 
                app + ",closeApp=" + killApp;
        logger.writeLog(TAG + ": " + msg, true);
    }
    
    /*
     * Applies the profile settings
     */
    public void applyProfile() {         
        
        // Get audio manager of the system
        AudioManager manager = (AudioManager) context.getSystemService(
                                Context.AUDIO_SERVICE);
        
        // Alarm
        if (alarmVolume != -1) {
            // Each stream volume is sent as a raw index, and only when its field is not -1. Alarm,
            // music, system and voice call are set before the notification and ring streams.
            manager.setStreamVolume(AudioManager.STREAM_ALARM, 
                                        alarmVolume, 
                                        AudioManager.FLAG_ALLOW_RINGER_MODES);
        }
        
        // Media
        if (mediaVolume != -1) {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, 
                                        mediaVolume, 
                                        AudioManager.FLAG_ALLOW_RINGER_MODES);
        }
        
        // System
        if (systemVolume != -1) {
            manager.setStreamVolume(AudioManager.STREAM_SYSTEM, 
                                        systemVolume, 
                                        AudioManager.FLAG_ALLOW_RINGER_MODES);
        }   
        
        // Voice Call
        if (voiceVolume != -1) {
            manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 
                                        voiceVolume, 
                                        AudioManager.FLAG_ALLOW_RINGER_MODES);
        }    
           
        // Notification
        try {
            // When the two levels differ, notifications_use_ring_volume is written as 0 so the
            // notification stream keeps its own volume. Any exception is printed and the rest of
            // the method still runs.
            if (notifVolume!=ringVolume) {
                Settings.System.putInt(context.getContentResolver(),
                        "notifications_use_ring_volume",0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The notification stream is set before the ring stream, which is the last stream written.
        if (notifVolume != -1) {
            manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 
                                        notifVolume, 
                                        AudioManager.FLAG_ALLOW_RINGER_MODES);
        }
        
        // Ring
        if (ringVolume != -1) {
            manager.setStreamVolume(AudioManager.STREAM_RING, 
                    ringVolume, 
                    AudioManager.FLAG_ALLOW_RINGER_MODES);
        }
        
        // Ringer mode
        if ((ringVolume == 0) && (notifVolume == 0) && (ringVibrate == 1)) {
            // Ringer mode follows the two levels and is set after the volumes. Ring 0, notif 0 and
            // vibrate 1 give vibrate; ring 0, notif 0 and vibrate 0 give silent. Anything else,
            // such as ring 0 with notif 4, or ring -1, gives normal.
            manager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            Log.d("ProfileManager", "vibrate mode");
        } else if ((ringVolume == 0) && (notifVolume == 0) && (ringVibrate == 0)) {
            manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            Log.d("ProfileManager", "silent mode");
        } else {
            manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            Log.d("ProfileManager", "normal mode");
        }    
        
        // Log the resulting volumes
        logger.writeLog(TAG + ": " + "ringerVol=" + 
                manager.getStreamVolume(AudioManager.STREAM_RING) + ", " +
                "notifVol=" + manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ", " +
                "systemVol=" + manager.getStreamVolume(AudioManager.STREAM_SYSTEM), true);
            
        // Ringtone
        if(!ringtoneUri.equals(RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE).toString())){
            // The ringtone is written only when the stored string differs from the getDefaultUri
            // ringtone URI string. An empty string sets the default to null instead of parsing a
            // URI. ringtoneUri must be non-null for the equals call. Failures are printed and
            // logged, not rethrown.
            try {
                if(!ringtoneUri.equals("")) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, 
                            RingtoneManager.TYPE_RINGTONE,
                            Uri.parse(ringtoneUri));
                }
                else {
                    RingtoneManager.setActualDefaultRingtoneUri(context, 
                            RingtoneManager.TYPE_RINGTONE, null);
                    Log.d("ProfileManager", "ringtone uri = null!"); 
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d("ProfileManager", "set actual default ringtone exception");
            }
        }
        
        // Notification
        if(!notifUri.equals(RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION).toString())){
            // The notification sound follows the same rule, without the extra debug lines.
            try {
                if(!notifUri.equals("")) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, 
                            RingtoneManager.TYPE_NOTIFICATION,
                            Uri.parse(notifUri));
                }
                else {
                    RingtoneManager.setActualDefaultRingtoneUri(context, 
                            RingtoneManager.TYPE_NOTIFICATION, null);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Volume update broadcast for other apps
        Intent i = new Intent(
                "org.openintents.audio.action_volume_update");
        // All three extras carry the same -9999 value rather than one stream's data; the null
        // permission argument means receivers need no permission.
        i.putExtra("org.openintents.audio.extra_stream_type", -9999);
        i.putExtra("org.openintents.audio.extra_volume_index", -9999);
        i.putExtra("org.openintents.audio.extra_ringer_mode", -9999);
        context.sendBroadcast(i, null);

        // Speaker mode
        if (speaker != -1) {
            // The speakerphone is toggled only when its current state differs from the target.
            // speaker_mode is then recorded for any speaker value other than -1, and is true only
            // for 1.
            if (manager.isSpeakerphoneOn()) {
                if (speaker == 0) {
                    manager.setSpeakerphoneOn(false);
                }
            } else {
                if (speaker == 1) {
                    manager.setSpeakerphoneOn(true);
                }
            }
            
            prefsEditor.putBoolean("speaker_mode", (speaker == 1));
            // commit writes synchronously through the editor made in the constructor.
            prefsEditor.commit();
        }       

        // Airplane mode
        int on;
Log.d(TAG, "before airplane1");        
        // Airplane state is read from Settings.Global on API 17 and later and from Settings.System
        // before that. 0 is the default when the setting is absent.
        if(Build.VERSION.SDK_INT >= 17) {
            on = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON,0);
        }
        else {
            on = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON,0);
        }
        
Log.d(TAG, "after airplane1"); 
        // Radios that should end up on are applied after airplane mode is switched on, and radios
        // that should end up off are applied before it. For example, wifi 1 with bluetooth 0 turns
        // Bluetooth off, enables airplane mode, then turns Wi-Fi on. If either radio value is
        // neither 0 nor 1, no branch matches, and neither airplane mode nor the radios change.
        if (airplane==1 && on==0) {
            if (wifi==1 && bluetooth==1) {
                setAirplaneMode(context,true);
                applyWifi(context);
                applyBluetooth(context);
            } else if (wifi==1 && bluetooth==0) {
                applyBluetooth(context);
                setAirplaneMode(context,true);
                applyWifi(context);
            } else if (wifi==0 && bluetooth==1) {
                applyWifi(context);
                setAirplaneMode(context,true);
                applyBluetooth(context);
            } else if (wifi==0 && bluetooth==0) {
                applyBluetooth(context);
                applyWifi(context);
                setAirplaneMode(context,true);
            }            
        } else if (airplane==0 && on==1) {
            // Airplane mode is left first; then both radios are applied.
            setAirplaneMode(context,false);
            applyWifi(context);
            applyBluetooth(context);            
        } else {
            // Reached when airplane already matches its target or holds any other value; only the
            // radios are applied.
            applyWifi(context);
            applyBluetooth(context);
        }        

Log.d(TAG, "after airplane2");        
        // GPS   
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);  
         
        // GPS is changed by sending the settings widget broadcast, which is the same intent for
        // off and on. It is sent only when both isProviderEnabled and LOCATION_PROVIDERS_ALLOWED
        // disagree with the target.
        if (gps != -1) {
            if(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (gps == 0) {
                    String allowedLocationProviders = 
                            Settings.Secure.getString(
                                    context.getContentResolver(), 
                                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    if (allowedLocationProviders.contains("gps")) {
                        Intent gpsIntent = new Intent();
                        gpsIntent.setClassName("com.android.settings",
                                "com.android.settings.widget.SettingsAppWidgetProvider");
                        gpsIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                        gpsIntent.setData(Uri.parse("custom:3"));
                        context.sendBroadcast(gpsIntent);
                    } 
                }
            }
            else {
                if (gps == 1) {
                    String allowedLocationProviders = 
                            Settings.Secure.getString(
                                    context.getContentResolver(), 
                                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    if(!allowedLocationProviders.contains("gps")) {
                        Intent gpsIntent = new Intent();
                        gpsIntent.setClassName("com.android.settings",
                                "com.android.settings.widget.SettingsAppWidgetProvider");
                        gpsIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                        gpsIntent.setData(Uri.parse("custom:3"));
                        context.sendBroadcast(gpsIntent);
                    }
                }
            }
            
            // Below API 19, a PROVIDERS_CHANGED broadcast is sent for any gps value other than -1,
            // even when no toggle was sent.
            if(Build.VERSION.SDK_INT < 19) {
                Intent gpsIntent = new Intent();
                gpsIntent.setAction("android.location.PROVIDERS_CHANGED");
                context.sendBroadcast(gpsIntent);
            }           
        }
        
        // Mobile data
        if (mobileNetwork != -1 && FeatureFlags.hasTelephony) {
            // Reached only when FeatureFlags.hasTelephony is true and mobileNetwork is not -1.
            Log.d("DEBUG","mobile network:"+mobileNetwork);
            try {
                ConnectivityManager dataManager;
                dataManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                
                if (dataManager != null){
                    // getMobileDataEnabled and setMobileDataEnabled are not public API, so they are
                    // looked up and opened up by reflection. Every failure is only printed. The
                    // setting is read, not the active network, which is Wi-Fi while Wi-Fi is up.
                    Method stateMtd = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                    stateMtd.setAccessible(true);
                    boolean dataMobileState = (Boolean) stateMtd.invoke(dataManager);
            
                    Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                    dataMtd.setAccessible(true);
            
                    // Only a mismatch between the stored setting and the target calls the setter.
                    // For example, mobileNetwork 0 with data on invokes
                    // setMobileDataEnabled(false).
                    if(mobileNetwork==0 && dataMobileState==true){
                        dataMtd.invoke(dataManager, false);
                    }
                    else if(mobileNetwork==1 && dataMobileState==false){
                        dataMtd.invoke(dataManager, true);
                    }               
                }
            
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

                
        
        // Auto Rotate
        if (autoRotate != -1) {
            // ACCELEROMETER_ROTATION becomes 1 for autoRotate 1, and 0 for any other value except
            // -1.
            setAutoRotate(context, (autoRotate == 1));            
        }  
Log.d(TAG, "after rotate");          
        // Screen Timeout
        if (screenTimeout != 0) {
            // screenTimeout 0 means leave unchanged here, so only indexes 1 to 8 of timeoutValues
            // reach the setting.
            applyScreenTimeout(context);            
        }    
Log.d(TAG, "after timeout");        
        // Audible
        if (audible != -1) {
            // The audible field drives DTMF_TONE_WHEN_DIALING through setDtmfTone.
            setDtmfTone(context, (audible == 1));
        }
        
        // Haptic
        if (haptic != -1) {
            setHapticFeedback(context, (haptic == 1));
        }
        
        // Background Sync
        if (autoSync != -1) {
            // The master sync setting covers all accounts and providers, not one account.
            setAutoSync((autoSync == 1));
        }        
        
        // Wallpaper
        if(!wallpaper.equals("")){
            // An empty string skips the wallpaper. Otherwise the decode and set run
            // asynchronously, so applyProfile does not wait for them.
            applyWallpaper(context);
        }  
        
        // Brightness
        applyBrightness(brightness);
        
        // Launch App
        if(!app.equals("") && !app.equals(",")) {
            // app is empty or a lone comma when no app is chosen; otherwise launchApp splits it
            // into package and class.
            Log.d("DEBUG",app);
            launchApp();
        }        
     
        // Kill App
        if(!killApp.equals("") && !killApp.equals(",")) {
            // killApp gets the same empty and comma check, and stopping runs after the launch
            // step.
            killApps(context);
        }       
    }  

    /*
     * Controls the Wifi setting
     * Parameters: Context
     */
    private void applyWifi(Context context) {
        // Any wifi value other than 0 or 1 leaves Wi-Fi alone. Exceptions from WifiManager are
        // printed and swallowed.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            
            if (wifi != -1) {
                if (wifi == 0) {
                    wifiManager.setWifiEnabled(false); 
                } else if (wifi == 1) {
                    wifiManager.setWifiEnabled(true);
                }                
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }    

    /*
     * Controls the Bluetooth setting
     * Parameters: Context
     */
    private void applyBluetooth(Context context) {
        // getDefaultAdapter returns null on a device without Bluetooth, which skips the step.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter(); 
        
        if (bluetooth != -1 && btAdapter != null) {
            
            // enable and disable are called only when the target differs from the adapter's
            // current state.
            if (btAdapter.isEnabled()) {
                if (bluetooth == 0) {
                    btAdapter.disable();
                } 
            } else {
                if (bluetooth == 1) {
                    btAdapter.enable();
                }
            }
        }
    } 
    
    /*
     * Applies the screen timeout setting
     * Parameters: Context
     */
    private void applyScreenTimeout(Context context) {
        // screenTimeout is used directly as an index, so it must be 0 to 8. For example, 4 writes
        // 120000 ms, which is two minutes.
        Settings.System.putInt(context.getContentResolver(), 
                Settings.System.SCREEN_OFF_TIMEOUT, 
                timeoutValues[screenTimeout]);
    }
    
    /*
     * Sets the screen wallpaper
     * Parameters: Context
     */
    private void applyWallpaper(Context context) {
        // An AsyncTask can execute only once, so each call builds a new WallpaperTask.
        WallpaperTask task = new WallpaperTask();        
        task.execute();
    }
    
    
    /*
     * Enables or disables airplane mode based on a boolean
     * Parameters: Context, boolean enabling/disabling airplane mode
     */
    private void setAirplaneMode(Context context, boolean enabling) {
        Intent i;
        
        // From API 17, the Global setting is written only when ProfileUtils.isRooted() is true.
        // Without it, neither the setting nor the broadcast is sent. Below API 17 the System
        // setting is written.
        if (Build.VERSION.SDK_INT >= 17 && ProfileUtils.isRooted()) {
            Settings.Global.putInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, enabling? 1 : 0);
            
            i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            i.putExtra("state", enabling);
            // The broadcast carries the new state in the state extra.
            context.sendBroadcast(i);            
            
        } else if (Build.VERSION.SDK_INT < 17) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, enabling? 1 : 0);           
            
            i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            i.putExtra("state", enabling);
            context.sendBroadcast(i);           
        }
    }
    
    /*
     * Enables or disables master auto sync based on a boolean
     * Parameters: boolean enabling/disabling auto sync
     */
    private void setAutoSync(boolean enabling) {
        ContentResolver.setMasterSyncAutomatically(enabling);
    }
    
    /*
     * Enables or disables haptic feedback based on a boolean
     * Parameters: Context, boolean enabling/disabling haptic
     */
    private void setHapticFeedback(Context context, boolean enabling) {
        Settings.System.putInt(context.getContentResolver(), 
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 
                enabling? 1 : 0);
    }
    
    /*
     * Enables or disables audible touch based on a boolean
     * Parameters: Context, boolean enabling/disabling audible touch
     */      
    private void setDtmfTone(Context context, boolean enabling) {
        Settings.System.putInt(context.getContentResolver(), 
                Settings.System.DTMF_TONE_WHEN_DIALING, 
                enabling? 1 : 0);
    }
    
    /*
     * Enables or disables auto rotate based on a boolean
     * Parameters: Context, boolean enabling/disabling auto rotate
     */
    private void setAutoRotate(Context context, boolean enabling) {
        Settings.System.putInt(context.getContentResolver(), 
                Settings.System.ACCELEROMETER_ROTATION, 
                enabling? 1 : 0);        
    }
    
    /*
     * Launches an application based on package and class
     */
    private void launchApp() {
               
        // app is expected as package,class. For example,
        // com.example.app,com.example.app.MainActivity gives pkg com.example.app and that class. A
        // value without a comma leaves cls empty.
        try {
            PackageManager packageManager = context.getPackageManager();
            String pkg = "";
            String cls = "";
            
            //read application package and class
            String[] apps = app.split(",");
            // split never yields null elements, so the package is the text before the first comma.
            if(apps[0]!=null) {
                pkg = apps[0];
            }
            if(apps.length>1) {
               cls = apps[1];
            }  
            
            // getLaunchIntentForPackage returns null for a package with no launcher activity.
            // setClassName then throws, the catch prints it, and nothing starts.
            Intent intent = packageManager.getLaunchIntentForPackage(pkg);
            // setClassName replaces the launcher component, so the stored class is what starts.
            intent.setClassName(pkg, cls);
            Log.d("DEBUG",pkg);
            Log.d("DEBUG",cls);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /*
     * Terminates the selected application
     * Parameters: context
     */
    private void killApps(Context context) {
        // Get the application to kill
        try {
            // Only the part before the first comma is used. An empty package, as from ",x", is
            // skipped.
            String pkg = "";
            
            //read application package
            String[] apps = killApp.split(",");
            if(apps[0]!=null) {
                pkg = apps[0];
            } 

            if (!pkg.equals("")) {
                killProcess(context, pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /*
     * Kills the services and processes whose name contains the name passed in
     */
    protected void killProcess(Context context, String name) {
        // Matching is by substring, so the name com.example also matches com.example.sync and
        // com.example:remote. Each match's process name is passed to killBackgroundProcesses.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first 20 running services returned are checked.
        List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(20);
        for(ActivityManager.RunningServiceInfo runningInfo : serviceInfos) {
            Log.d("DEBUG","service: "+runningInfo.process);
            if(runningInfo.process.contains(name)) {
                Log.d("DEBUG","service killed");
                am.killBackgroundProcesses(runningInfo.process);
            }
        }

        // App processes are checked separately from services, so one process can be passed twice.
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo runningInfo : processInfos) {
            Log.d("DEBUG","process: "+runningInfo.processName);
            if(runningInfo.processName.contains(name)) {
                Log.d("DEBUG","process killed");
                am.killBackgroundProcesses(runningInfo.processName);
            }
        }
    }
    
    /*
     * Updates the brightness of the screen
     * Parameters: brightness value, -2 for automatic, -1 to leave it unchanged
     */
    private void applyBrightness(int value) {
        // Called for every profile. -1 returns without writing, and -2 switches to automatic mode.
        // Any other value, such as 128, sets manual mode first and then writes 128 to
        // SCREEN_BRIGHTNESS.
        ContentResolver resolver = context.getContentResolver();
        System.out.print("updateBrightness");
        
        if (value != -1) {
            if (value == -2) {
                System.out.print("auto brightness");
                Settings.System.putInt(resolver, 
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                System.out.print("manual brightness:"+value); 
                Settings.System.putInt(resolver, 
                            Settings.System.SCREEN_BRIGHTNESS_MODE, 
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(resolver, 
                        Settings.System.SCREEN_BRIGHTNESS, 
                        value);
            }
        }
    }
      
    /*
     * Properly closes the connection to the database
     * Parameter: None
     */
    protected void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
    
    /**
     * Decodes the wallpaper in doInBackground on a worker thread and sets it in onPostExecute on
     * the main thread. It reads the outer wallpaper field when it runs, so a loadProfile call
     * before then changes which image is decoded.
     */
    private class WallpaperTask extends AsyncTask<Void, Void, Bitmap> {
        
        @Override
        protected Bitmap doInBackground(Void... values) {
            return loadWallpaperBitmap(values);
        }
        
        @Override
        protected void onPostExecute(Bitmap value) {
            setWallpaper(value);
        }
        
        protected Bitmap loadWallpaperBitmap(Void... voids) {            
            
            Bitmap bitmap;
            // The no_wallpaper marker selects the bundled black drawable instead of decoding the
            // stored value.
            if (wallpaper.equals("no_wallpaper")) {
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.wallpaper_black);
            } else {
                WindowManager window = (WindowManager) context.
                        getSystemService(Context.WINDOW_SERVICE);
                
                int width;
                int height;
        
                // Display.getSize exists from API 13; older versions use getWidth and getHeight.
                if (Build.VERSION.SDK_INT < 13) {
                    width = window.getDefaultDisplay().getWidth();
                    height = window.getDefaultDisplay().getHeight();
                } else {
                    Point point = new Point();
                    window.getDefaultDisplay().getSize(point);
                    width = point.x;
                    height = point.y;
                } 
                
                // The screen size is the target size passed to decodeSampledBitmap.
                bitmap = ProfileUtils.decodeSampledBitmap(wallpaper, width, height);
            } 
            
            return bitmap;
        }
        
        protected void setWallpaper(Bitmap value) {               
            WallpaperManager wpManager = WallpaperManager.getInstance(context);
            try {
                // A null bitmap is logged and the wallpaper is left as it was. The "setting
                // wallpaper" debug line is printed either way.
                if(value == null) {
                    logger.writeLog(TAG + ": bitmap is null", true);
                } else {
                    wpManager.setBitmap(value);
                }
                
                Log.d("DEBUG","setting wallpaper");
            } catch (Exception e) {
                e.printStackTrace();
                // Failures from setBitmap go both to the stack trace and to the DebugLogger.
                logger.writeLog(TAG + ": " + e.getMessage(), true);
            }
        }
    }
}
