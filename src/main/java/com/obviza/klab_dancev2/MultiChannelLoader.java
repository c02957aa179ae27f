/*
 * Shows a live list of multiplayer channels read from the Firebase Realtime Database under
 * ZLING_MULTIPLAY/MULTICHANNEL, and lets the user create a channel or join one. Both paths hand
 * off to MultiChannelInsideLoader with request code 2000. The chosen channel and the user's role
 * travel through static fields of MainActivity rather than intent extras, so those fields must be
 * set before the hand-off. The value listener is attached in onStart and removed in onStop and
 * before each hand-off. When the inside activity returns with a result other than RESULT_OK, a
 * channel status of 3 or 4 finishes this activity with result 2000; any other status attaches the
 * list listener again.
 */
package com.obviza.klab_dancev2;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.ThreadLocalRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MultiChannelLoader extends ListActivity {
    private final String TAG = "KLAB_MultiLoader";
    private TextView titleList, titleList2, emptyList;
    private ListView mListView;
    private MultiChannelAdapter mMultiChannelAdapter;

    private Button mBtnCreate, mBtnCancel;

    private boolean isKorean;
    private String locale;
    /**
     * Parsed channels, leaving out status 98 and 99. Its indices match the adapter's rows because
     * both are filled in the same order, and the item click handler relies on that.
     */
    private List<MultiChannelList> multiChannelList = new ArrayList<>();

    /**
     * mDatabase points at ZLING_MULTIPLAY once a channel is created. mChannelReference is the
     * MULTICHANNEL node that the list listener is added to, so removal must use this same
     * reference.
     */
    public DatabaseReference mDatabase, mChannelReference;

    /**
     * Listener currently attached to mChannelReference, or null before the first registration. It
     * is not reset to null after removal.
     */
    private ValueEventListener mChannelListener;

    /**
     * Makes this user the master of a new channel keyed by a random 5-character name. It writes
     * channel_info with status 1 and the current time, then pushes the creator as the first
     * channel_user before leaving for the inside activity. Title fields join title and artist with
     * " - ", so title A and artist B give "A - B". Song, nick, icon and verse are read from
     * MainActivity statics that must already be filled.
     */
    private void createMultiChannel() {
        MainActivity.CHANNEL_MASTER = true;
        MainActivity.CHANNEL_NAME = createChannelName();

        mDatabase = FirebaseDatabase.getInstance().getReference().child("ZLING_MULTIPLAY");
        MainActivity.CHANNEL_STATUS = 1L;
        Log.d(TAG, "[createMultiChannel] channelNo: " + MainActivity.CHANNEL_NAME + ", uid: " + MainActivity.CHANNEL_UID + ", title: " + MainActivity.CHANNEL_TITLE + ", titleko: "
        + MainActivity.CHANNEL_TITLEKO + ", artist: " + MainActivity.CHANNEL_ARTISTKO +", id: " + MainActivity.CHANNEL_INDEXID );
        MultiChannel newChannel = new MultiChannel(MainActivity.CHANNEL_UID, MainActivity.CHANNEL_NICK, MainActivity.CHANNEL_TITLE + " - " + MainActivity.CHANNEL_ARTIST, MainActivity.CHANNEL_TITLEKO + " - " + MainActivity.CHANNEL_ARTISTKO, (long)MainActivity.CHANNEL_INDEXID, System.currentTimeMillis(), MainActivity.CHANNEL_STATUS, MainActivity.CHANNEL_VERSE);
        mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_info").setValue(newChannel);

        // The creator enters with an empty key, score 0, grade N, ready true and playing false.
        // push() stores the entry under a generated child key.
        MultiUser creater = new MultiUser("", MainActivity.CHANNEL_NICK, MainActivity.CHANNEL_ICON, 0L, "N", true, false);
        mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").push().setValue(creater);
        // The list listener is detached before leaving, so the list is not rebuilt while the
        // inside activity runs.
        removeMultiChannelListListener();
        Intent i = new Intent(this.getApplicationContext(), MultiChannelInsideLoader.class);
        startActivityForResult(i, 2000);
    }
    /**
     * Attaches a value listener to MULTICHANNEL that rebuilds multiChannelList and the adapter
     * from the whole snapshot on every change, and keeps it in mChannelListener so it can be
     * removed later.
     */
    private void getMultiChannelList() {
        // onStart and a result that is not a start signal both land here, so the listener of an
        // earlier call is removed before its reference is replaced.
        removeMultiChannelListListener();
        mChannelReference = FirebaseDatabase.getInstance().getReference().child("ZLING_MULTIPLAY").child("MULTICHANNEL");
        ValueEventListener multiChannelListListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Each callback delivers the full node, so the list is rebuilt from empty
                    // rather than patched.
                    multiChannelList.clear();
                    Log.d(TAG, "[getMultiChannelList] KEY: " + dataSnapshot.getKey() + ", channel count: " + dataSnapshot.getChildrenCount());
                    for(DataSnapshot items : dataSnapshot.getChildren()) {
                        try {
                            String key = items.getKey();
                            // A missing channel_info leaves channelinfo null, so the status check
                            // throws and the inner catch skips only that channel.
                            MultiChannel channelinfo = dataSnapshot.child(key).child("channel_info").getValue(MultiChannel.class);
                            if(channelinfo.getStatus() == 99L || channelinfo.getStatus() == 98L) {
                                continue;
                            }
                            MultiChannelList itemdata = new MultiChannelList();
                            itemdata.setKey(key);
                            itemdata.setChannel(channelinfo);

                            DataSnapshot sub = dataSnapshot.child(key).child("channel_user");
                            // The array is sized from the child count and filled in snapshot
                            // order. Its length is the user count shown in the row.
                            int subcount = (int)sub.getChildrenCount();
                            MultiUser[] multiuser = new MultiUser[subcount];
                            int i = 0;
                            for (DataSnapshot subitems : sub.getChildren()) {
                                multiuser[i] = subitems.getValue(MultiUser.class);
                                i++;
                            }
                            // With 8 users, i reaches 8 and CHANNEL_FULL becomes true. Every
                            // parsed channel overwrites the flag.
                            if(i >= 8) {
                                MainActivity.CHANNEL_FULL = true;
                                Log.d(TAG, "[getMultiChannelList] channel user full");
                            } else {
                                MainActivity.CHANNEL_FULL = false;
                            }
                            itemdata.setUser(multiuser);
                            multiChannelList.add(itemdata);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    Log.d(TAG, "[getMultiChannelList] ------------------------------------------");

                    // The adapter is emptied and refilled from multiChannelList, so row positions
                    // equal list indices.
                    mMultiChannelAdapter.clear();
                    mMultiChannelAdapter.notifyDataSetChanged();

                    for(int number = 0 ; number < multiChannelList.size() ; number++) {
                        long status = multiChannelList.get(number).getChannel().getStatus();
                        Log.d(TAG, "[getMultiChannelList] " + (number + 1) + " - channel key: " + multiChannelList.get(number).getKey()
                                + ", channel_info - contentId: " + multiChannelList.get(number).getChannel().getContentId()
                                + ", channel_info - contentTitle: " + multiChannelList.get(number).getChannel().getContentTitle()
                                + ", channel_info - contentTitleKO: " + multiChannelList.get(number).getChannel().getContentTitleKO()
                                + ", channel_info - creater: " + multiChannelList.get(number).getChannel().getCreater()
                                + ", channel_info - createrNickname: " + multiChannelList.get(number).getChannel().getCreaterNickname()
                                + ", channel_info - createdTime: " + multiChannelList.get(number).getChannel().getCreatedTime()
                                + ", channel_info - start: " + status);


                        // Row numbers are 1-based strings, so index 0 shows "1". The user count is
                        // the users array length as text, and isKorean picks the Korean or English
                        // title field.
                        if(isKorean) {
                            mMultiChannelAdapter.addChannel(multiChannelList.get(number).getKey(), multiChannelList.get(number).getChannel().getCreaterNickname(), multiChannelList.get(number).getChannel().getContentTitleKO() ,(number + 1) + "" , multiChannelList.get(number).getUser().length + "", status, multiChannelList.get(number).getChannel().getCreatedTime());
                        } else {
                            mMultiChannelAdapter.addChannel(multiChannelList.get(number).getKey(), multiChannelList.get(number).getChannel().getCreaterNickname(), multiChannelList.get(number).getChannel().getContentTitle() ,(number + 1) + "" , multiChannelList.get(number).getUser().length + "", status, multiChannelList.get(number).getChannel().getCreatedTime());
                        }
                        mMultiChannelAdapter.notifyDataSetChanged();

                        for (int number2 = 0 ; number2 < multiChannelList.get(number).getUser().length ; number2++) {
                            Log.d(TAG, "[getMultiChannelList] " + (number2 + 1) + " - channel key: " + multiChannelList.get(number).getKey()
                                    + ", userkey: " + multiChannelList.get(number).getUser()[number2].getUserkey()
                                    + ", usericon: " + multiChannelList.get(number).getUser()[number2].getUsericon()
                                    + ", usernick: " + multiChannelList.get(number).getUser()[number2].getUsernick()
                                    + ", userscore: " + multiChannelList.get(number).getUser()[number2].getUserscore()
                                    + ", userready: " + multiChannelList.get(number).getUser()[number2].isUserready());
                        }
                    }
                    Log.d(TAG, "[getMultiChannelList] ------------------------------------------");
                } catch (Exception e) {
                    // A failure while building is only logged. The listener stays attached and
                    // runs again on the next change.
                    Log.e(TAG, "[getMultiChannelList] Exception", e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Firebase calls this when the listener is cancelled, for example when the read is
                // denied. The user sees a short toast.
                Log.e(TAG, "[getMultiChannelList] onCancelled", databaseError.toException());
                Toast.makeText(MultiChannelLoader.this, "Failed to Load Channel Info.", Toast.LENGTH_SHORT).show();
            }
        };
        // The listener fires once with the current data, then on every change under MULTICHANNEL
        // until it is removed.
        mChannelReference.addValueEventListener(multiChannelListListener);
        mChannelListener = multiChannelListListener;

        Log.d(TAG, "[getMultiChannelList] mChannelListener registered");
    }

    /**
     * Runs from onResume, so immersive full-screen is applied again each time the activity returns
     * to the foreground. It also keeps the screen on.
     */
    private void hideSystemUI() { /* Set the IMMERSIVE flag */
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Draws a 5-character string from RandomString with ThreadLocalRandom. The result becomes the
     * channel's key under MULTICHANNEL.
     */
    private String createChannelName() {
        RandomString randomString = new RandomString(5, ThreadLocalRandom.current());
        return randomString.nextString();
    }

    /**
     * Does nothing before the first registration. Whenever mChannelListener is non-null,
     * mChannelReference is already set, because getMultiChannelList assigns the reference before
     * the listener.
     */
    private void removeMultiChannelListListener() {
        if(mChannelListener != null) {
            mChannelReference.removeEventListener(mChannelListener);
            Log.d(TAG, "[removeMultiChannelListListener] mChannelListener removed");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000 && resultCode != RESULT_OK) {
            try {
                if (MainActivity.CHANNEL_STATUS == 3 || MainActivity.CHANNEL_STATUS == 4) {
                    Intent intent = new Intent();
                    Log.d(TAG, "[onActivityResult] Start ID: " + MainActivity.CHANNEL_INDEXID + ", Channelname: " + MainActivity.CHANNEL_NAME + ", Master: " + MainActivity.CHANNEL_MASTER);
                    setResult(2000, intent);
                    finish();
                } else {
                    getMultiChannelList();
                }
            } catch (NullPointerException e) {
                Log.d(TAG, "[onActivityResult] no start signal");
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.list_multichannel_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // isKorean selects the Korean title fields for list rows and for the fixed title. It is
        // true only when the default locale's display language equals the Korean name compared
        // here.
        locale = Locale.getDefault().getDisplayLanguage();
        if(locale.equals("한국어")) {
            isKorean = true;
        } else {
            isKorean = false;
        }
        Log.d(TAG, "Current Locale: " + locale);
        titleList = findViewById(R.id.listtitle);
        titleList.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));
        titleList2 = findViewById(R.id.listtitle2);
        titleList2.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));
        emptyList = findViewById(R.id.empty_list_item);
        emptyList.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));
        mBtnCreate = findViewById(R.id.channelcreate);
        mBtnCreate.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));
        mBtnCancel = findViewById(R.id.channelcancel);
        mBtnCancel.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));

        mMultiChannelAdapter = new MultiChannelAdapter(getApplicationContext());
        mListView = findViewById(android.R.id.list);
        // With no rows, the empty_list_item view is shown in place of the list.
        mListView.setEmptyView(emptyList);
        mListView.setAdapter(mMultiChannelAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                long channelStatus = multiChannelList.get(position).getChannel().getStatus();
                // The flag is set again from the tapped channel, as the list leaves the last one's.
                MainActivity.CHANNEL_FULL = multiChannelList.get(position).getUser().length >= 8;
                if (MainActivity.CHANNEL_FULL) {
                    // 채널이 사용자로 가득찬 상태
                    Toast.makeText(MultiChannelLoader.this, multiChannelList.get(position).getChannel().getContentTitle() + " " + getString(R.string.multifull), Toast.LENGTH_SHORT).show();
                } else {
                    if (channelStatus == 3L || channelStatus == 4L) {
                        Toast.makeText(MultiChannelLoader.this, multiChannelList.get(position).getChannel().getContentTitle() + " " + getString(R.string.multiplaying), Toast.LENGTH_SHORT).show();
                    } else {
                        //채널 진입
                        long contentId = multiChannelList.get(position).getChannel().getContentId();
                        boolean exist = false;
                        boolean mp3 = false;
                        int n = 0;
                        // Linear search over the song id table. If ids repeat, the last match
                        // wins, and n stays 0 when nothing matches.
                        for (int index = 0; index < MainActivity.mIndexID.length; index++) {
                            if (MainActivity.mIndexID[index] == contentId) {
                                exist = true;
                                n = index;
                            }
                        }
                        // Either a manual path or an MP3 entry is enough, as long as the entry is
                        // neither empty nor the text "null".
                        if (!MainActivity.mIndexMP3ManualPath[n].equals("") && !MainActivity.mIndexMP3ManualPath[n].equals("null")) {
                            mp3 = true;
                        }
                        if (!MainActivity.mIndexMP3[n].equals("") && !MainActivity.mIndexMP3[n].equals("null")) {
                            mp3 = true;
                        }
                        if (!exist) {
                            // 해당 악보가 없음
                            Toast.makeText(MultiChannelLoader.this, multiChannelList.get(position).getChannel().getContentTitle() + " " + getString(R.string.multinocontents), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!mp3) {
                                // 해당 악보의 mp3가 없음
                                Toast.makeText(MultiChannelLoader.this, multiChannelList.get(position).getChannel().getContentTitle() + " " + getString(R.string.multinomp3), Toast.LENGTH_SHORT).show();
                            } else {

                                // Joining sets the fixed title, channel key, non-master role and
                                // song id in MainActivity before the hand-off, since the intent
                                // carries no extras.
                                if(isKorean) {
                                    MainActivity.CHANNEL_FIXED_TITLE = multiChannelList.get(position).getChannel().getContentTitleKO();
                                } else {
                                    MainActivity.CHANNEL_FIXED_TITLE = multiChannelList.get(position).getChannel().getContentTitle();
                                }
                                MainActivity.CHANNEL_NAME = multiChannelList.get(position).getKey();
                                MainActivity.CHANNEL_MASTER = false;
                                MainActivity.CHANNEL_INDEXID = multiChannelList.get(position).getChannel().getContentId().intValue();

                                removeMultiChannelListListener();
                                Intent i = new Intent(MultiChannelLoader.this.getApplicationContext(), MultiChannelInsideLoader.class);
                                startActivityForResult(i, 2000);
                            }
                        }
                    }
                }
            }
        });

        mBtnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMultiChannel();
            }
        });
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes without calling setResult, so the caller receives
                // RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the list updates only while the activity is visible.
        getMultiChannelList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        removeMultiChannelListListener();
    }

    // 오레오(API 26)에서는 화면 방향을 설정하지 않음
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Overriding the setter also covers the call in onCreate, so on API 26 the activity keeps
        // its default orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }
}
