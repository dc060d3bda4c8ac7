/*
 * Reads contact data from the Android contacts provider through ContentResolver queries and writes
 * one value back. It reads the display name, photo bitmap, custom ringtone and group membership.
 * Each reading method runs a query, reads the first row (or walks all rows in isContactInGroup)
 * and closes the cursor in a finally block. Photo loading falls back to the bundled
 * ic_thumbnail_contact drawable when PHOTO_ID is 0 or the provider returns no stream, and every
 * opened photo stream is closed through closeStream. The methods share no state and need no call
 * order.
 */
package com.zennolin.ProfileScheduler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Description : Class to provide all sorts of contact-related methods
 */
public class ContactHelper {

    /**
     * Returns null when the cursor is null, has no first row, or the row's _ID is null. Otherwise
     * it returns a ContactInfo with the name, a photo (real or default thumbnail) and the
     * ringtone, which is "" when none is set.
     */
    public static ContactInfo getContactInfo(final Context activity, Uri contactUri) {
        ContactInfo ci = null;
        Cursor c = null;
        ContentResolver cr = activity.getContentResolver();
        try {
            c =  cr.query(contactUri, null, null, null, null);
            if(c != null && c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String customRingtone = c.getString(c.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
                int photoId = c.getInt(c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

                if(id != null) {
                    ci = new ContactInfo();
                    ci.setName(name);
                    // A PHOTO_ID of 0 is taken as no photo, so the default thumbnail is used
                    // without opening a stream.
                    if(photoId != 0) {
                        // The stream is requested by contact id, not by photo id: an _ID of "42"
                        // becomes the Contacts content URI with /42 appended.
                        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));
                        if(is != null) {
                            try {
                                ci.setPhoto(BitmapFactory.decodeStream(is));
                            } finally {
                                // Runs in finally, so the stream is closed even when decoding
                                // throws.
                                closeStream(is);
                            }
                        } else {
                            ci.setPhoto(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_thumbnail_contact));
                        }

                    } else {
                        ci.setPhoto(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_thumbnail_contact));
                    }

                    if(customRingtone != null) {
                        ci.setRingtone(customRingtone);
                    } else {
                        // Stores "" instead of null, so the ringtone field is never null when a
                        // ContactInfo is returned.
                        ci.setRingtone("");
                    }
                } else {
                    ci = null;
                }
            }
        } finally {
            // Closes the cursor on every path, including when a read above throws.
            if(c != null) {
                c.close();
            }
        }
        return ci;
    }

    /**
     * Projects only DISPLAY_NAME, so column 0 is the name; when the query has no row, the initial
     * "" is returned.
     */
    public static String getContactName(final Context activity, Uri contactUri) {
        String cName = "";
        Cursor c = null;
        ContentResolver cr = activity.getContentResolver();
        try {
            c =  cr.query(contactUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if(c.moveToFirst()) {
                cName = c.getString(0);
            }
        } finally {
            c.close();
        }
        return cName;
    }

    /**
     * Returns an open cursor of every group's TITLE; the caller must close it.
     */
    public static Cursor getGroupsCursor(final Context activity) {
        final Uri GROUP_URI = ContactsContract.Groups.CONTENT_URI;
        return activity.getContentResolver().query(GROUP_URI, new String [] {ContactsContract.Groups.TITLE}, null, null, null);
    }

    /**
     * Two-step lookup. Data rows of the group-membership mime type whose DISPLAY_NAME equals
     * contactName yield group row ids, and each id is looked up for its title and compared with
     * groupName using case-sensitive equals. The first match ends the search. Because matching is
     * by display name, a membership of any contact with that name counts.
     */
    public static boolean isContactInGroup(Context con, String contactName, String groupName) {
        boolean found = false;
        Cursor c = con.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String [] { ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID },
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DISPLAY_NAME + "=?",
                new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, contactName}, null);
        try {
            if(c.moveToFirst()) {
                do {
                    // The selection is built by concatenation, e.g. id 7 gives "_id=7"; no quoting
                    // is needed because the value comes from getInt.
                    Cursor gc = con.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String [] { ContactsContract.Groups.TITLE }, ContactsContract.Groups._ID + "=" + c.getInt(0), null, null);
                    if(gc.moveToFirst()) {
                        Log.d("DEBUG", "Group title:" + gc.getString(0));
                        if(gc.getString(0).equals(groupName)) {
                            found = true;
                            Log.d("DEBUG", "group Id match!");
                            // Closed here because the break skips the close below.
                            gc.close();
                            break;
                        }
                    }
                    gc.close();
                } while(c.moveToNext());
            }
        } finally {
            c.close();
        }
        return found;
    }

    /**
     * A null cursor, an empty result and a null column value all end as "".
     */
    public static String getCustomRingtone(final Context activity, Uri contactUri) {
        String customRingtone = null;
        Cursor c = activity.getContentResolver().query(contactUri, new String [] {ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    customRingtone = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if(customRingtone == null) {
            customRingtone = "";
        }
        return customRingtone;
    }

    /**
     * The photo starts as the default thumbnail, so that is what is returned when the query has no
     * row or PHOTO_ID is 0.
     */
    public static Bitmap getContactPhoto(final Context activity, Uri contactUri) {
        Bitmap photoBmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_thumbnail_contact);
        String id = null;
        int photoId = 0;
        ContentResolver cr = activity.getContentResolver();
        Cursor c = cr.query(contactUri, null, null, null, null);
        try {
            if(c.moveToFirst()) {
                id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                photoId = c.getInt(c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            }
        } finally {
            c.close();
        }

        if(photoId != 0) {
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));
            if(is != null) {
                try {
                    photoBmp = BitmapFactory.decodeStream(is);
                } finally {
                    closeStream(is);
                }
            } else {
                photoBmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_thumbnail_contact);
            }
        }
        return photoBmp;
    }

    /**
     * Catches and logs a close failure instead of throwing, so the callers' finally blocks do not
     * replace a decoded bitmap with an exception.
     */
    static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            Log.d("DEBUG", "Failed to close photo stream");
        }
    }

    /**
     * Updates CUSTOM_RINGTONE on every row that contactUri matches, with no extra selection; the
     * returned row count is ignored.
     */
    public static void setCustomRingtone(final Context activity, String ringtone, Uri contactUri) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, ringtone);
        activity.getContentResolver().update(contactUri, values, null, null);
    }
}
