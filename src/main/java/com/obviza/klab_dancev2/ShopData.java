/*
 * Holds one shop entry: an id, display strings, a star count, ownership flags and a filename, each
 * with a plain getter and setter and no validation. In ShopListAdapter only getId is read from it,
 * and every other value shown in a row is looked up in the database by that id.
 */
package com.obviza.klab_dancev2;

public class ShopData {
    private int id;
    private String image;
    private String title;
    private String artist;
    private String duration;
    private String video;
    private boolean free;
    private boolean downloaded;
    private boolean bought;
    private int star;

    private String filename;


    public ShopData() {
    }

    /**
     * Leaves free, downloaded and bought false and filename null until their setters run.
     */
    public ShopData(int id, String image, String title, String artist, String duration, int star, String video) {
        this.id = id;
        this.image = image;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.star = star;
        this.video = video;
    }

    public String getArtist() {
        return artist;
    }

    public boolean getBought() {
        return bought;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public String getDuration() {
        return duration;
    }

    public String getFilename() {
        return filename;
    }

    public boolean getFree() {
        return free;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getStar() {
        return star;
    }

    public String getTitle() {
        return title;
    }

    public String getVideo() {
        return video;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Takes a boxed Boolean that is unboxed into the primitive field, so passing null throws
     * NullPointerException; setDownloaded and setFree behave the same way.
     */
    public void setBought(Boolean bought) {
        this.bought = bought;
    }


    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFree(Boolean free) {
        this.free = free;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
