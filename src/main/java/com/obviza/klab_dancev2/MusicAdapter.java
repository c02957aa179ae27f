/*
 * Loads the device's MP3 tracks that last at least one minute from MediaStore and serves them to a
 * list view. The constructor runs the query once. Each row is appended to six parallel lists, so
 * index i in every list describes the same track. Nothing else in the class changes the lists
 * afterwards. getView shows the title and artist for a row, and the getMusic* accessors give a
 * caller the id, title, artist, duration and content URI at a position.
 */
package com.obviza.klab_dancev2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MusicAdapter extends BaseAdapter {
    /**
     * Each of the six lists holds one entry per track, in ascending title order, and they are
     * filled in step. getCount takes its size from this list.
     */
    private ArrayList<String> mMusicIDList = null;
    private ArrayList<String> mAlbumartIDList = null;
    private ArrayList<String> mMusiceTitleList = null;
    private ArrayList<String> mSingerList = null;
    private ArrayList<Long> mDurationList = null;
    private ArrayList<Uri> mDataList = null;
    private Context mContext = null;

    /**
     * The lists must exist before getMusicInfo appends to them. The MediaStore query runs on the
     * calling thread.
     */
    MusicAdapter(Context context, int icon, String filepath) {
        mContext = context;

        mMusicIDList = new ArrayList<>();
        mAlbumartIDList = new ArrayList<>();
        mMusiceTitleList = new ArrayList<>();
        mSingerList = new ArrayList<>();
        mDurationList = new ArrayList<>();
        mDataList = new ArrayList<>();

        getMusicInfo();
    }

    public boolean deleteSelected(int position)
    {
        boolean result = true;
        return result;
    }

    public int getCount()
    {
        return mMusicIDList.size();
    }

    /**
     * Returns the position itself as a boxed Integer, not the track data. The getMusic* methods
     * give the fields.
     */
    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * The id is kept as the cursor's text and parsed back to an int on each call. A position
     * outside 0 to getCount()-1 throws IndexOutOfBoundsException from the list.
     */
    public int getMusicID(int position)
    {
        return Integer.parseInt(mMusicIDList.get(position));
    }

    public String getMusicTitle(int position)
    {
        return mMusiceTitleList.get(position);
    }

    public String getMusicArtist(int position)
    {
        return mSingerList.get(position);
    }

    public long getMusicDuration(int position)
    {
        return mDurationList.get(position);
    }

    /**
     * Gives the content URI built in getMusicInfo as a string. For example, id "42" yields
     * EXTERNAL_CONTENT_URI with "/42" appended.
     */
    public String getMusicData(int position)
    {
        return mDataList.get(position).toString();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A row is inflated only when the list passes no recycled view. A recycled row already
        // holds both TextViews and only gets new text.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        TextView titleView = (TextView)convertView.findViewById(R.id.title);
        // The typeface is created from the asset file on every call, once for each of the two
        // views.
        titleView.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"typo_dodamb.ttf"));
        titleView.setText(mMusiceTitleList.get(position));


        TextView singerView = (TextView)convertView.findViewById(R.id.singer);
        singerView.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"typo_dodamb.ttf"));
        singerView.setText(mSingerList.get(position));

        return convertView;
    }

    /**
     * Queries external audio with the selection below, sorted by title ascending, and appends one
     * entry per row to each list. If the query returns null or no rows, the lists stay empty and
     * getCount returns 0.
     */
    private void getMusicInfo()
    {
        int i_id;
        int i_album_id;
        int i_title;
        int i_artist;
        int i_duration;

        ContentResolver contentResolver = mContext.getContentResolver();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA
        };

        String folder = Environment.getExternalStorageDirectory().getPath();
        String extension = "mp3";
        // This MIME type is bound to the ? in the selection, so a row matches only when its
        // MIME_TYPE equals the type mapped from "mp3".
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // only mp3 tracks of at least one minute
        String selection = MediaStore.Audio.Media.DURATION + ">=60000 AND " + MediaStore.Audio.Media.MIME_TYPE + "=?" ;
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

        Cursor cursor = contentResolver.query(uri, proj, selection, new String[]{mimetype}, sortOrder);
        if (cursor != null)
        {
            if(cursor.moveToFirst())
            {
                // Column indices are looked up once, after moveToFirst confirms there is at least
                // one row, and are reused for every row.
                i_id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                i_album_id = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                i_title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                i_artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                i_duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

                do {
                    String id = cursor.getString(i_id);
                    String albumId = cursor.getString(i_album_id);
                    String title = cursor.getString(i_title);
                    String singer = cursor.getString(i_artist);
                    long duration = cursor.getLong(i_duration);


                    // The stored location is the collection URI with the row id appended, not a
                    // file path.
                    Uri data = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    mMusicIDList.add(id);
                    mAlbumartIDList.add(albumId);
                    mMusiceTitleList.add(title);
                    mSingerList.add(singer);
                    mDurationList.add(duration);
                    mDataList.add(data);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only when the query returned one, and only after the loop has
            // read every row.
            cursor.close();
        }
    }
}
