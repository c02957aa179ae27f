/*
 * Feeds a list view with one row per channel. The data sits in seven parallel lists that
 * addChannel appends to and clear empties together, so one index always refers to one channel.
 * getView reuses or inflates a list_multichannel row, applies bundled fonts, and picks the row's
 * text and background colour from the channel's status and user count. The adapter does not call
 * notifyDataSetChanged itself, so the caller must refresh the list after adding or clearing.
 */
package com.obviza.klab_dancev2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MultiChannelAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Each list holds one entry per channel, and every list must change in step with the others.
     */
    private ArrayList<String> mChannelCreaterNick = new ArrayList<>();
    private ArrayList<String> mChannelTitle = new ArrayList<>();
    private ArrayList<String> mChannelID = new ArrayList<>();
    private ArrayList<String> mChannelNo = new ArrayList<String>();
    private ArrayList<String> mChannelCount = new ArrayList<String>();
    private ArrayList<Long>   mChannelStatus = new ArrayList<Long>();
    private ArrayList<Long>  mChannelCreateTime = new ArrayList<Long>();

    public MultiChannelAdapter(Context mContext)
    {
        this.mContext = mContext;
    }

    public void addChannel(String channelID, String channelCreaterNick, String channelTitle, String channelNo, String channelCount, long channelStatus, long channelCreateTime){
        mChannelTitle.add(channelTitle);
        // The ID is stored with a leading "#" and the count as text such as "3 / 8"; getView later
        // parses the number back out of that string.
        mChannelID.add("#" + channelID);
        mChannelNo.add(channelNo);
        mChannelCount.add(channelCount + " / 8");
        mChannelStatus.add(channelStatus);
        mChannelCreaterNick.add(channelCreaterNick);
        mChannelCreateTime.add(channelCreateTime);
    }

    public void clear(){
        mChannelTitle.clear();
        mChannelID.clear();
        mChannelNo.clear();
        mChannelCount.clear();
        mChannelStatus.clear();
        mChannelCreaterNick.clear();
        mChannelCreateTime.clear();
    }

    @Override
    public int getCount() {
        // The row count comes from the ID list, which relies on all the lists having the same
        // length.
        return mChannelID.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the displayed "#ID" string, not a channel object.
        return mChannelID.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so these IDs cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row keeps its earlier text and colours, so each branch below must overwrite
        // whatever it shows.
        if(v==null){
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_multichannel, null);
        }

        TextView channelTitle = (TextView)v.findViewById(R.id.channeltitle);
        Typeface mFont = Typeface.createFromAsset( mContext.getAssets(), "typo_dodamb.ttf" );
        channelTitle.setTypeface(mFont);

        TextView channelNo = (TextView)v.findViewById(R.id.channelno);
        mFont = Typeface.createFromAsset( mContext.getAssets(), "typo_dodamb.ttf" );
        channelNo.setTypeface(mFont);
        channelNo.setText(mChannelNo.get(position));

        TextView channelCount = (TextView)v.findViewById(R.id.channelcount);
        mFont = Typeface.createFromAsset( mContext.getAssets(), "typo_dodamb.ttf" );
        channelCount.setTypeface(mFont);
        channelCount.setText(mChannelCount.get(position));

        TextView channelName = (TextView)v.findViewById(R.id.channelname);
        mFont = Typeface.createFromAsset( mContext.getAssets(), "GongGothicMedium.ttf" );
        channelName.setTypeface(mFont);
        // This first sets the bare "#ID". The status branches below replace it with the ID,
        // creator and time, except the final fallback.
        channelName.setText(mChannelID.get(position));
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd HH:mm:ss");
        // The creation time is read as epoch milliseconds and shown as month.day
        // hours:minutes:seconds in the device's default time zone.
        String strTime = sdf.format(new Date((mChannelCreateTime.get(position))));

        // Status 1 shows as not started, and 3 or 4 as started. A row with eight or more users
        // shows the full style whatever its status. Any other status of a row that is not full
        // shows only the "#ID" name text, with no title or colour, also on a recycled row.
        boolean full = Integer.parseInt(mChannelCount.get(position).split(" ")[0]) >= 8;
        // Worked example: the stored count "5 / 8" splits at the space into "5", so full is false
        // and status 1 selects the not-started style. "8 / 8" gives 8 >= 8, so full is true. A
        // count that is not an integer makes parseInt throw NumberFormatException.
        if ( mChannelStatus.get(position)==1 && !full) {
            channelName.setText(mChannelID.get(position) + " by " + mChannelCreaterNick.get(position) + "  - " + strTime);
            channelTitle.setText(mChannelTitle.get(position) + "  (" + mContext.getString(R.string.multinotstarted) + ")");
            channelTitle.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
            channelName.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
            channelNo.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
            channelCount.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
        } else if ( ( mChannelStatus.get(position)==3 && !full) || ( mChannelStatus.get(position)==4 && !full)) {
            channelName.setText(mChannelID.get(position) +  " by " + mChannelCreaterNick.get(position) + "  - " + strTime);
            channelTitle.setText(mChannelTitle.get(position) + "  (" + mContext.getString(R.string.multistarted) + ")");
            channelTitle.setBackgroundColor(mContext.getResources().getColor(R.color.multirunning));
            channelName.setBackgroundColor(mContext.getResources().getColor(R.color.multirunning));
            channelNo.setBackgroundColor(mContext.getResources().getColor(R.color.multirunning));
            channelCount.setBackgroundColor(mContext.getResources().getColor(R.color.multirunning));
        } else if ( full ) {
            channelName.setText(mChannelID.get(position) + " by " + mChannelCreaterNick.get(position) + "  - " + strTime);
            channelTitle.setText(mChannelTitle.get(position) + "  (" + mContext.getString(R.string.multiroomfull) + ")");
            channelTitle.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
            channelName.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
            channelNo.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
            channelCount.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
        } else {
            // Clearing the title and the backgrounds removes what a recycled row may still show
            // from an earlier channel.
            channelTitle.setText("");
            channelTitle.setBackground(null);
            channelName.setBackground(null);
            channelNo.setBackground(null);
            channelCount.setBackground(null);
        }

        return v;
    }
}
