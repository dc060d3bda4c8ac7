/*
 * Holds one rule's alarm window in public fields: start and end calendars, the rule's id (-1 when
 * unset) and a repeat flag.
 */
package com.zennolin.ProfileScheduler;

import java.util.Calendar;

public class SchedulerAlarmList {
    public Calendar startCalendar;
    public Calendar endCalendar;
    public int schedulerId;
    public boolean repeat;

    public SchedulerAlarmList() {
        schedulerId = -1;
        repeat = false;
    }


    /**
     * Copies field by field; both Calendar references are shared with the source rather than
     * cloned.
     */
    public SchedulerAlarmList(SchedulerAlarmList aSchedulerAlarmList) {
        startCalendar = aSchedulerAlarmList.startCalendar;
        endCalendar = aSchedulerAlarmList.endCalendar;
        schedulerId = aSchedulerAlarmList.schedulerId;
        repeat = aSchedulerAlarmList.repeat;
    }

}
