/*
 * Holds the name, custom ringtone and photo bitmap that ContactHelper.getContactInfo fills for one
 * contact; the ringtone has a setter but no getter.
 */
package com.zennolin.ProfileScheduler;

import android.graphics.Bitmap;

public class ContactInfo {
    private String name;
    private String ringtone;
    private Bitmap photo;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public Bitmap getPhoto() {
        return photo;
    }
}
