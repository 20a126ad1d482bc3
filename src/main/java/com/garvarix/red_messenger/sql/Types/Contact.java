/*
 * Holds one contact's ID, alias and phone number, plus its latest message, that message's time and
 * an unread flag, all set through setters after construction with only an ID. Strings default to
 * empty and the flag to false. A Contact read from the Contacts table therefore has only its ID,
 * alias and last time filled.
 */
package com.garvarix.red_messenger.sql.Types;

public class Contact {
    String alias="";
    public boolean unreadMessage=false;
    public String lastMessage="";
    String lastTime="";
    String phoneNumber="";
    long ID=0;

    public Contact(long ID) {
        this.ID=ID;
    }

    public void setUnreadMessage (boolean value){
        unreadMessage=value;
    }
    public void setlastMessage(String message) {
        lastMessage=message;
    }
    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastTime(String timeString){
        lastTime=timeString;
    }
    public String getLastTime() {
        return lastTime;
    }
    public boolean hasUnreadMessage(){
        return unreadMessage;
    }
    public String getAlias() {
        return alias;
    }
    public void setID(long ID) {
        this.ID=ID;
    }
    public long getID() {
        return ID;
    }
    public void setAlias(String alias) {
        this.alias=alias;
    }
    public void setPhoneNumber(String p){phoneNumber=p;}
    public String getPhoneNumber(){ return phoneNumber;}
}
