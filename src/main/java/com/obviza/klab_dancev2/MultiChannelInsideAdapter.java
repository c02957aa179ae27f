/*
 * Shows the users of a channel as list rows, keeping each user's icon number, nick, uid and ready
 * flag in four lists that share one index per row. addUser, delUser and clear change all four
 * lists together, so they stay the same length, and getView reads all of them at the row position.
 * getView chooses the row's icon, its nick text and the style of its button from whether this
 * device is the channel master and whether the user is ready. A button click is passed to
 * ListBtnClickListener with the uid stored on the button and that uid's current index.
 */
package com.obviza.klab_dancev2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// 채널 안에 있을 때 사용하는 리스트뷰 어댑터

public class MultiChannelInsideAdapter extends BaseAdapter implements View.OnClickListener{
    private Context mContext;
    private ListBtnClickListener listBtnClickListener;
    private Boolean mMaster;
    private String mMasterNick;

    /**
     * These four lists are parallel: index i in each describes the same user. getCount uses the
     * size of mUserNick, so all four must change together.
     */
    private ArrayList<Long> mUserIcon = new ArrayList<Long>() ;
    private ArrayList<String> mUserNick = new ArrayList<String>() ;
    private ArrayList<String> mUserUid = new ArrayList<String>() ;
    private ArrayList<Boolean> mUserReady = new ArrayList<Boolean>();


