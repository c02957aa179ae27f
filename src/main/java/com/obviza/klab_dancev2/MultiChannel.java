/*
 * Holds one channel entry that is mapped to and from the Firebase Realtime Database. The public
 * no-argument constructor and the getter and setter pairs let the database client build and fill
 * instances. The accessor names fix the names of the stored properties.
 */
package com.obviza.klab_dancev2;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Stored properties with no matching accessor are ignored while reading instead of being reported.
 */
@IgnoreExtraProperties
public class MultiChannel {

    private String creater;
    private String createrNickname;
    private String contentTitle;
    private String contentTitleKO;
    /**
     * This is a boxed Long, so a missing value stays null, unlike createdTime and status, which
     * default to 0.
     */
    private Long contentId;
    private long createdTime;
    private long status;
    private boolean content1stverseonly;

    public MultiChannel() {}

    /**
     * createdTime arrives as a Long and is unboxed into a long field, so passing null throws
     * NullPointerException.
     */
    public MultiChannel(String creater, String createrNickname, String contentTitle, String contentTitleKO, Long contentId, Long createdTime, long status, boolean content1stverseonly) {
        this.creater = creater;
        this.createrNickname = createrNickname;
        this.contentTitle = contentTitle;
        this.contentTitleKO = contentTitleKO;
        this.contentId = contentId;
        this.createdTime = createdTime;
        this.status = status;
        this.content1stverseonly = content1stverseonly;
    }

    public Long getContentId() {
        return contentId;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentTitleKO() {
        return contentTitleKO;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getCreater() {
        return creater;
    }

    public String getCreaterNickname() {
        return createrNickname;
    }

    public long getStatus() {
        return status;
    }

    /**
     * The is-prefix maps this boolean to the property name content1stverseonly.
     */
    public boolean isContent1stverseonly() {
        return content1stverseonly;
    }

    public void setContent1stverseonly(boolean content1stverseonly) {
        this.content1stverseonly = content1stverseonly;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setContentTitleKO(String contentTitleKO) {
        this.contentTitleKO = contentTitleKO;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setCreater(String creater) {
        this.creater = creater;
    }

    public void setCreaterNickname(String createrNickname) {
        this.createrNickname = createrNickname;
    }

    public void setStatus(long status) {
        this.status = status;
    }
}
