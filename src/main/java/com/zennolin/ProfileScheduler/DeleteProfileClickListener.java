/*
 * Deletes the host's selected profile after removing or redirecting everything that refers to it.
 * Schedulers and then rules are scanned in turn: rows whose next profile is the selected one are
 * pointed at the normal profile, and rows owned by it are deleted. The stored manual profile is
 * reset to normal when a row's next profile is the last-manual-trigger entry and the selected
 * profile is that manual profile. The whitelist entries are then removed and rules re-evaluated;
 * after that the profile row is deleted, the list reloads and the switcher shows child 0 if
 * profiles remain, otherwise child 1.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;

class DeleteProfileClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;

    DeleteProfileClickListener(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        SharedPreferences sharedPreferences = host.getActivity()
                .getSharedPreferences("ACTIVE_PROFILE", 0);
        // Falls back to the normal profile name when no manual profile is stored, so the
        // comparisons below always have a value to test against.
        String lastManualProfile = sharedPreferences.getString(
                "manual_profile", host.getString(R.string.normal));
        // A null cursor skips the scheduler scan entirely, and an empty table skips the loop
        // through moveToFirst.
        Cursor cursor = host.database.queryTable("schedulers", false);
        String databaseProfileName, nextProfileName;
        int schedulerId;
        SharedPreferences.Editor editor;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    databaseProfileName = cursor.getString(cursor.getColumnIndex("profile"));
                    nextProfileName = cursor
                            .getString(cursor.getColumnIndex("next_profile"));
                    schedulerId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // A scheduler that switches to the deleted profile is kept and redirected to
                    // the normal profile instead of being removed.
                    if (nextProfileName.equals(host.selectedProfile)) {
                        host.database.updateSchedulerField(schedulerId, "next_profile",
                                host.getString(R.string.normal));
                    }
                    // For example, if the stored manual profile is the selected one and a row's
                    // next profile is the last-manual-trigger entry, the stored manual profile
                    // becomes normal.
                    if (nextProfileName.equals(host
                            .getString(R.string.last_manual_trigger))
                            && host.selectedProfile.equals(lastManualProfile)) {
                        editor = sharedPreferences.edit();
                        editor.putString("manual_profile",
                                host.getString(R.string.normal));
                        // apply writes the preference asynchronously; the matching step in the
                        // rules loop uses commit, which writes synchronously.
                        editor.apply();
                    }
                    // Scheduler rows owned by the selected profile are deleted by the id read from
                    // the current row.
                    if (databaseProfileName.equals(host.selectedProfile)) {
                        host.database.deleteScheduler(schedulerId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Rules go through the same three checks as schedulers, with schedulerId holding each
        // rule's id.
        cursor = host.database.queryTable("rules", false);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    databaseProfileName = cursor
                            .getString(cursor.getColumnIndex("profile"));
                    nextProfileName = cursor
                            .getString(cursor.getColumnIndex("next_profile"));
                    schedulerId = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (nextProfileName.equals(host.selectedProfile)) {
                        host.database.updateRuleField(schedulerId, "next_profile",
                                host.getString(R.string.normal));
                    }
                    if (nextProfileName.equals(host
                            .getString(R.string.last_manual_trigger))
                            && host.selectedProfile.equals(lastManualProfile)) {
                        editor = sharedPreferences.edit();
                        editor.putString("manual_profile",
                                host.getString(R.string.normal));
                        editor.commit();
                    }
                    if (databaseProfileName.equals(host.selectedProfile)) {
                        host.database.deleteRule(schedulerId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Whitelist entries are removed by profile name before the profile row itself is deleted.
        host.database.deleteProfileWhitelistByProfile(host.selectedProfile);
        // Rules are re-evaluated after the scheduler and rule rows are changed, while the profile
        // row still exists.
        final RuleProfileUpdater updater = new RuleProfileUpdater(
                host.getActivity());
        updater.updateFromRules(
                "com.zennolin.action.RULE_STATUS_CHANGED", true, false);
        host.database.deleteProfileByName(host.selectedProfile);
        // The list reloads after the delete so the removed profile no longer appears.
        host.loadProfiles(true);
        // The displayed child depends on whether any profile rows are left after the delete.
        if (host.database.countRows("profiles") > 0)
            host.viewSwitcher.setDisplayedChild(0);
        else
            host.viewSwitcher.setDisplayedChild(1);
    }
}
