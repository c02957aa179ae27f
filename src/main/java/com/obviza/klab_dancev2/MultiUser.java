/*
 * Plain data holder for one member of a channel's channel_user list. The Firebase Realtime
 * Database reads and writes it through the no-argument constructor and the getter/setter pairs.
 * IgnoreExtraProperties makes stored fields without a matching property be skipped on read.
 */
package com.obviza.klab_dancev2;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class MultiUser {
    private String userkey;
    private String usernick;
    private Long usericon;
    private Long userscore;
    private String usergrade;
    private boolean userready;
    private boolean userplaying;

    /**
     * Firebase needs this empty constructor to create instances when it maps a snapshot.
     */
    public MultiUser() {
    }
    /**
     * Argument order is key, nick, icon, score, grade, ready, playing. MultiChannelLoader passes
     * an empty key, score 0 and grade N for a new channel's creator.
     */
    public MultiUser(String userkey, String usernick, Long usericon, Long userscore, String usergrade, boolean userready, boolean userplaying) {
        this.userkey = userkey;
        this.usernick = usernick;
        this.usericon = usericon;
        this.userscore = userscore;
        this.usergrade = usergrade;
        this.userready = userready;
        this.userplaying = userplaying;
    }

    public String getUsergrade() {
        return usergrade;
    }
    public Long getUsericon() {
        return usericon;
    }
    public String getUserkey() {
        return userkey;
    }
    public String getUsernick() {
        return usernick;
    }
    public Long getUserscore() {
        return userscore;
    }
    /**
     * Boolean properties use is-getters, which Firebase maps to the property names userplaying and
     * userready.
     */
    public boolean isUserplaying() { return userplaying; }
    public boolean isUserready() {
        return userready;
    }

    public void setUsergrade(String usergrade) {
        this.usergrade = usergrade;
    }
    public void setUsericon(Long usericon) {
        this.usericon = usericon;
    }
    public void setUserkey(String userkey) {
        this.userkey = userkey;
    }
    public void setUsernick(String usernick) {
        this.usernick = usernick;
    }
    public void setUserplaying(boolean userplaying) { this.userplaying = userplaying; }
    public void setUserready(boolean userready) {
        this.userready = userready;
    }
    public void setUserscore(Long userscore) {
        this.userscore = userscore;
    }
}
