/*
 * Holds one song's catalogue fields as plain strings, including those whose names suggest numbers
 * or flags, with no parsing or checking. Each constructor fills a different subset of fields and
 * leaves the rest null. Each getter or setter reads or replaces a single field, so a field the
 * chosen constructor skipped reads as null until its setter is called.
 */
package com.obviza.klab_dancev2;

public class MusicData {
    /**
     * Every field is a String, even DURATION, PRICE, COUNT and BOUGHT, so any numeric or yes/no
     * meaning is left to the callers.
     */
    private String ID;
    private String TITLE;
    private String TITLE_KO;
    private String ARTIST;
    private String ARTIST_KO;
    private String STAR;
    private String FILENAME;
    private String COUNT;
    private String SONG;
    private String PRICE;
    private String DURATION;
    private String DURATION_HALF;
    private String DURATION_HIGHLIGHT;
    private String FREE;
    private String KMD;
    private String KMD_PATH;
    private String MP3_MANUAL;
    private String MP3_MANUAL_PATH;
    private String MP3_MANUAL_SYNC;
    private String MP3_PATH;
    private String ALBUMIMAGE_PATH;
    private String ALBUMIMAGE_SERVER_PATH;
    private String ALBUMTITLE_KO_PATH;
    private String ALBUMTITLE_PATH;
    private String VIDEO_PATH;
    private String DOWNLOAD;
    private String BOUGHT;


    /**
     * Leaves all 27 fields null, for filling them one at a time through the setters.
     */
    public MusicData(){

    }

    /**
     * Sets 13 fields: ID, TITLE, TITLE_KO, ARTIST, ARTIST_KO, DURATION, DURATION_HALF,
     * DURATION_HIGHLIGHT, STAR, FREE, FILENAME, KMD and PRICE. The other 14 stay null. Every
     * parameter is a String, so the compiler cannot catch two swapped arguments, and callers must
     * keep this exact order.
     */
    public MusicData(String ID, String TITLE,String TITLE_KO, String ARTIST, String ARTIST_KO, String DURATION, String DURATION_HALF, String DURATION_HIGHLIGHT, String STAR, String FREE, String FILENAME, String KMD, String PRICE) {
        this.ID = ID;
        this.TITLE = TITLE;
        this.TITLE_KO = TITLE_KO;
        this.ARTIST = ARTIST;
        this.ARTIST_KO = ARTIST_KO;
        this.DURATION = DURATION;
        this.DURATION_HALF = DURATION_HALF;
        this.DURATION_HIGHLIGHT = DURATION_HIGHLIGHT;
        this.STAR = STAR;
        this.FREE = FREE;
        this.FILENAME = FILENAME;
        this.KMD = KMD;
        this.PRICE = PRICE;
    }

