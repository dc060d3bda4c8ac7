/*
 * Background thread that waits and then, through MyPhoneSettings, restores the ringer,
 * notification and system volumes and the ringer mode it was given at construction. It then writes
 * a log entry.
 */
package com.zennolin.ProfileScheduler;

class VolumeRestoreThread extends Thread {

    final ReceiveSMSIntentService service;
    final boolean delayed;
    final int ringerVolume;
    final int notifVolume;
    final int systemVolume;
    final int ringerMode;

    /**
     * All values are fixed at construction, so the restore applies them as captured, whatever
     * changes happen during the wait.
     */
    VolumeRestoreThread(ReceiveSMSIntentService _service, boolean _delayed, int _ringerVolume, int _notifVolume, int _systemVolume, int _ringerMode) {
        service = _service;
        delayed = _delayed;
        ringerVolume = _ringerVolume;
        notifVolume = _notifVolume;
        systemVolume = _systemVolume;
        ringerMode = _ringerMode;
    }

    @Override
    public void run() {

        try {
            // Always waits 2000 ms, plus service.getRingtoneDuration() when delayed; an interrupt only
            // cuts the wait short and the restore still happens.
            sleep(delayed ? 2000 + service.getRingtoneDuration() : 2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MyPhoneSettings volumeRestorer = new MyPhoneSettings(service);
        volumeRestorer.restore(ringerVolume, notifVolume, systemVolume, ringerMode);

        // The log line records the ringer volume, notification volume and ringer mode; the system
        // volume is not included.
        ReceiveSMSIntentService.logger.writeLog(ReceiveSMSIntentService.TAG + ": restore SMS ringer vol=" + ringerVolume + ", notif vol=" + notifVolume + ", ringer mode=" + ringerMode, true);
	}

}
