package com.zennolin.ProfileScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Works out whether a profile's schedules match now, and queues one exact alarm for the nearest
 * upcoming start or end. Keeps a DbAdapter open until close() is called.
 */
public class AlarmScheduler {

	private Context context;
	private DbAdapter myDbHelper;
	private PendingIntent alarmIntent;

	public AlarmScheduler(Context base) {
		this.context = base;

		myDbHelper = new DbAdapter(context);

		// An SQLException from open() is swallowed, so the object is still built and no retry is
		// made.
		try {
			myDbHelper.open();
		} catch (SQLException sqle) {
		}

	}

	/**
	 * Copies are refused because a clone would share the same DbAdapter and PendingIntent with the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	// Returns 0 if a schedule of the profile matches now, 1 if none matches, 2 if the profile has no schedule
	public int getSchedulerState(String profileName) {

		// Stays 1 when the cursor is null, when cancel_scheduler is set, or when no row matches.
		int state = 1;
		
		Cursor schedulerCursor = myDbHelper.queryByColumn("schedulers", "label", profileName);
		Calendar now = Calendar.getInstance();
		
		SharedPreferences sharedPref = context.getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
		// When cancel_scheduler is true, rows are not examined, so a profile with schedules
		// reports 1 even inside its window.
		boolean isCancelScheduler = sharedPref.getBoolean("cancel_scheduler", false);
		
		if(schedulerCursor != null) {
			
			int len = schedulerCursor.getCount();
			if(len == 0) {
				// No schedule for this profile
				state = 2;
			} else {
				// There is at least one
				if(isCancelScheduler == false) {
					if(schedulerCursor.moveToFirst()) {
						do {

							// Times are stored as "HH:mm": characters 0-1 are the hour and 3-4 the
							// minute. A shorter or non-numeric value throws from substring or
							// parseInt.
							String startTimeStored = schedulerCursor.getString(schedulerCursor.getColumnIndex("start_time"));
							String endTimeStored = schedulerCursor.getString(schedulerCursor.getColumnIndex("end_time"));
							boolean notLogic = (schedulerCursor.getInt(schedulerCursor.getColumnIndex("not_logic")) == 1) ? true : false;

							// Create starting Calendar object
							Calendar startCal = Calendar.getInstance();
							startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeStored.substring(0, 2)));
							startCal.set(Calendar.MINUTE, Integer.parseInt(startTimeStored.substring(3, 5)));
							startCal.set(Calendar.SECOND, 0);
							startCal.set(Calendar.MILLISECOND, 0);

							// Create ending Calendar object
							Calendar endCal = Calendar.getInstance();
							endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeStored.substring(0, 2)));
							endCal.set(Calendar.MINUTE, Integer.parseInt(endTimeStored.substring(3, 5)));
							endCal.set(Calendar.SECOND, 0);
							endCal.set(Calendar.MILLISECOND, 0);

							// Check if start time is after end time
							if(endCal.before(startCal)) {
								// If the current time is earlier than the end time
								// then startTime occured the previous day
								if(now.before(endCal)) {
									startCal.add(Calendar.DAY_OF_YEAR, -1);
								} else {
								// If the current time is later than the end time
								// then end time will occur the next day	
									endCal.add(Calendar.DAY_OF_YEAR, 1);
								}
							}
						
							// Check if it matches the time
							boolean found = ProfileUtils.isNowBetween(startCal, endCal) && matchesDay(schedulerCursor, startCal);
							
							// Apply "NOT" logic
							if(notLogic == true) {
								// With not_logic set, a row matches whenever now is outside its
								// time window or its day set.
								found = !found;
							}
							
							if(found == true) {
								// Found one that matches!
								state = 0;
								// The first matching row decides and later rows are not read. The
								// cursor is still closed below.
								break;
							}
							
						} while(schedulerCursor.moveToNext());
					}
				}
			}
			
			schedulerCursor.close();
		}
		
		return state;
	}

	// Returns the time given dayOfWeek
	public Calendar getNextDayTime(int dayOfWeek, int hour, int minute,
			int det) {
		Calendar nextDay = Calendar.getInstance();

		// dayOfWeek is used only to spot today. Values above 7, passed for the day after Saturday,
		// never match and always go through det.
		if (nextDay.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
			// Its today. Take that and set the time
		} else {
			// Moves forward (7 - today + det) % 7 days. For example, with today Wednesday (4), det
			// 2 gives 5 days to Monday and det 8 gives 4 days to Sunday. Det 9 lands on Monday.
			nextDay.add(Calendar.DAY_OF_YEAR, (7 - nextDay.get(Calendar.DAY_OF_WEEK) + det) % 7);
		}

		Calendar alarmTime = Calendar.getInstance();
		nextDay.set(Calendar.HOUR_OF_DAY, hour);
		nextDay.set(Calendar.MINUTE, minute);
		nextDay.set(Calendar.SECOND, 0);
		nextDay.set(Calendar.MILLISECOND, 0);

		// A time already passed is pushed a week ahead, so the result is not in the past.
		if (nextDay.before(alarmTime)) {
			nextDay.add(Calendar.DAY_OF_YEAR, 7);
		}

		return nextDay;

	}

	/**
	 * True when the weekday of time has its column set, or when no day column is set at all.
	 * DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday. Reads the cursor's current row without
	 * moving it.
	 */
	public boolean matchesDay(Cursor schedulerCursor, Calendar time) {

		boolean matchesDay = false;
		boolean noDaysSelected = false;
		
		if (time.get(Calendar.DAY_OF_WEEK) == 1
				&& schedulerCursor.getInt(schedulerCursor.getColumnIndex("sunday")) != 0) {
			matchesDay = true;
		} else if(time.get(Calendar.DAY_OF_WEEK) == 2 && schedulerCursor.getInt(schedulerCursor.getColumnIndex("monday")) != 0) {
			matchesDay = true;
		} else if(time.get(Calendar.DAY_OF_WEEK) == 3 && schedulerCursor.getInt(schedulerCursor.getColumnIndex("tuesday")) != 0) {
			matchesDay = true;
		} else if(time.get(Calendar.DAY_OF_WEEK) == 4 && schedulerCursor.getInt(schedulerCursor.getColumnIndex("wednesday")) != 0) {
			matchesDay = true;
		} else if(time.get(Calendar.DAY_OF_WEEK) == 5 && schedulerCursor.getInt(schedulerCursor.getColumnIndex("thursday")) != 0) {
			matchesDay = true;
		} else if(time.get(Calendar.DAY_OF_WEEK) == 6 && schedulerCursor.getInt(schedulerCursor.getColumnIndex("friday")) != 0) {
			matchesDay = true;
		} else if(time.get(Calendar.DAY_OF_WEEK) == 7 && schedulerCursor.getInt(schedulerCursor.getColumnIndex("saturday")) != 0) {
			matchesDay = true;
		} else if(schedulerCursor.getInt(schedulerCursor.getColumnIndex("sunday")) == 0 && 
				schedulerCursor.getInt(schedulerCursor.getColumnIndex("monday")) == 0 && 
				schedulerCursor.getInt(schedulerCursor.getColumnIndex("tuesday")) == 0 && 
				schedulerCursor.getInt(schedulerCursor.getColumnIndex("wednesday")) == 0 && 
				schedulerCursor.getInt(schedulerCursor.getColumnIndex("thursday")) == 0 && 
				schedulerCursor.getInt(schedulerCursor.getColumnIndex("friday")) == 0 && 
				schedulerCursor.getInt(schedulerCursor.getColumnIndex("saturday")) == 0 ) {
			// No days were specified
			noDaysSelected = true;
		}
		
		// Either matches on a day or no days were selected, either is good
		if(matchesDay == true || noDaysSelected == true) {
			return true;
		} else {
			return false;
		}
		
	}