    /**
     * Sets all 27 fields. The parameter order differs from the field order: DURATION and its two
     * variants come before STAR, ALBUMTITLE_PATH precedes ALBUMTITLE_KO_PATH, and BOUGHT, PRICE,
     * COUNT and SONG come last. Callers must follow this signature, not the declarations.
     */
    public MusicData(String ID,String TITLE,String TITLE_KO,String ARTIST,String ARTIST_KO,String DURATION,String DURATION_HALF,String DURATION_HIGHLIGHT,String STAR,String FREE,String FILENAME,String KMD,String KMD_PATH,String MP3_MANUAL,String MP3_MANUAL_PATH,String MP3_MANUAL_SYNC,String MP3_PATH,String ALBUMIMAGE_PATH,String ALBUMIMAGE_SERVER_PATH,String ALBUMTITLE_PATH,String ALBUMTITLE_KO_PATH,String VIDEO_PATH,String DOWNLOAD,String BOUGHT,String PRICE,String COUNT,String SONG) {
        this.ID = ID;
        this.TITLE = TITLE;
        this.TITLE_KO = TITLE_KO;
        this.ARTIST = ARTIST;
        this.ARTIST_KO = ARTIST_KO;
        this.DURATION = DURATION;
        this.DURATION_HALF = DURATION_HALF;
        this.DURATION_HIGHLIGHT = DURATION_HIGHLIGHT;
        this.STAR = STAR;
        this.FREE = FREE;
        this.FILENAME = FILENAME;
        this.KMD = KMD;
        this.KMD_PATH = KMD_PATH;
        this.MP3_MANUAL = MP3_MANUAL;
        this.MP3_MANUAL_PATH = MP3_MANUAL_PATH;
        this.MP3_MANUAL_SYNC = MP3_MANUAL_SYNC;
        this.MP3_PATH = MP3_PATH;
        this.ALBUMIMAGE_PATH = ALBUMIMAGE_PATH;
        this.ALBUMIMAGE_SERVER_PATH = ALBUMIMAGE_SERVER_PATH;
        this.ALBUMTITLE_KO_PATH = ALBUMTITLE_KO_PATH;
        this.ALBUMTITLE_PATH = ALBUMTITLE_PATH;
        this.VIDEO_PATH = VIDEO_PATH;
        this.DOWNLOAD = DOWNLOAD;
        this.BOUGHT = BOUGHT;
        this.PRICE = PRICE;
        this.COUNT = COUNT;
        this.SONG = SONG;
    }

    /**
     * Sets 10 fields: ID, both titles, both artists, STAR, FILENAME, COUNT, SONG and PRICE. The
     * other 17 stay null, among them all three DURATION fields, FREE and KMD.
     */
    public MusicData(String ID, String TITLE, String TITLE_KO, String ARTIST, String ARTIST_KO, String STAR, String FILENAME, String COUNT, String SONG, String PRICE) {
        this.ID = ID;
        this.TITLE = TITLE;
        this.TITLE_KO = TITLE_KO;
        this.ARTIST = ARTIST;
        this.ARTIST_KO = ARTIST_KO;
        this.STAR = STAR;
        this.FILENAME = FILENAME;
        this.COUNT = COUNT;
        this.SONG = SONG;
        this.PRICE = PRICE;
    }

    /**
     * Getters return the stored reference unchanged. A field that neither the constructor used nor
     * any setter filled returns null.
     */
    public String getALBUMIMAGE_PATH() {
        return ALBUMIMAGE_PATH;
    }

    public String getALBUMIMAGE_SERVER_PATH() {
        return ALBUMIMAGE_SERVER_PATH;
    }

    public String getALBUMTITLE_KO_PATH() {
        return ALBUMTITLE_KO_PATH;
    }

    public String getALBUMTITLE_PATH() {
        return ALBUMTITLE_PATH;
    }

    public String getARTIST() {
        return ARTIST;
    }

    public String getARTIST_KO() {
        return ARTIST_KO;
    }

    public String getBOUGHT() {
        return BOUGHT;
    }

    public String getCOUNT() {
        return COUNT;
    }

    public String getDOWNLOAD() {
        return DOWNLOAD;
    }

    /**
     * DURATION is text here, so any arithmetic needs the caller to parse it, and parsing null or
     * non-numeric text throws.
     */
    public String getDURATION() {
        return DURATION;
    }

    public String getDURATION_HALF() {
        return DURATION_HALF;
    }

    public String getDURATION_HIGHLIGHT() {
        return DURATION_HIGHLIGHT;
    }

    public String getFILENAME() {
        return FILENAME;
    }

    public String getFREE() {
        return FREE;
    }

    /**
     * The class does not override equals, so two instances with the same ID still compare unequal.
     */
    public String getID() {
        return ID;
    }

    public String getKMD() {
        return KMD;
    }

    public String getKMD_PATH() {
        return KMD_PATH;
    }

    public String getMP3_MANUAL() {
        return MP3_MANUAL;
    }

    public String getMP3_MANUAL_PATH() {
        return MP3_MANUAL_PATH;
    }

    public String getMP3_MANUAL_SYNC() {
        return MP3_MANUAL_SYNC;
    }

    public String getMP3_PATH() {
        return MP3_PATH;
    }

