package com.zennolin.ProfileScheduler;

import java.util.Calendar;

public class ScheduleTime {
  public Calendar startTime, endTime;
  /**
   * Both start at -1 until assigned; times start null, enabled and oneOff false.
   */
  public int dayOfWeek=-1, repeatMode=-1;
  public String label="";
  public boolean enabled = false;
  public boolean oneOff = false;
}