	// Find next schedule and queue an alarm
	public ScheduleTime getNextSchedule(boolean allowImmediate) {
		// Builds candidates from every scheduler row and returns the first candidate, carrying the
		// nearest time. Returns null when there is no candidate or when the nearest event is an
		// end still ahead. Queues the alarm as a side effect.
		Cursor schedulerCursor = myDbHelper.queryTable("schedulers", false);

		String startTimeStored;
		String endTimeStored;
		String profileName;
		int id;
		int repeat;

		// Place to save possible schedules
		ArrayList<ScheduleTime> scheduleList = new ArrayList<ScheduleTime>();

		if (schedulerCursor != null) {
			if (schedulerCursor.moveToFirst()) {
				do {

					profileName = schedulerCursor.getString(schedulerCursor
							.getColumnIndex("label"));
					startTimeStored = schedulerCursor.getString(schedulerCursor
							.getColumnIndex("start_time"));
					endTimeStored = schedulerCursor.getString(schedulerCursor
							.getColumnIndex("end_time"));
					// The scheduler row's _id is stored in ScheduleTime.dayOfWeek, so that field
					// holds no weekday here.
					id = schedulerCursor.getInt(schedulerCursor
							.getColumnIndex("_id"));

					// Created based on the Profile Name
					Cursor scenarioCursor = myDbHelper.queryByColumn(
							"scenario",
							"scenario_label", profileName);

					if (scenarioCursor != null) {

						if (scenarioCursor.moveToFirst()) {
							do {

								// The scenario row's _id goes into repeatMode and is sent as the
								// alarm's "identifier" extra.
								repeat = scenarioCursor.getInt(scenarioCursor
										.getColumnIndex("_id"));
								int onOff = scenarioCursor.getInt(scenarioCursor
										.getColumnIndex("status"));

								// Only scenarios with status 1 produce candidates; a profile with
								// none enabled is never scheduled.
								if (onOff == 1) {

									// Create starting Calendar object
									Calendar startCal = Calendar.getInstance();
									startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeStored.substring(0, 2)));
									startCal.set(Calendar.MINUTE, Integer.parseInt(startTimeStored.substring(3, 5)));
									startCal.set(Calendar.SECOND, 0);
									startCal.set(Calendar.MILLISECOND, 0);

									// Create ending Calendar object
									Calendar endCal = Calendar.getInstance();
									endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeStored.substring(0, 2)));
									endCal.set(Calendar.MINUTE, Integer.parseInt(endTimeStored.substring(3, 5)));
									endCal.set(Calendar.SECOND, 0);
									endCal.set(Calendar.MILLISECOND, 0);

									// diffDay 1 moves an overnight end to the weekday after the
									// start. For example, a Friday 23:00 start pairs with a
									// Saturday 07:00 end.
									int diffDay = 0;
									
									// Check if start time is after end time (e.g. start 11:00pm end 7:00 am)
									if(endCal.before(startCal)) {
										// NOTE: When originally set, the startCal time was on the SAME day. It's technically
										// on a previous day so we DONT want to add a day to that. We WANT to add a Day to the endCal time
										diffDay = 1;
									} 
										
									if (schedulerCursor.getInt(schedulerCursor
											.getColumnIndex("monday")) != 0) {

										ScheduleTime nextAlarm3 = new ScheduleTime();
										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										// Starting at Monday
										nextAlarm3.startTime = getNextDayTime(Calendar.MONDAY, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), Calendar.MONDAY);
										nextAlarm3.endTime = getNextDayTime(Calendar.MONDAY+diffDay, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), Calendar.MONDAY+diffDay);
										nextAlarm3.enabled = true;
										nextAlarm3.label = profileName;
										scheduleList.add(nextAlarm3);

									}

									if (schedulerCursor.getInt(schedulerCursor.getColumnIndex("tuesday")) != 0) {

										ScheduleTime nextAlarm3 = new ScheduleTime();
										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										// Starting on Tuesday
										nextAlarm3.startTime = getNextDayTime(Calendar.TUESDAY, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), Calendar.TUESDAY);
										nextAlarm3.endTime = getNextDayTime(Calendar.TUESDAY+diffDay, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), Calendar.TUESDAY+diffDay);
										nextAlarm3.enabled = true;
										nextAlarm3.label = profileName;
										scheduleList.add(nextAlarm3);

									}

