/*
 * Works out which stored time windows in the "schedulers" table cover the present moment, switches
 * to the matching profile, and arms an alarm for the next window boundary. getSchedulerWithinRange
 * fills mSchedulerList with enabled windows that contain now, and activateScheduledProfile must
 * run after it because it reads only that list and activates the shortest window.
 * scheduleNextProfile builds its own list of weekly or one-off windows, picks the nearest future
 * start or end, and arms an RTC_WAKEUP broadcast to AlarmReceiver through mAlarmSender, which
 * disableAlarm later cancels. Progress between calls is kept in the "ACTIVE_PROFILE" preferences.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class SchedulerManager {
	private Context mContext;
	/**
	 * Assigned only in scheduleNextProfile; enableAlarm and disableAlarm act on whichever intent
	 * was built last, and it is null before the first schedule and after close.
	 */
	private PendingIntent mAlarmSender;
	/**
	 * Windows that contain the current time, rebuilt on each getSchedulerWithinRange call and read
	 * by activateScheduledProfile.
	 */
	private ArrayList<SchedulerAlarmList> mSchedulerList;
	private DbAdapter db;
	
	public SchedulerManager(Context context) {
    	mContext = context;
    	
    	mSchedulerList = new ArrayList<SchedulerAlarmList>();
    	
        db = new DbAdapter(mContext);
		try {
			db.open();
		} catch (SQLException e) {
			// database could not be opened; later queries may return null cursors
		}
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Any clone attempt fails, so each manager must be built through the constructor with its
        // own database handle.
        throw new CloneNotSupportedException();
    }
  
    public boolean isEnabled() {
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing preference counts as enabled.
		return mPrefs.getBoolean("enableSchedulerPref", true);
	}
   
    /**
     * Returns true when at least one enabled row's window contains now and its weekday flags match
     * the window's start day; the list is cleared first, so a false result leaves it empty.
     */
    public boolean getSchedulerWithinRange() {
    	Cursor c = db.queryTable("schedulers", false);
    	Calendar now = Calendar.getInstance();
    	boolean bResult = false;
    	
    	mSchedulerList.clear();
		
    	if (c != null) {
    		if (c.moveToFirst()) {
    			do {
    				// Disabled rows are skipped; continue in a do-while jumps to the moveToNext
    				// condition, so the loop still advances.
    				if (c.getInt(c.getColumnIndex("status")) == 0) {
    					continue;
    				}
    				
    				// Times are read as "HH:MM": characters 0-1 give the hour and 3-4 the minute,
    				// and a shorter string throws from substring.
    				String startTime = c.getString(c.getColumnIndex("start_time"));
    				String endTime = c.getString(c.getColumnIndex("end_time"));
    				int id = c.getInt(c.getColumnIndex("_id"));
    				
    				// Both calendars get today's date with the stored hour and minute, so an
    				// overnight window needs the fix-up below.
    				Calendar nextStart = Calendar.getInstance();
    				nextStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime.substring(0, 2)));
    				nextStart.set(Calendar.MINUTE, Integer.parseInt(startTime.substring(3, 5)));
    				nextStart.set(Calendar.SECOND, 0);
    				nextStart.set(Calendar.MILLISECOND, 0);
    				
    				Calendar nextEnd = Calendar.getInstance();
    				nextEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime.substring(0, 2)));
    				nextEnd.set(Calendar.MINUTE, Integer.parseInt(endTime.substring(3, 5)));
    				nextEnd.set(Calendar.SECOND, 0);
    				nextEnd.set(Calendar.MILLISECOND, 0);
    				    				
    				// Overnight window, e.g. 22:00-06:00: at 03:00 now is before today's 06:00, so
    				// start moves back to yesterday 22:00; at 23:00 end moves to tomorrow 06:00;
    				// at 12:00 end also moves forward, but start is still today 22:00, so isWithin
    				// fails.
    				if (nextEnd.before(nextStart)) {
    					if (now.before(nextEnd)) {
    						nextStart.add(Calendar.DAY_OF_YEAR, -1);
    					} else {
    						nextEnd.add(Calendar.DAY_OF_YEAR, 1);
    					}
    				}

    				// The weekday test uses the start day, so after midnight in an overnight
    				// window it is the previous day's flag that must be set.
    				if (isWithin(nextStart, nextEnd) && isToday(c, nextStart)) {
    					SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
    					tempAlarmList.schedulerId = id;
    					tempAlarmList.startCalendar = nextStart;
    					tempAlarmList.endCalendar = nextEnd;	
    					tempAlarmList.repeat = false;
    					
    					mSchedulerList.add(tempAlarmList);
    					bResult = true;
    				}
    			} while (c.moveToNext());
    		}
			c.close();
        }
    	
    	return bResult;
    }
    
    /**
     * Picks the shortest window from mSchedulerList, reads that row's profile, times and
     * next_profile, and hands the profile to SingleUpdater; with an empty list it does nothing and
     * returns false.
     */
    public boolean activateScheduledProfile(boolean bManual) {
    	if (mSchedulerList.size() > 0) {
    		Iterator<SchedulerAlarmList> itr = mSchedulerList.iterator();
    		SchedulerAlarmList schedulerAlarmList = itr.next();
        	
        	while (itr.hasNext()) {
        		SchedulerAlarmList element = itr.next();
        		// Strict comparison keeps the earlier entry on equal lengths; with 08:00-18:00 and
        		// 12:00-13:00 both active at 12:30, the one-hour window wins.
        		if ((element.endCalendar.getTimeInMillis() - element.startCalendar.getTimeInMillis()) < 
        				(schedulerAlarmList.endCalendar.getTimeInMillis() - schedulerAlarmList.startCalendar.getTimeInMillis())) {
        			schedulerAlarmList = element;
        		}
        	}
        	
        	// These defaults are what gets activated if the row has vanished from the table.
        	String currentProfile = mContext.getString(R.string.normal);
        	String startTime = "";
        	String endTime = "";
        	String nextProfile = "";
    		Cursor schedulerCursor = db.querySchedulerById(schedulerAlarmList.schedulerId);
    		if (schedulerCursor != null) {
    			if (schedulerCursor.moveToFirst()) {
    				currentProfile = schedulerCursor.getString(schedulerCursor.getColumnIndex("profile"));
    				startTime = schedulerCursor.getString(schedulerCursor.getColumnIndex("start_time"));
    				endTime = schedulerCursor.getString(schedulerCursor.getColumnIndex("end_time"));
    				nextProfile = schedulerCursor.getString(schedulerCursor.getColumnIndex("next_profile"));
    			}
    			schedulerCursor.close();
    		}
    		
    		SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(mContext);
    		myUpdater.activateProfile(currentProfile, schedulerAlarmList.schedulerId, -1, 
    				startTime, endTime, "", true, bManual);
    		
    		SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
    		SharedPreferences.Editor editor = activeProfilePref.edit();
    		// Stored under "nextProfile"; activateNextProfile does not read this key but fetches
    		// next_profile from the database again.
    		editor.putString("nextProfile", nextProfile);
    		editor.commit();

        	return true;
    	}
        	   		
		return false;
    }
    
    /**
     * Looks up next_profile of the scheduler saved under "schedulerId", resolves the two special
     * choices to a stored profile, and activates it; if nothing resolves, the saved scheduler id
     * is reset to -1 instead and false is returned.
     */
    public boolean activateNextProfile(boolean bManual) {
    	SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
    	
    	String nextProfile = "";
    	
    	// With no saved scheduler the name stays empty, so only the reset branch below runs.
    	int lastActiveSchedulerId = activeProfilePref.getInt("schedulerId", -1);
    	if (lastActiveSchedulerId != -1) {
    		Cursor schedulerCursor = db.querySchedulerById(lastActiveSchedulerId);
    		
    		if (schedulerCursor != null) {
    			if(schedulerCursor.moveToFirst()) {
                    nextProfile = schedulerCursor.getString(schedulerCursor.getColumnIndex("next_profile"));
    			}
        		schedulerCursor.close();
    		}
    		
    		// The stored value is compared with localized resource strings; both special cases
    		// fall back to the normal profile when their preference is missing.
    		if (nextProfile.equals(mContext.getString(R.string.last_manual_trigger))) {
    	    	nextProfile = activeProfilePref.getString("manual_profile", mContext.getString(R.string.normal));
    		} else if (nextProfile.equals(mContext.getString(R.string.previous_profile))) {
			   	nextProfile = activeProfilePref.getString("prevProfile", mContext.getString(R.string.normal));
    		}
    	}
    	
    	boolean bActivated = false;
    	
    	if (!nextProfile.equals("")) {
	    	SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(mContext);
	    	// Scheduler id -1 is passed because this profile is not tied to a running window.
	    	myUpdater.activateProfile(nextProfile, -1, -1, "", "", "", true, bManual);
	    	bActivated = true;
    	} else {
	    	SharedPreferences.Editor editor = activeProfilePref.edit();
	    	editor.putInt("schedulerId", -1);
	    	editor.commit();
    	}
    	
    	// The static toggle in SchedulerActivity is cleared whether or not a profile was
    	// activated.
    	if (SchedulerActivity.bManualToggle) {
    		SchedulerActivity.bManualToggle = false;
    	}
    	
    	return bActivated;
    }
    
    /**
     * Returns the next time hour:min falls on nextStartDay, at most 7 days ahead; the day step is
     * (7 - weekday + offset) % 7, e.g. Wednesday (4) to Friday with offset 6 gives 9 % 7 = 2 days.
     */
    public Calendar getCalendar(int nextStartDay, int hour, int min, int offset) {
		Calendar nextStart = Calendar.getInstance();
		
		int weekday = nextStart.get(Calendar.DAY_OF_WEEK);
		// On the target day itself no days are added, and the past-time check below decides
		// whether to jump a week.
		if (weekday != nextStartDay) {
			int days = (7 - weekday + offset) % 7;
			nextStart.add(Calendar.DAY_OF_YEAR, days);
		}
			
		Calendar now = Calendar.getInstance();
			
		nextStart.set(Calendar.HOUR_OF_DAY, hour);
		nextStart.set(Calendar.MINUTE, min);
		nextStart.set(Calendar.SECOND, 0);
		nextStart.set(Calendar.MILLISECOND, 0);
		
		// A time already passed gets pushed a week: Monday 10:00 asking for Monday 08:00 yields
		// next Monday 08:00, while 18:00 stays today.
		if (nextStart.before(now)) {
			nextStart.add(Calendar.DAY_OF_YEAR, 7);
		}
	
		return nextStart;
    }
    
    /**
     * True when the flag for nextStart's weekday is set, or when no weekday flag is set at all,
     * which lets a row with no days match any day.
     */
    public boolean isToday(Cursor c, Calendar nextStart) {
    	boolean isToday = false;
    	int day = nextStart.get(Calendar.DAY_OF_WEEK);
    	
		if ((day == Calendar.SUNDAY) && (c.getInt(c.getColumnIndex("sunday")) != 0)) {
			isToday = true;
		} else if ((day == Calendar.MONDAY) && (c.getInt(c.getColumnIndex("monday")) != 0)) {
			isToday = true;
		} else if ((day == Calendar.TUESDAY) && (c.getInt(c.getColumnIndex("tuesday")) != 0)) {
			isToday = true;
		} else if ((day == Calendar.WEDNESDAY) && (c.getInt(c.getColumnIndex("wednesday")) != 0)) {
			isToday = true;
		} else if ((day == Calendar.THURSDAY) && (c.getInt(c.getColumnIndex("thursday")) != 0)) {
			isToday = true;
		} else if ((day == Calendar.FRIDAY) && (c.getInt(c.getColumnIndex("friday")) != 0)) {
			isToday = true;
		} else if ((day == Calendar.SATURDAY) && (c.getInt(c.getColumnIndex("saturday")) != 0)) {
			isToday = true;
		} else if ((c.getInt(c.getColumnIndex("sunday")) == 0) && (c.getInt(c.getColumnIndex("monday")) == 0) && 
				(c.getInt(c.getColumnIndex("tuesday")) == 0) && (c.getInt(c.getColumnIndex("wednesday")) == 0) && 
				(c.getInt(c.getColumnIndex("thursday")) == 0) && (c.getInt(c.getColumnIndex("friday")) == 0) && 
				(c.getInt(c.getColumnIndex("saturday")) == 0))  {
			isToday = true;
		}
    	
		return isToday;
    }
    
    public void scheduleNextProfile(boolean bToast) {
    	SharedPreferences activeProfilePref = mContext.getSharedPreferences("ACTIVE_PROFILE", 0);
    	ArrayList<SchedulerAlarmList> schedulerList = new ArrayList<SchedulerAlarmList>();
    	
    	Cursor c = db.queryTable("schedulers", false);
    	if (c != null) {
        	if (c.moveToFirst()) {
    			do {
    				if (c.getInt(c.getColumnIndex("status")) == 0) {
    					continue;
    				}
    				
    				String startTime = c.getString(c.getColumnIndex("start_time"));
    				String endTime = c.getString(c.getColumnIndex("end_time"));
    				int id = c.getInt(c.getColumnIndex("_id"));
    				
    				Calendar nextStart = Calendar.getInstance();
    				nextStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime.substring(0, 2)));
    				nextStart.set(Calendar.MINUTE, Integer.parseInt(startTime.substring(3, 5)));
    				nextStart.set(Calendar.SECOND, 0);
    				nextStart.set(Calendar.MILLISECOND, 0);
    				
    				Calendar nextEnd = Calendar.getInstance();
    				nextEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime.substring(0, 2)));
    				nextEnd.set(Calendar.MINUTE, Integer.parseInt(endTime.substring(3, 5)));
    				nextEnd.set(Calendar.SECOND, 0);
    				nextEnd.set(Calendar.MILLISECOND, 0);
    				    				
    				// An end earlier than the start means the window closes on the following
    				// weekday, so end lookups shift their day and offset by one.
    				int nNextDayOffset = (nextEnd.before(nextStart) ? 1 : 0);
    				
    				boolean mon = (c.getInt(c.getColumnIndex("monday"))) == 0 ? false : true;
    				if (mon) {
						SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
						tempAlarmList.schedulerId = id;
						// Start and end are computed independently, so during a running window the
						// end can come first: Monday 10:00 with 08:00-18:00 gives start next
						// Monday 08:00 and end today 18:00.
						tempAlarmList.startCalendar = getCalendar(Calendar.MONDAY, nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), Calendar.MONDAY);
						tempAlarmList.endCalendar = getCalendar(Calendar.MONDAY + nNextDayOffset, nextEnd.get(Calendar.HOUR_OF_DAY), nextEnd.get(Calendar.MINUTE), Calendar.MONDAY + nNextDayOffset);
						tempAlarmList.repeat = true;
						schedulerList.add(tempAlarmList);						
    				}
					
    				boolean tue = (c.getInt(c.getColumnIndex("tuesday"))) == 0 ? false : true;
    				if (tue) {
						SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
						tempAlarmList.schedulerId = id;
						tempAlarmList.startCalendar = getCalendar(Calendar.TUESDAY, nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), Calendar.TUESDAY);
						tempAlarmList.endCalendar = getCalendar(Calendar.TUESDAY + nNextDayOffset, nextEnd.get(Calendar.HOUR_OF_DAY), nextEnd.get(Calendar.MINUTE), Calendar.TUESDAY + nNextDayOffset);
						tempAlarmList.repeat = true;
						schedulerList.add(tempAlarmList);						
    				}

    				boolean wed = (c.getInt(c.getColumnIndex("wednesday"))) == 0 ? false : true;
    				if (wed) {
						SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
						tempAlarmList.schedulerId = id;
						tempAlarmList.startCalendar = getCalendar(Calendar.WEDNESDAY, nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), Calendar.WEDNESDAY);
						tempAlarmList.endCalendar = getCalendar(Calendar.WEDNESDAY + nNextDayOffset, nextEnd.get(Calendar.HOUR_OF_DAY), nextEnd.get(Calendar.MINUTE), Calendar.WEDNESDAY + nNextDayOffset);
						tempAlarmList.repeat = true;
						schedulerList.add(tempAlarmList);						
    				}
					
    				boolean thu = (c.getInt(c.getColumnIndex("thursday"))) == 0 ? false : true;
    				if (thu) {
						SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
						tempAlarmList.schedulerId = id;
						tempAlarmList.startCalendar = getCalendar(Calendar.THURSDAY, nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), Calendar.THURSDAY);
						tempAlarmList.endCalendar = getCalendar(Calendar.THURSDAY + nNextDayOffset, nextEnd.get(Calendar.HOUR_OF_DAY), nextEnd.get(Calendar.MINUTE), Calendar.THURSDAY + nNextDayOffset);
						tempAlarmList.repeat = true;
						schedulerList.add(tempAlarmList);
    				}

					boolean fri = (c.getInt(c.getColumnIndex("friday"))) == 0 ? false : true;
    				if (fri) {
						SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
						tempAlarmList.schedulerId = id;
						tempAlarmList.startCalendar = getCalendar(Calendar.FRIDAY, nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), Calendar.FRIDAY);
						tempAlarmList.endCalendar = getCalendar(Calendar.FRIDAY + nNextDayOffset, nextEnd.get(Calendar.HOUR_OF_DAY), nextEnd.get(Calendar.MINUTE), Calendar.FRIDAY + nNextDayOffset);
						tempAlarmList.repeat = true;
						schedulerList.add(tempAlarmList);
    				}
    				
    				boolean sat = (c.getInt(c.getColumnIndex("saturday"))) == 0 ? false : true;
    				if (sat) {
						SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
						tempAlarmList.schedulerId = id;
						tempAlarmList.startCalendar = getCalendar(Calendar.SATURDAY, nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), Calendar.SATURDAY);
						tempAlarmList.endCalendar = getCalendar(Calendar.SATURDAY + nNextDayOffset, nextEnd.get(Calendar.HOUR_OF_DAY), nextEnd.get(Calendar.MINUTE), Calendar.SATURDAY + nNextDayOffset);
						tempAlarmList.repeat = true;
						schedulerList.add(tempAlarmList);
    				}

    				// Sunday is treated as the day after Saturday, so its offset is 8
    				boolean sun = (c.getInt(c.getColumnIndex("sunday"))) == 0 ? false : true;
    				if (sun) {
						SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
						tempAlarmList.schedulerId = id;
						tempAlarmList.startCalendar = getCalendar(Calendar.SUNDAY, nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), (Calendar.SATURDAY + 1));
						tempAlarmList.endCalendar = getCalendar(Calendar.SUNDAY + nNextDayOffset, nextEnd.get(Calendar.HOUR_OF_DAY), nextEnd.get(Calendar.MINUTE), (Calendar.SATURDAY + 1) + nNextDayOffset);
						tempAlarmList.repeat = true;
						schedulerList.add(tempAlarmList);
    				}

    				// A row with no weekdays becomes one non-repeating entry for today, with the
    				// same overnight adjustment as getSchedulerWithinRange; entries already in the
    				// past are never chosen below.
    				if (!mon && !tue && !wed && !thu && !fri && !sat && !sun) {
    					Calendar now = Calendar.getInstance();
    					
    					SchedulerAlarmList tempAlarmList = new SchedulerAlarmList();
    					tempAlarmList.schedulerId = id;
    					tempAlarmList.startCalendar = nextStart;
    					tempAlarmList.endCalendar = nextEnd;
    					
        				if (nextEnd.before(nextStart)) {
        					if (now.before(nextEnd)) {
        						tempAlarmList.startCalendar.add(Calendar.DAY_OF_YEAR, -1);
        					} else {
        						tempAlarmList.endCalendar.add(Calendar.DAY_OF_YEAR, 1);
        					}
        				}

        				tempAlarmList.repeat = false;
        				schedulerList.add(tempAlarmList);
    				}
    				
    			} while (c.moveToNext());
        	}
			c.close();
    	}
    			
    	if (schedulerList.size() > 0) {
    		Iterator<SchedulerAlarmList> itr = schedulerList.iterator();
    		// The first entry seeds the search with its end time, and its start replaces that only
    		// if it comes earlier and is still ahead.
    		SchedulerAlarmList earliestAlarm = itr.next();
    		
    		Calendar nextScheduler = earliestAlarm.endCalendar;
        	int schedulerId = earliestAlarm.schedulerId;

        	// Updated only when a start is picked, so it names the scheduler of the last chosen
        	// start, or the first entry, even when the final pick is an end.
        	int nextSchedulerId = earliestAlarm.schedulerId;
        	
        	boolean isRepeat = earliestAlarm.repeat;
        	boolean isStartAlarm = false;
        	
    		Calendar now = Calendar.getInstance();

    		if (earliestAlarm.startCalendar.before(nextScheduler) && now.before(earliestAlarm.startCalendar)) {
    			nextScheduler = earliestAlarm.startCalendar;
    			schedulerId = earliestAlarm.schedulerId;
    			
            	isRepeat = earliestAlarm.repeat;
            	isStartAlarm = true;

            	nextSchedulerId = schedulerId;
    		}
        	
        	while (itr.hasNext()) {
        		SchedulerAlarmList element = itr.next();
        		// A candidate replaces the current pick if it is earlier or the current pick is
        		// not in the future, and only if the candidate itself is still ahead; each entry's
        		// start is tested before its end.
        		if ((element.startCalendar.before(nextScheduler) || !now.before(nextScheduler)) && now.before(element.startCalendar)) {
        			nextScheduler = element.startCalendar;
        			schedulerId = element.schedulerId;
        			
                	isRepeat = element.repeat;
                	isStartAlarm = true;
                	
                	nextSchedulerId = schedulerId;
        		}
        		
        		// An end that beats the chosen start of the same entry makes this a stop alarm,
        		// but schedulerId now names this entry while nextSchedulerId keeps the earlier
        		// start's id.
        		if ((element.endCalendar.before(nextScheduler) || !now.before(nextScheduler)) && now.before(element.endCalendar)) {
        			nextScheduler = element.endCalendar;
        			schedulerId = element.schedulerId;
        			
                	isRepeat = element.repeat;
                	isStartAlarm = false;        			
        		}
        	}
	        	
        	// If every start and end is already past, no alarm is armed, though the next-profile
        	// preferences below are still written.
        	if (now.before(nextScheduler)) {
        		// The toast is shown only for upcoming starts, and only when the caller asks.
        		if (bToast && isStartAlarm) {
        			long timeNow = Calendar.getInstance().getTimeInMillis();
        			long timeInMilli = nextScheduler.getTimeInMillis();
          	        	
        			int day = (int)(timeInMilli - timeNow) / (1000 * 60 * 60 * 24);
        			// For 1 day 2 h 30 min 20 s ahead this gives day 1, hour 2 and min 31, since
        			// the +1 counts a partly elapsed minute as a whole one.
        			int hour = (int)((timeInMilli - timeNow) / (1000L * 60 * 60)) % 24;
        			int min = (int)((timeInMilli - timeNow) / (1000L * 60)) % 60 + 1;
        			
        			// 59 min 30 s rounds up to 60 and is shown as 59 rather than as a whole hour.
        			if (min == 60) {
        				min = 59;
        			}
          	        	
        			String nextSchedulerTime = mContext.getString(R.string.next_scheduled_profile) +
        					(day > 0 ? " " + Integer.toString(day) + " " + (day > 1 ? mContext.getString(R.string.days) : mContext.getString(R.string.day)) : "") +
        					(hour > 0 ? " " + Integer.toString(hour) + " " + (hour > 1 ? mContext.getString(R.string.hours) : mContext.getString(R.string.hour)) : "") +
        					(min > 0 ? " " + Integer.toString(min) + " " + (min > 1 ? mContext.getString(R.string.mins) : mContext.getString(R.string.min)) : "") +
        					" " + mContext.getString(R.string.from_now);
        			
        			Toast.makeText(mContext, nextSchedulerTime, Toast.LENGTH_SHORT).show();
        		}
        	
        		Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
    			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    			Bundle bundle = new Bundle();
           		// These extras tell the receiver which scheduler fired, whether it repeats weekly
           		// and whether it marks a start or an end.
           		bundle.putInt("identifier", schedulerId);
           		bundle.putBoolean("repeat", isRepeat);
           		bundle.putBoolean("startAlarm", isStartAlarm);
   	    		alarmIntent.putExtras(bundle);

    			// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time
    			// with fresh extras, so setting it again replaces the one pending alarm.
    			mAlarmSender = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    			enableAlarm(nextScheduler);
        	}

    		// Saves profile and times of the chosen start's scheduler for display under the
    		// "next…" keys.
    		Cursor schedulerCursor = db.querySchedulerById(nextSchedulerId);
    		if (schedulerCursor != null) {
    			if (schedulerCursor.moveToFirst()) {
    				String nextProfile = schedulerCursor.getString(schedulerCursor.getColumnIndex("profile"));
    				String nextStartTime = schedulerCursor.getString(schedulerCursor.getColumnIndex("start_time"));
    				String nextEndTime = schedulerCursor.getString(schedulerCursor.getColumnIndex("end_time"));
    				
    				SharedPreferences.Editor editor = activeProfilePref.edit();
    				editor.putString("nextScheduledProfile", nextProfile);
    				editor.putString("nextStartTime", nextStartTime);
    				editor.putString("nextEndTime", nextEndTime);
    				editor.commit();
    			}
    			schedulerCursor.close();
    		}
    	}
    	
    	schedulerList.clear();
    }
    
    public boolean isWithin(Calendar cStartTime, Calendar cEndTime) {
    	Calendar now = Calendar.getInstance();
    	// Both bounds are strict, so at the exact start or end instant the window is not current.
    	return cStartTime.before(now) && now.before(cEndTime);
    }

    public void enableAlarm(Calendar calendar) {
    	AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
 		// Uses the intent built by scheduleNextProfile, so it must be called after one has been
 		// created.
 		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmSender);
    }

    public void disableAlarm() {
	    AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// Cancels only the alarm tied to the intent this instance built last.
		am.cancel(mAlarmSender);
	}
    
	/**
	 * After this the context and database are gone, so no other method may be called on this
	 * instance.
	 */
	public void close() {
    	mAlarmSender = null;
    	mSchedulerList = null;
		if(db != null){
			db.close();
		}
		mContext = null;
	}
}
