/*
 * Receives the PSService binding requested by bindPsService, stores the service on the fragment
 * and registers its orientation sensor. On disconnect, the fragment's reference is cleared. The
 * binder must be a PSService.LocalBinder.
 */
package com.zennolin.ProfileScheduler;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ScenarioServiceConnection implements ServiceConnection {
    final ScenarioFragment fragment;

    ScenarioServiceConnection(ScenarioFragment fragment) {
        this.fragment = fragment;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        PSService.LocalBinder binder = (PSService.LocalBinder) service;
        fragment.service = binder.getService();
        fragment.service.registerOrientationSensor();
    }

    public void onServiceDisconnected(ComponentName arg0) {
        fragment.service = null;
    }
}
