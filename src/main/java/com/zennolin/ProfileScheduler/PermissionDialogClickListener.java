/*
 * Positive button of the location permission dialog. With openSettings set, it opens this app's
 * details page in system settings, addressed as "package:" plus the package name. Otherwise it
 * repeats the request with code 56, so the result reaches
 * LocationListFragment.onRequestPermissionsResult.
 */
package com.zennolin.ProfileScheduler;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class PermissionDialogClickListener implements DialogInterface.OnClickListener
{
    private final boolean openSettings;
    final LocationListFragment fragment;

    PermissionDialogClickListener(LocationListFragment fragment, boolean openSettings) {
        this.fragment = fragment;
        this.openSettings = openSettings;
    }



    @Override

    public void onClick(DialogInterface dialog, int which) {
        if (openSettings) {
            Intent i = new Intent();
            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + fragment.getActivity().getPackageName()));
            fragment.startActivity(i);
        } else {
            fragment.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    56);
        }


    }
}
