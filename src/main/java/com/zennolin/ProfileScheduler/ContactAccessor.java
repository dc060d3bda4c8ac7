/*
 * Static helpers that read one contact from the contacts provider by its URI and write a custom
 * ringtone back to it. They return the display name, the custom ringtone and the photo, either
 * together in a ContactInfo or one at a time. Each query cursor is closed in a finally block, and
 * each photo stream is closed through ContactHelper.closeStream after decoding. A contact without
 * a photo gets the ic_thumbnail_contact drawable instead.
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

import java.io.InputStream;

public class ContactAccessor {
	
	/**
	 * Returns null when the URI matches no row; otherwise the result holds the name, a decoded or
	 * default photo, and a ringtone that is "" rather than null.
	 */
	public static ContactInfo getContactInfo(Context context, Uri contactUri)
	{	
		ContactInfo mContactInfo = new ContactInfo();
		
		String _id = null;
		int photo_id = 0;
		String displayName = "";
		String customRingtone = null;
		
		ContentResolver cr = context.getContentResolver();
		// A null projection fetches every column, because _ID, DISPLAY_NAME, CUSTOM_RINGTONE and
		// PHOTO_ID are all read by name below.
		Cursor c = cr.query(contactUri, null, null, null, null);

		try {
			if ( c.moveToFirst()) {
				_id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

				displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				customRingtone = c.getString(c.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
				
				photo_id = c.getInt(c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			}
		}finally {
			c.close();
		}
		
		// A non-null _id is the only sign that a row was found.
		if ( _id != null ) {
			mContactInfo.setName(displayName);

			// A PHOTO_ID of 0 means the contact has no photo, so the default thumbnail is used.
			if ( photo_id != 0 ) {
				// The photo stream is opened through Contacts.CONTENT_URI plus the row id, not
				// through the caller's URI.
				Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(_id));
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,person);
				if ( input != null ) {
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(input);
					} finally {
						ContactHelper.closeStream(input);
					}
					mContactInfo.setPhoto(bitmap);
				} else {
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_thumbnail_contact);
					mContactInfo.setPhoto(bitmap);
				}
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_thumbnail_contact);
				mContactInfo.setPhoto(bitmap);
			}

			if ( customRingtone != null ) {
				mContactInfo.setRingtone(customRingtone);
			} else {
				mContactInfo.setRingtone("");
			}

		} else {
			mContactInfo = null;
		}
		
		return mContactInfo;
	}
	
	
	/**
	 * Only DISPLAY_NAME is projected, so column 0 is that name; with no row the result is "".
	 */
	public static String getContactDisplayName(Context context, Uri contactUri)
	{
		String displayName = "";
		
		Cursor cursor = context.getContentResolver().query(contactUri, 
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, 
				null,null,null);
		try {
			if ( cursor.moveToFirst() )
				displayName = cursor.getString(0);

		} finally {
			cursor.close();
		}
        
        return displayName;
	}
	
	
	/**
	 * Gives "" both when no row matches and when no ringtone is set, so callers never receive
	 * null.
	 */
	public static String getCustomRingtone(Context context, Uri contactUri)
	{
		String customRingtone = null;
		
		Cursor cursor = context.getContentResolver().query(contactUri,   
				new String[] {ContactsContract.Contacts.CUSTOM_RINGTONE},
				null,null,null);
		try {
			if ( cursor.moveToFirst() )
				customRingtone = cursor.getString(0);

		} finally {
			cursor.close();
		}
		
		if ( customRingtone == null ) {
			customRingtone = "";
		}
        
        return customRingtone;
	}
	
	
	/**
	 * Starts from the default thumbnail, which is replaced only when the contact has a photo id
	 * and its stream opens.
	 */
	public static Bitmap getContactPhoto(Context context, Uri contactUri)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_thumbnail_contact);

		String _id = null;
		int photo_id = 0;
		
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(contactUri, null, null, null, null);
		
		try {
			if ( cursor.moveToFirst() ) {
				_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				photo_id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			}
		}finally {
			cursor.close();
		}
		
		if ( photo_id != 0 ) {
			Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(_id));
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,person);
			if ( input != null ) {
				try {
					bitmap = BitmapFactory.decodeStream(input);
				} finally {
					ContactHelper.closeStream(input);
				}
			} else 
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_thumbnail_contact);
		}
		
		return bitmap;
	}
	

	
	/**
	 * Updates every row the URI addresses, with no extra selection.
	 */
	public static void setCustomRingtone(Context context, String customRingtone, Uri contactUri) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, customRingtone);
		context.getContentResolver().update(contactUri, values, null, null);			          
	}
}
