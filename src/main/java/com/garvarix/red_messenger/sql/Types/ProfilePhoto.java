/*
 * Holds a profile photo's bytes and the contact ID they belong to, given directly or taken from a
 * Contact; the timestamp stays null until setTimeStamp is called.
 */
package com.garvarix.red_messenger.sql.Types;

import com.garvarix.red_messenger.annotations.Doku;

import java.sql.Date;

/**
 * Contenaire pour les données de la table Profilephotos.
 */
@Doku.Author
public class ProfilePhoto {
    private Date timestamp;
    private long targetID;
    private byte[] profilePhoto;

    /**
     * Keeps only target's ID, so a null Contact throws NullPointerException.
     */
    public ProfilePhoto(Contact target, byte[] photo){
        this.targetID=target.getID();
        profilePhoto=photo;
    }

    public ProfilePhoto(long targetID, byte[] photo){
        this.targetID=targetID;
        profilePhoto=photo;
    }

    public void setTimeStamp(Date stamp){
        this.timestamp=stamp;
    }

    public Date getTimeStamp() {
        return timestamp;
    }

    public byte[] getProfilePhoto() {
        return profilePhoto;
    }
    public long getTargetId(){
        return targetID;
    }
}