    public MultiChannelInsideAdapter(Context mContext, ListBtnClickListener listBtnClickListener, Boolean master, String masterNick) {
        this.mContext = mContext ;
        this.listBtnClickListener = listBtnClickListener;
        this.mMaster = master;
        this.mMasterNick = masterNick;
    }
    /**
     * Appends one user to the end of every list, so the new user becomes the last row.
     */
    public void addUser(Long icon, String nick, String uid, Boolean ready) {
        mUserIcon.add(icon);
        mUserNick.add(nick) ;
        mUserUid.add(uid);
        mUserReady.add(ready);
    }
    @Override
    public int getCount() {
        return mUserNick.size() ;
    } //어댑터가 관리하는 아이템 개수 설정
    @Override
    public Object getItem(int position) {
        return mUserNick.get(position) ;
    } // 지정한 위치(position)에 있는 데이터 리턴
    @Override
    public long getItemId(int position) {
        return 0L ;
    } // 아이템(row)의 id값은 사용하지 않으므로 0 리턴

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is only inflated when none is passed in. Every branch below sets the
        // button's enabled state, its background and its text, so a reused row keeps nothing from
        // the user it showed before.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_multichannel_inside, null);
        }

        try{
            ImageView icon = (ImageView)convertView.findViewById(R.id.userimage);
            // The icon number picks a drawable by name. Numbers below 10 get a leading zero, so 7
            // looks up "usericon_07" and 12 looks up "usericon_12".
            int id = mUserIcon.get(position).intValue();
            if(id<10){
                int nameResource = mContext.getResources().getIdentifier("usericon_0"+id, "drawable", mContext.getPackageName());
                icon.setImageDrawable(mContext.getDrawable(nameResource));
            }
            else{
                int nameResource = mContext.getResources().getIdentifier("usericon_"+id, "drawable", mContext.getPackageName());
                icon.setImageDrawable(mContext.getDrawable(nameResource));
            }
            TextView channeltitle = (TextView)convertView.findViewById(R.id.channeltitle);
            Typeface typedo = Typeface.createFromAsset(mContext.getAssets(), "GongGothicMedium.ttf");
            channeltitle.setTypeface(typedo);
            // A row whose nick equals MainActivity.CHANNEL_NICK gets the multime string added
            // after a space.
            if(mUserNick.get(position).equals(MainActivity.CHANNEL_NICK)) {
                channeltitle.setText(mUserNick.get(position) + " " + mContext.getString(R.string.multime));
            }
            else{
                channeltitle.setText(mUserNick.get(position));
            }

            Button cancel = (Button)convertView.findViewById(R.id.channelcancel);
            // The button's tag holds the row's uid, and onClick reads it back from there. Because
            // of this, the click never relies on a position captured when the row was bound.
            cancel.setTag(mUserUid.get(position));
            Typeface typedo2 = Typeface.createFromAsset(mContext.getAssets(), "typo_dodamb.ttf");
            cancel.setTypeface(typedo2);
            cancel.setOnClickListener(this);
            // A non-master device sees a disabled, blank button on every row. On a master device,
            // only the master's own row (matched by nick against mMasterNick) is disabled.
            if(!mMaster) {
                cancel.setEnabled(false);
                cancel.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
                cancel.setText("");
            }
            else if(mMaster) {
                if(!mMasterNick.equals(mUserNick.get(position))) { // 주인장이 아니며 본인이 아닌 사람의 경우 삭제 버튼 활성화
                    cancel.setEnabled(true);
                }
                else{ // 주인장이며 본인인 경우 삭제 버튼 비활성화
                    cancel.setEnabled(false);
                    cancel.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
                    cancel.setText("");
                }
            }
            // A ready user's icon, title and button are styled with the ready colour. Only a
            // master device shows the ban text on other users' rows. A non-master device and the
            // master's own row show the ready-done text instead.
            if(mUserReady.get(position)){
                icon.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
                channeltitle.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
                if(!mMaster) { // 주인장이 아닌 경우
                    cancel.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
                    cancel.setText(mContext.getString(R.string.multiuserreadydone));
                }else if(mMaster){ // 주인장인 경우
                    if(!mMasterNick.equals(mUserNick.get(position))){ // 본인이 아닌 사람인 경우
                        cancel.setBackgroundColor(mContext.getResources().getColor(R.color.color_db4c43));
                        cancel.setText(mContext.getString(R.string.multiuserban));
                    }
                    else {
                        // 본인인 경우
                        cancel.setBackgroundColor(mContext.getResources().getColor(R.color.multiready));
                        cancel.setText(mContext.getString(R.string.multiuserreadydone));
                    }
                }
            }
            else{
                // A user who is not ready is styled with the multioneline colour. On a master
                // device every row, the master's own row included, gets the ban colour and text.
                // The own row still stays disabled from the step above.
                icon.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
                channeltitle.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
                if(!mMaster) {
                    cancel.setBackgroundColor(mContext.getResources().getColor(R.color.multioneline));
                    cancel.setText("");
                }
                else {
                    cancel.setBackgroundColor(mContext.getResources().getColor(R.color.color_db4c43));
                    cancel.setText(mContext.getString(R.string.multiuserban));
                }
            }
        }catch (Exception e){

        }

        return convertView;
    }
    /**
     * ArrayList.set returns the element it replaced, so the result is the user's previous ready
     * flag. A caller must refresh the list for the change to show.
     */
    public boolean setUserReady(int pos, boolean bool){
        return mUserReady.set(pos, bool);
    }
    /**
     * Removes the same index from all four lists, and every later row moves up by one.
     */
    public void delUser(int pos) {
        mUserIcon.remove(pos);
        mUserNick.remove(pos);
        mUserUid.remove(pos);
        mUserReady.remove(pos);
    }
    public String getUserNick(int pos){
        return mUserNick.get(pos);
    }
    public String getUserUid(int pos){
        return mUserUid.get(pos);
    }
    public void clear(){
        mUserIcon.clear();
        mUserNick.clear();
        mUserUid.clear();
        mUserReady.clear();
    }
    public interface ListBtnClickListener {
        void onListBtnClick(String key, int id, int pos);
    }
    /**
     * Only the channelcancel button is handled. The position passed is the row of the uid in the
     * button's tag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.channelcancel: // 강제퇴장
                if (listBtnClickListener != null) {
                    // The position is worked out at click time with indexOf on the uid, so it
                    // reflects any deletions made since the row was bound. It is -1 if the uid is
                    // no longer in the list, and the first match if a uid appears twice.
                    listBtnClickListener.onListBtnClick((String) v.getTag(), v.getId(), mUserUid.indexOf(v.getTag()));
                }
                break;
        }
    }
}