    /**
     * PRICE is returned exactly as stored, with no number or currency handling.
     */
    public String getPRICE() {
        return PRICE;
    }

    public String getSONG() {
        return SONG;
    }

    public String getSTAR() {
        return STAR;
    }

    public String getTITLE() {
        return TITLE;
    }

    public String getTITLE_KO() {
        return TITLE_KO;
    }

    public String getVIDEO_PATH() {
        return VIDEO_PATH;
    }

    /**
     * Setters overwrite one field with no check. Passing null is accepted and makes the matching
     * getter return null.
     */
    public void setALBUMIMAGE_PATH(String ALBUMIMAGE_PATH) {
        this.ALBUMIMAGE_PATH = ALBUMIMAGE_PATH;
    }

    public void setALBUMIMAGE_SERVER_PATH(String ALBUMIMAGE_SERVER_PATH) {
        this.ALBUMIMAGE_SERVER_PATH = ALBUMIMAGE_SERVER_PATH;
    }

    public void setALBUMTITLE_KO_PATH(String ALBUMTITLE_KO_PATH) {
        this.ALBUMTITLE_KO_PATH = ALBUMTITLE_KO_PATH;
    }

    public void setALBUMTITLE_PATH(String ALBUMTITLE_PATH) {
        this.ALBUMTITLE_PATH = ALBUMTITLE_PATH;
    }

    public void setARTIST(String ARTIST) {
        this.ARTIST = ARTIST;
    }

    public void setARTIST_KO(String ARTIST_KO) {
        this.ARTIST_KO = ARTIST_KO;
    }

    public void setBOUGHT(String BOUGHT) {
        this.BOUGHT = BOUGHT;
    }

    public void setCOUNT(String COUNT) {
        this.COUNT = COUNT;
    }

    public void setDOWNLOAD(String DOWNLOAD) {
        this.DOWNLOAD = DOWNLOAD;
    }

    /**
     * DURATION_HALF and DURATION_HIGHLIGHT are stored separately and do not follow a change here.
     */
    public void setDURATION(String DURATION) {
        this.DURATION = DURATION;
    }

    public void setDURATION_HALF(String DURATION_HALF) {
        this.DURATION_HALF = DURATION_HALF;
    }

    public void setDURATION_HIGHLIGHT(String DURATION_HIGHLIGHT) {
        this.DURATION_HIGHLIGHT = DURATION_HIGHLIGHT;
    }

    public void setFILENAME(String FILENAME) {
        this.FILENAME = FILENAME;
    }

    public void setFREE(String FREE) {
        this.FREE = FREE;
    }

    /**
     * Replacing ID leaves every other field as it was.
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    public void setKMD(String KMD) {
        this.KMD = KMD;
    }

    public void setKMD_PATH(String KMD_PATH) {
        this.KMD_PATH = KMD_PATH;
    }

    public void setMP3_MANUAL(String MP3_MANUAL) {
        this.MP3_MANUAL = MP3_MANUAL;
    }

    public void setMP3_MANUAL_PATH(String MP3_MANUAL_PATH) {
        this.MP3_MANUAL_PATH = MP3_MANUAL_PATH;
    }

    public void setMP3_MANUAL_SYNC(String MP3_MANUAL_SYNC) {
        this.MP3_MANUAL_SYNC = MP3_MANUAL_SYNC;
    }

    public void setMP3_PATH(String MP3_PATH) {
        this.MP3_PATH = MP3_PATH;
    }

    public void setPRICE(String PRICE) {
        this.PRICE = PRICE;
    }

    public void setSONG(String SONG) {
        this.SONG = SONG;
    }

    public void setSTAR(String STAR) {
        this.STAR = STAR;
    }

    public void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    public void setTITLE_KO(String TITLE_KO) {
        this.TITLE_KO = TITLE_KO;
    }

    public void setVIDEO_PATH(String VIDEO_PATH) {
        this.VIDEO_PATH = VIDEO_PATH;
    }


}
