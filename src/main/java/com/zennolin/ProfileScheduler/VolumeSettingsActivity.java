/*
 * Builds six volume rows that share one row layout, and loads each row's bar, value text and
 * no-change box from the incoming extras and the stream's live levels before any listener is
 * attached. The ringer mode is kept in a field and shown on its own row, and refreshVolumes zeroes
 * or restores the ringtone and notification bars after it changes. Leaving by the back key or the
 * up arrow reads the boxes and bars, not the level fields, into the result before the activity
 * closes.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Volume and ringer-mode screen. Extras RINGER_MODE and RINGTONE, NOTIFICATION, ALARM, MEDIA,
 * SYSTEM, VOICE come in and go back under the same keys with RESULT_OK. A level of -1 is "no
 * change" (its box ticked). setting_type 1 (whitelist entry) shows only ringtone and notification.
 */
public class VolumeSettingsActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * There is one bar, value label and no-change box per stream, each found inside its own row by
	 * the shared ids volume_seek, volume_value and volume_check.
	 */
	SeekBar ringtoneSeek, notificationSeek, alarmSeek, mediaSeek, systemSeek, voiceSeek;
	TextView ringtoneValue, notificationValue, alarmValue, mediaValue, systemValue, voiceValue;
	CheckBox ringtoneCheck, notificationCheck, alarmCheck, mediaCheck, systemCheck, voiceCheck;
	// Max = stream maximum; Default = current system level, shown while "no change" is ticked
	int ringtoneMax, notificationMax, alarmMax, mediaMax, systemMax, voiceMax;
	int ringtoneDefault, notificationDefault, alarmDefault, mediaDefault, systemDefault, voiceDefault;
	/**
	 * These levels are read from the extras when the screen opens, and are -1 when an extra is
	 * missing.
	 */
	int ringtoneLevel, notificationLevel, alarmLevel, mediaLevel, systemLevel, voiceLevel;
	/**
	 * 0 silent, 1 vibrate, 2 normal; it is returned as RINGER_MODE.
	 */
	int ringerMode;
	View ringerModeLayout;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.volume_settings_layout );

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.volume_pref);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		Intent intent = getIntent();
		// Used only here, to read each stream's maximum and current level.
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// A missing extra means normal mode.
		ringerMode = intent.getIntExtra("RINGER_MODE", 2);
		ringerModeLayout = findViewById(R.id.ringer_mode_row);
		// RowUtils shows any value other than 0 or 1 as normal.
		RowUtils.showRingerMode(this, ringerModeLayout, ringerMode);

		// row() finds the row and writes its label; the same steps repeat for each stream below.
		View row = row(R.id.ringtone_row, R.string.text_ringtone);
		ringtoneSeek = (SeekBar) row.findViewById(R.id.volume_seek);
		ringtoneValue = (TextView) row.findViewById(R.id.volume_value);
		ringtoneCheck = (CheckBox) row.findViewById(R.id.volume_check);
		ringtoneMax = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		ringtoneDefault = am.getStreamVolume(AudioManager.STREAM_RING);
		ringtoneLevel = intent.getIntExtra("RINGTONE", -1);
		showLevel(ringtoneSeek, ringtoneValue, ringtoneCheck, ringtoneMax, ringtoneDefault, ringtoneLevel);

		row = row(R.id.notification_row, R.string.text_notification);
		notificationSeek = (SeekBar) row.findViewById(R.id.volume_seek);
		notificationValue = (TextView) row.findViewById(R.id.volume_value);
		notificationCheck = (CheckBox) row.findViewById(R.id.volume_check);
		notificationMax = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		notificationDefault = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		notificationLevel = intent.getIntExtra("NOTIFICATION", -1);
		showLevel(notificationSeek, notificationValue, notificationCheck, notificationMax, notificationDefault, notificationLevel);

		row = row(R.id.alarm_row, R.string.text_alarm);
		alarmSeek = (SeekBar) row.findViewById(R.id.volume_seek);
		alarmValue = (TextView) row.findViewById(R.id.volume_value);
		alarmCheck = (CheckBox) row.findViewById(R.id.volume_check);
		alarmMax = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		alarmDefault = am.getStreamVolume(AudioManager.STREAM_ALARM);
		alarmLevel = intent.getIntExtra("ALARM", -1);
		showLevel(alarmSeek, alarmValue, alarmCheck, alarmMax, alarmDefault, alarmLevel);

		row = row(R.id.media_row, R.string.text_media);
		mediaSeek = (SeekBar) row.findViewById(R.id.volume_seek);
		mediaValue = (TextView) row.findViewById(R.id.volume_value);
		mediaCheck = (CheckBox) row.findViewById(R.id.volume_check);
		mediaMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mediaDefault = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		mediaLevel = intent.getIntExtra("MEDIA", -1);
		showLevel(mediaSeek, mediaValue, mediaCheck, mediaMax, mediaDefault, mediaLevel);

		row = row(R.id.system_row, R.string.text_system);
		systemSeek = (SeekBar) row.findViewById(R.id.volume_seek);
		systemValue = (TextView) row.findViewById(R.id.volume_value);
		systemCheck = (CheckBox) row.findViewById(R.id.volume_check);
		systemMax = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		systemDefault = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
		systemLevel = intent.getIntExtra("SYSTEM", -1);
		showLevel(systemSeek, systemValue, systemCheck, systemMax, systemDefault, systemLevel);

		row = row(R.id.voice_row, R.string.text_voice);
		voiceSeek = (SeekBar) row.findViewById(R.id.volume_seek);
		voiceValue = (TextView) row.findViewById(R.id.volume_value);
		voiceCheck = (CheckBox) row.findViewById(R.id.volume_check);
		voiceMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		voiceDefault = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		voiceLevel = intent.getIntExtra("VOICE", -1);
		showLevel(voiceSeek, voiceValue, voiceCheck, voiceMax, voiceDefault, voiceLevel);

		// a whitelist entry only has ringtone and notification volumes
		if( intent.getIntExtra("setting_type", 0) == 1 ){
			// The hidden rows still go into the result, with the values they were loaded with.
			findViewById(R.id.alarm_row).setVisibility(View.GONE);
			findViewById(R.id.media_row).setVisibility(View.GONE);
			findViewById(R.id.system_row).setVisibility(View.GONE);
			findViewById(R.id.voice_row).setVisibility(View.GONE);
		}

		// Listeners are attached after the initial values so loading does not couple the bars.
		// The bar listeners are named after other streams: each goes to the bar whose value it writes.
		ringtoneSeek.setOnSeekBarChangeListener(new RingtoneProgressListener(this));
		notificationSeek.setOnSeekBarChangeListener(new NotificationProgressListener(this));
		alarmSeek.setOnSeekBarChangeListener(new RingtoneSeekBarListener(this));
		mediaSeek.setOnSeekBarChangeListener(new NotificationSeekBarListener(this));
		systemSeek.setOnSeekBarChangeListener(new AlarmSeekBarListener(this));
		voiceSeek.setOnSeekBarChangeListener(new MediaSeekBarListener(this));

		// Because the box listeners are attached after loading, the setChecked calls in showLevel
		// fire none of them.
		ringtoneCheck.setOnCheckedChangeListener(new RingtoneCheckedListener(this));
		notificationCheck.setOnCheckedChangeListener(new NotificationCheckedListener(this));
		alarmCheck.setOnCheckedChangeListener(new AlarmCheckedListener(this));
		mediaCheck.setOnCheckedChangeListener(new MediaCheckedListener(this));
		systemCheck.setOnCheckedChangeListener(new SystemCheckedListener(this));
		voiceCheck.setOnCheckedChangeListener(new VoiceCheckedListener(this));

		ringerModeLayout.setOnClickListener(new VolumeModeClickListener(this));
	}

	/**
	 * The row must contain a TextView with id title, because RowUtils.setLabel casts it.
	 */
	private View row( int rowId, int labelId ) {
		View row = findViewById(rowId);
		RowUtils.setLabel(row, labelId);
		return row;
	}

	// -1 ticks "no change" and locks the bar at the current system level
	private static void showLevel( SeekBar seek, TextView value, CheckBox check, int max, int current, int level ) {
		// Max is set first so the progress below is clamped to this stream's range, not to the
		// bar's earlier maximum.
		seek.setMax(max);
		// Example: with max 7 and current 5, level -1 gives a disabled bar at 5, a ticked box and
		// the text 5/7; level 3 gives an enabled bar at 3, an empty box and 3/7.
		seek.setProgress(level == -1 ? current : level);
		seek.setEnabled(level != -1);
		check.setChecked(level == -1);
		// The label reads the bar back, so an extra above max shows as max/max.
		value.setText(seek.getProgress() + "/" + max);
	}

	private static int levelOf( SeekBar seek, CheckBox check ) {
		// A ticked box wins: the result is -1 whatever the bar shows.
		return check.isChecked() ? -1 : seek.getProgress();
	}

	/**
	 * Redraws the bars after the ringer-mode row changed the mode: silent and vibrate zero the
	 * ringtone and notification bars, normal puts back the default levels.
	 */
	void refreshVolumes() {
		// Saved because the bar changes below run the bar listeners, which can rewrite ringerMode
		// while they run.
		int mode = ringerMode;
		if( mode == 2 ){
			// the ringtone listener restores the other bars when leaving mode 0
			ringerMode = 0;
			ringtoneSeek.setProgress(ringtoneDefault);
		}
		else {
			// Boxes are unticked first so the zero levels count, since levelOf returns -1 for a
			// ticked box.
			ringtoneCheck.setChecked(false);
			notificationCheck.setChecked(false);
			// Example: picking vibrate (1) leaves ringerMode at 1 after this method, with RINGTONE
			// and NOTIFICATION returned as 0.
			ringtoneSeek.setProgress(0);
			notificationSeek.setProgress(0);
		}
		// the bar listeners set mode 0 at zero; keep the mode picked on the row
		ringerMode = mode;
		RowUtils.showRingerMode(getApplicationContext(), ringerModeLayout, ringerMode);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		// The up arrow goes through onBackPressed, so it returns the same result as the back key.
		if( item.getItemId() == android.R.id.home ){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed(){
		// Every key is written, including those of hidden rows, so the caller always gets all
		// seven values.
		Intent data = new Intent();
		data.putExtra("RINGER_MODE", ringerMode);
		data.putExtra("RINGTONE", levelOf(ringtoneSeek, ringtoneCheck));
		data.putExtra("NOTIFICATION", levelOf(notificationSeek, notificationCheck));
		data.putExtra("ALARM", levelOf(alarmSeek, alarmCheck));
		data.putExtra("MEDIA", levelOf(mediaSeek, mediaCheck));
		data.putExtra("SYSTEM", levelOf(systemSeek, systemCheck));
		data.putExtra("VOICE", levelOf(voiceSeek, voiceCheck));
		// This must come before super.onBackPressed finishes the activity; a result set after
		// finishing would not reach the caller.
		setResult(RESULT_OK, data);

		super.onBackPressed();
	}
}