									if (schedulerCursor.getInt(schedulerCursor.getColumnIndex("wednesday")) != 0) {

										ScheduleTime nextAlarm3 = new ScheduleTime();
										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										// Starting at Wednesday
										nextAlarm3.startTime = getNextDayTime(Calendar.WEDNESDAY, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), Calendar.WEDNESDAY);
										nextAlarm3.endTime = getNextDayTime(Calendar.WEDNESDAY+diffDay, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), Calendar.WEDNESDAY+diffDay);
										nextAlarm3.enabled = true;
										nextAlarm3.label = profileName;
										scheduleList.add(nextAlarm3);
									}

									if (schedulerCursor.getInt(schedulerCursor.getColumnIndex("thursday")) != 0) {

										ScheduleTime nextAlarm3 = new ScheduleTime();
										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										// Starting at Thursday
										nextAlarm3.startTime = getNextDayTime(Calendar.THURSDAY, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE),Calendar.THURSDAY);
										nextAlarm3.endTime = getNextDayTime(Calendar.THURSDAY+diffDay, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE),Calendar.THURSDAY+diffDay);
										nextAlarm3.enabled = true;
										nextAlarm3.label = profileName;
										scheduleList.add(nextAlarm3);
									}

									if (schedulerCursor.getInt(schedulerCursor.getColumnIndex("friday")) != 0) {

										ScheduleTime nextAlarm3 = new ScheduleTime();
										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										// Starting at Friday
										nextAlarm3.startTime = getNextDayTime(Calendar.FRIDAY, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), Calendar.FRIDAY);
										nextAlarm3.endTime = getNextDayTime(Calendar.FRIDAY+diffDay, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), Calendar.FRIDAY+diffDay);
										nextAlarm3.enabled = true;
										nextAlarm3.label = profileName;
										scheduleList.add(nextAlarm3);
									}

									if (schedulerCursor.getInt(schedulerCursor.getColumnIndex("saturday")) != 0) {

										ScheduleTime nextAlarm3 = new ScheduleTime();
										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										// Starting at Saturday
										nextAlarm3.startTime = getNextDayTime(Calendar.SATURDAY, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), Calendar.SATURDAY);
										nextAlarm3.endTime = getNextDayTime(Calendar.SATURDAY+diffDay, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), Calendar.SATURDAY+diffDay);
										nextAlarm3.enabled = true;
										nextAlarm3.label = profileName;
										scheduleList.add(nextAlarm3);
									}

									if (schedulerCursor.getInt(schedulerCursor.getColumnIndex("sunday")) != 0) {

										ScheduleTime nextAlarm3 = new ScheduleTime();
										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										// Starting on Sunday
										nextAlarm3.startTime = getNextDayTime(Calendar.SUNDAY, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), 8);
										nextAlarm3.endTime = getNextDayTime(Calendar.SUNDAY+diffDay, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), 8+diffDay);
										nextAlarm3.enabled = true;
										nextAlarm3.label = profileName;
										scheduleList.add(nextAlarm3);
									}

									// If no day is selected, use today's
									// start and end times without repeat.
									if (schedulerCursor
											.getInt(schedulerCursor
													.getColumnIndex("monday")) == 0
											&& schedulerCursor
													.getInt(schedulerCursor
															.getColumnIndex("tuesday")) == 0
											&& schedulerCursor
													.getInt(schedulerCursor
															.getColumnIndex("wednesday")) == 0
											&& schedulerCursor
													.getInt(schedulerCursor
															.getColumnIndex("thursday")) == 0
											&& schedulerCursor
													.getInt(schedulerCursor
															.getColumnIndex("friday")) == 0
											&& schedulerCursor
													.getInt(schedulerCursor
															.getColumnIndex("saturday")) == 0
											&& schedulerCursor
													.getInt(schedulerCursor
															.getColumnIndex("sunday")) == 0) {

										// Current time
										Calendar noDay = Calendar.getInstance();

										// No-day rows use today's times directly. Their enabled
										// flag is false, and it is sent as the "repeat" extra.
										ScheduleTime nextAlarm3 = new ScheduleTime();

										nextAlarm3.dayOfWeek = id;
										nextAlarm3.repeatMode = repeat;
										nextAlarm3.startTime = startCal;
										nextAlarm3.endTime = endCal;
										nextAlarm3.label = profileName;
										
										// Check if start time is after end time
										if(nextAlarm3.endTime.before(nextAlarm3.startTime)) {
											// If the current time is earlier than the end time
											// then startTime occured the previous day
											if(noDay.before(nextAlarm3.endTime)) {
												nextAlarm3.startTime.add(Calendar.DAY_OF_YEAR, -1);
											} else {
											// If the current time is later than the end time
											// then end time will occur the next day	
												nextAlarm3.endTime.add(Calendar.DAY_OF_YEAR, 1);
											}
										}

										nextAlarm3.enabled = false;
										scheduleList.add(nextAlarm3);
									}

								}

							} while (scenarioCursor.moveToNext());
						}

						scenarioCursor.close();

					}

				} while (schedulerCursor.moveToNext());
			}

			schedulerCursor.close();
		}

		// Stays null when no scheduler row produced a candidate.
		ScheduleTime schedule = null;
		// Find the nearest upcoming start or end time in 'scheduleList'
		if (scheduleList.size() > 0) {
			
			Calendar nearestTime;
			String nearestLabel;
			int nearestDayOfWeek;
			int nearestRepeatMode;
			boolean startAlarm;
			boolean nearestEnabled;

			Iterator<ScheduleTime> iter = scheduleList.iterator();

			// Initialize with first values
			schedule = iter.next();
			// The first candidate's end time seeds the search. A later start or end replaces the
			// current best only if it is still after now and either earlier than the best or the
			// best is not after now.
			nearestTime = schedule.endTime;
			nearestRepeatMode = schedule.repeatMode;
			nearestLabel = schedule.label;
			nearestDayOfWeek = schedule.dayOfWeek;
			nearestEnabled = schedule.enabled;

			// Now Time
			Calendar now = Calendar.getInstance();

			// Add the first start time to the mix
			if ((schedule.startTime.before(nearestTime) || !now.before(nearestTime))
					&& now.before(schedule.startTime)) {
				nearestTime = schedule.startTime;
				nearestRepeatMode = schedule.repeatMode;
				nearestDayOfWeek = schedule.dayOfWeek;
				nearestEnabled = schedule.enabled;
				nearestLabel = schedule.label;
				startAlarm = true;
			} else {
				// Make it an end time
				startAlarm = false;
			}

			while (iter.hasNext()) {

				ScheduleTime temp = iter.next();

				if ((temp.startTime.before(nearestTime) || !now.before(nearestTime))
						&& now.before(temp.startTime)) {
					nearestTime = temp.startTime;
					nearestRepeatMode = temp.repeatMode;
					nearestDayOfWeek = temp.dayOfWeek;
					nearestEnabled = temp.enabled;
					startAlarm = true;
					nearestLabel = temp.label;
				}

				if ((temp.endTime.before(nearestTime) || !now.before(nearestTime))
						&& now.before(temp.endTime)) {
					// An end time replaces the best without updating nearestLabel, so the label
					// stays that of the last chosen start or of the first entry.
					nearestTime = temp.endTime;
					nearestRepeatMode = temp.repeatMode;
					nearestDayOfWeek = temp.dayOfWeek;
					nearestEnabled = temp.enabled;
					startAlarm = false;
				}

			}

			// Reuse the first entry to hold the result
			schedule.startTime = nearestTime;
			schedule.dayOfWeek = nearestDayOfWeek;
			schedule.repeatMode = nearestRepeatMode;
			schedule.enabled = nearestEnabled;
			schedule.label = nearestLabel;

			// Nothing is queued when the chosen time is not after now.
			if ( (now.before(nearestTime)) ) {
				// Queue alarm
				Intent intent = new Intent(context, AlarmReceiver.class);
				Bundle extras = new Bundle();
				extras.putInt("identifier", nearestRepeatMode);
				extras.putBoolean("repeat", nearestEnabled);
				extras.putBoolean("startAlarm", startAlarm);
				intent.setAction("com.zennolin.action.SCHEDULER");
				intent.putExtras(extras);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
				// replaces the previous alarm and its extras.
				alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				setAlarm(nearestTime);
			}
			
			// The next event is an end, so a window is in progress and null is returned, though
			// the end alarm is still queued.
			if(now.before(nearestTime) && startAlarm == false) {
				// In the middle of an event
				// Currently On
				schedule = null;
			} 

		}

		// clear() only empties the list; the entry being returned is unaffected.
		scheduleList.clear();

		
		return schedule;

	}
	
	/**
	 * Uses the alarmIntent built in getNextSchedule. Before that call, or after close(), the field
	 * is null.
	 */
	public void setAlarm(Calendar nearestTime) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// From KitKat on, set() may be deferred and batched, while setExact fires at the given
		// millisecond.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			am.setExact(AlarmManager.RTC_WAKEUP, nearestTime.getTimeInMillis(), alarmIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, nearestTime.getTimeInMillis(), alarmIntent);
		}
	}
	
	/**
	 * The instance is unusable after this: the adapter is closed and context and alarmIntent are
	 * cleared.
	 */
	public void close() {
		alarmIntent = null;
		
		if (myDbHelper != null) {
			myDbHelper.close();
		}
		context = null;
	}
}
