/*
 * Owns the app's SQLite file: onCreate builds the song table from COLUMNS and seeds the band table
 * with two default rows. values() maps a MusicData onto COLUMNS by index and leaves out null
 * fields, which is how update() touches only the columns the caller filled in. Flags and paths are
 * stored as text, using "true", "false" and the literal "null" that MainActivity checks for.
 */
package com.obviza.klab_dancev2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Local song catalogue (KDANCE_TABLE, one row per song with the MusicData columns, all text but
 * the id) and the registered bands (KBAND_TABLE, rows "1" and "2").
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "KLAB_DBHelper";
    private static final String TABLE = "KDANCE_TABLE";
    private static final String BAND_TABLE = "KBAND_TABLE";
    /**
     * Order matters: values() pairs this array with its getter array by index, so a column added
     * here needs its getter at the same position there.
     */
    private static final String[] COLUMNS = {"_ID", "TITLE", "TITLE_KO", "ARTIST", "ARTIST_KO", "DURATION",
            "DURATION_HALF", "DURATION_HIGHLIGHT", "STAR", "FREE", "FILENAME", "KMD", "KMD_PATH", "MP3_MANUAL",
            "MP3_MANUAL_PATH", "MP3_MANUAL_SYNC", "MP3_PATH", "ALBUMIMAGE_PATH", "ALBUMIMAGE_SERVER_PATH",
            "ALBUMTITLE_PATH", "ALBUMTITLE_KO_PATH", "VIDEO_PATH", "DOWNLOAD", "BOUGHT", "PRICE", "COUNT", "SONG"};

    public DBHelper(Context context) {
        super(context, "KDance.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
        // The band table uses row ids 1 and 2 for the two player slots.
        db.execSQL("CREATE TABLE " + BAND_TABLE + " (_ID INTEGER PRIMARY KEY, _BANDNAME TEXT, _BANDADD TEXT);");
        for (String id : new String[]{"1", "2"}) {
            // Seeded with the same defaults that BaseActivity returns for unset band preferences.
            db.execSQL("INSERT INTO " + BAND_TABLE + " VALUES (?, ?, ?);", new Object[]{id, "K-BAND-FF FF", "FF:FF:FF:FF:FF:FF"});
        }
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_ID INTEGER PRIMARY KEY");
        // Starts at index 1 because _ID is already declared as the integer primary key; every
        // other column is TEXT.
        for (int i = 1; i < COLUMNS.length; i++) {
            sql.append(", ").append(COLUMNS[i]).append(" TEXT");
        }
        db.execSQL(sql.append(");").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues values(MusicData m) {
        String[] v = {m.getID(), m.getTITLE(), m.getTITLE_KO(), m.getARTIST(), m.getARTIST_KO(), m.getDURATION(),
                m.getDURATION_HALF(), m.getDURATION_HIGHLIGHT(), m.getSTAR(), m.getFREE(), m.getFILENAME(), m.getKMD(),
                m.getKMD_PATH(), m.getMP3_MANUAL(), m.getMP3_MANUAL_PATH(), m.getMP3_MANUAL_SYNC(), m.getMP3_PATH(),
                m.getALBUMIMAGE_PATH(), m.getALBUMIMAGE_SERVER_PATH(), m.getALBUMTITLE_PATH(), m.getALBUMTITLE_KO_PATH(),
                m.getVIDEO_PATH(), m.getDOWNLOAD(), m.getBOUGHT(), m.getPRICE(), m.getCOUNT(), m.getSONG()};
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            // A null field is left out of the values, so an insert leaves that column NULL and an
            // update keeps its current value.
            if (v[i] != null) {
                values.put(COLUMNS[i], v[i]);
            }
        }
        return values;
    }

    public void add(MusicData data) {
        // Ids arrive as text but go into an INTEGER PRIMARY KEY column, which SQLite converts by
        // type affinity. Inserting an id that is already present fails, and the existing row is
        // left as it was.
        getWritableDatabase().insert(TABLE, null, values(data));
    }

    public void delete(String id) {
        getWritableDatabase().delete(TABLE, "_ID = ?", new String[]{id});
    }

    /**
     * Writes the catalogue columns of a song and keeps its paths, DOWNLOAD and BOUGHT. A song not
     * yet in the table is added, with the defaults of a new catalogue row.
     */
    public void update(MusicData data) {
        ContentValues values = values(data);
        // update returns the number of rows changed; 0 means no row has this id, so the song is
        // inserted with defaults.
        if (getWritableDatabase().update(TABLE, values, "_ID = ?", new String[]{data.getID()}) == 0) {
            for (String column : new String[]{"DURATION", "DURATION_HALF", "DURATION_HIGHLIGHT", "FREE", "KMD", "KMD_PATH",
                    "MP3_MANUAL_PATH", "MP3_PATH", "ALBUMIMAGE_PATH", "ALBUMIMAGE_SERVER_PATH", "ALBUMTITLE_PATH",
                    "ALBUMTITLE_KO_PATH", "VIDEO_PATH", "COUNT", "SONG"}) {
                if (!values.containsKey(column)) {
                    // Uses the text "null" rather than SQL NULL, so MainActivity's "null" path
                    // checks treat the column as unset.
                    values.put(column, "null");
                }
            }
            // These four are forced for a new row, whatever the MusicData held. With DOWNLOAD set
            // to "false", loadSongs skips the song until the flag is set to "true".
            values.put("MP3_MANUAL", "false");
            values.put("MP3_MANUAL_SYNC", "0");
            values.put("DOWNLOAD", "false");
            values.put("BOUGHT", "false");
            getWritableDatabase().insert(TABLE, null, values);
        }
    }

    public void updatePackage(MusicData data) {
        update(data);
    }

    public void update(String column, String id, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, "_ID = ?", new String[]{id});
    }

    public void update(String column, String id, boolean value) {
        // Booleans are stored as "true" or "false", matching the DOWNLOAD = "true" query in
        // MainActivity.
        update(column, id, String.valueOf(value));
    }

    public void updateBand(String column, String id, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Changes nothing if the id is not a row that exists, that is "1" or "2".
        getWritableDatabase().update(BAND_TABLE, values, "_ID = ?", new String[]{id});
    }

    /** The column's value for the song, or null when there is no such song. */
    public String getData(String id, String column) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{column}, "_ID = ?", new String[]{id}, null, null, null)) {
            // Also null when the row exists but the column holds SQL NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void showAll() {
        try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_ID")) {
            while (c.moveToNext()) {
                Log.d(TAG, "[showAll] " + row(c));
            }
        }
    }

    public void showData(String id) {
        try (Cursor c = getReadableDatabase().query(TABLE, null, "_ID = ?", new String[]{id}, null, null, null)) {
            while (c.moveToNext()) {
                Log.d(TAG, "[showData] " + row(c));
            }
        }
    }

    private static String row(Cursor c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Writes one "COLUMN=value " pair per column; SQL NULL prints as "null".
            sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
        }
        return sb.toString();
    }

    /** Empties the song catalogue: the table is dropped and made again. */
    public void dropTable(Context context, SQLiteDatabase db) {
        // Only KDANCE_TABLE is recreated; KBAND_TABLE and its rows stay.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        createTable(db);
    }
}
