/*
 * Holds one channel, its users array and a key for Firebase Realtime Database. The empty
 * constructor and the setters let Firebase fill it from a snapshot, and fields that are not
 * declared here are ignored. The two-argument constructor does not set key, so key stays null
 * until setKey is called.
 */
package com.obviza.klab_dancev2;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class MultiChannelList {
    private MultiChannel channel;
    private MultiUser[] user;
    private String key;

    public MultiChannelList(){}

    public MultiChannelList(MultiChannel channel, MultiUser[] user){
        this.channel = channel;
        this.user = user;
    }
    public MultiChannel getChannel() {
        return channel;
    }
    public MultiUser[] getUser() {
        return user;
    }
    public String getKey() {
        return key;
    }
    public void setChannel(MultiChannel channel) {
        this.channel = channel;
    }

    public void setUser(MultiUser[] user) {
        this.user = user;
    }
    public void setKey(String key) {
        this.key = key;
    }

}
