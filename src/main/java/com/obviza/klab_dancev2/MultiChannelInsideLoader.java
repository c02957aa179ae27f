/*
 * Shows the waiting room of one multiplayer channel and keeps it in step with the Firebase
 * Realtime Database subtree ZLING_MULTIPLAY/MULTICHANNEL/<channel name>. onCreate builds the
 * screen and registers a child listener on channel_user that copies user entries into
 * multiUserList and the adapter. enterMultiChannel then reads the channel once and adds this user,
 * and monitorGameStart watches channel_info for status changes. Guests toggle their own userready
 * flag, and the master's button is enabled only when at least two users are listed and every
 * listed user is ready. Pressing it writes status 3, which the status listener turns into
 * closeAndStartGame. Leaving deletes either the whole channel (master) or only the user's own
 * entry (guest), while channel name, nick, key, master flag and status are shared through
 * MainActivity's static CHANNEL_* fields.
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the adapter's row-button callback, so each row's buttons report back through
 * onListBtnClick with the user key, button id and row position.
 */
public class MultiChannelInsideLoader extends ListActivity implements MultiChannelInsideAdapter.ListBtnClickListener {
    private final String TAG = "KLAB_MultiInLoader";
    /**
     * Static, so the value outlives this activity instance and is carried into the next one until
     * onChildChanged or onChildRemoved recomputes it; it gates the master's start click.
     */
    private static boolean mGameReadyDone;
    private String locale;
    /**
     * Chooses whether enterMultiChannel reads contentTitleKO or contentTitle for the channel
     * title.
     */
    private boolean isKorean;
    public FirebaseAuth mAuth;
    public FirebaseUser user;
    public DatabaseReference mDatabase;

    /**
     * The listener objects are kept next to the references they were added to, so
     * closeMultiChannel, exitMultiChannel, closeAndStartGame and onDestroy can detach exactly
     * these listeners.
     */
    public ChildEventListener mInsideChannelListener;
    public DatabaseReference mInsideChannelReference;
    public ValueEventListener mStartGameListener;
    public DatabaseReference mStartGameReference;


    private TextView singleChannelID, singleChannelTitle;
    private Button mBtnUserControl, mBtnCancel;
    /**
     * The same object as this, passed to the adapter as its row-button listener.
     */
    private MultiChannelInsideAdapter.ListBtnClickListener thislistener = this;
    private ListView mListView;
    private MultiChannelInsideAdapter mMultiChannelInsideAdapter;


    /**
     * Local copy of the channel_user entries; index i here must stay the same row as index i in
     * the adapter, because setUserReady(i) and delUser(i) are called with list indexes.
     */
    public List<MultiUser> multiUserList = new ArrayList<>();

    /**
     * Row position of the last row button pressed; it is only stored and logged.
     */
    int mBtnIdSelected = -1;
    /**
     * This guest's ready state, written to its userready field on every toggle.
     */
    private boolean mUserReady = false;
    /**
     * Set by exitMultiChannel so that onStop does not write userready back into an entry that has
     * just been removed.
     */
    private boolean mClosedNotGoingBack = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the overridden setRequestedOrientation below, so the landscape lock is
        // skipped on API 26.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.list_multichannel_inside_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // set locale
        locale = Locale.getDefault().getDisplayLanguage();
        // isKorean is true only when the device's display language name equals the Korean-language
        // name; every other language uses the default title field.
        if ( locale.equals("한국어") ) {
            isKorean = true;
        } else {
            isKorean = false;
        }
        Log.d(TAG, "Current Locale: " + locale);


        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        singleChannelID = (TextView)findViewById(R.id.singlechannel_id);
        singleChannelID.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));

        singleChannelTitle = (TextView)findViewById(R.id.singlechannel_title);
        singleChannelTitle.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));


        // The header starts with just the channel name; the listeners later append the "(n / 8
        // ...)" user count.
        singleChannelID.setText(getString(R.string.multilistname) + " #" + MainActivity.CHANNEL_NAME);
        singleChannelTitle.setText(MainActivity.CHANNEL_FIXED_TITLE);

        mBtnUserControl = (Button)findViewById(R.id.singlechannel_userbtn);
        mBtnUserControl.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));

        // For the master this button is the start button, disabled and drawn dark until the
        // listeners find everyone ready; for a guest it is the ready toggle.
        if ( MainActivity.CHANNEL_MASTER ) {
            mBtnUserControl.setText(getString(R.string.multiuserbtntitle1));
            mBtnUserControl.setEnabled(false);
            mBtnUserControl.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_bg_dark));
        } else {
            mBtnUserControl.setText(getString(R.string.multiuserbtntitle2));
        }


        mBtnCancel = (Button)findViewById(R.id.singlechannel_quit);
        mBtnCancel.setTypeface(Typeface.createFromAsset(getAssets(), "typo_dodamb.ttf"));

        // The adapter gets the master flag and this user's nick along with this activity as its
        // button listener.
        mMultiChannelInsideAdapter = new MultiChannelInsideAdapter( getApplicationContext(),
                                                    thislistener, MainActivity.CHANNEL_MASTER, MainActivity.CHANNEL_NICK);

        mListView = (ListView)findViewById(android.R.id.list);
        mListView.setAdapter(mMultiChannelInsideAdapter);

        // Touching a row does nothing; the actions come only from the row buttons through
        // onListBtnClick.
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 리스트 아이템을 터치 했을 때 이벤트 발생
            }
        });

        mBtnUserControl.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( MainActivity.CHANNEL_MASTER ) {
                    // A master click before the ready check has passed is ignored, even though the
                    // button should already be disabled then.
                    if ( !mGameReadyDone ) return;

                    // The game is not started here: writing status 3 to channel_info reaches the
                    // monitorGameStart listener, and that listener calls closeAndStartGame.
                    MainActivity.CHANNEL_STATUS = 3;
                    mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_info").child("status").setValue(MainActivity.CHANNEL_STATUS);
                } else {
                    // Toggle: the label always names the next action, so after becoming ready it
                    // shows the cancel-ready text.
                    if ( !mUserReady ) {
                        mUserReady = true;
                        mBtnUserControl.setText(getString(R.string.multiuserreadycancel));
                    } else {
                        mUserReady = false;
                        mBtnUserControl.setText(getString(R.string.multiuserbtntitle2));
                    }
                    // Written under channel_user/CHANNEL_UID, which onChildAdded sets once this
                    // user's own entry arrives; the change comes back to all listeners through
                    // onChildChanged.
                    mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").child(MainActivity.CHANNEL_UID).child("userready").setValue(mUserReady);
                }
            }

        });

        // The master's close deletes the channel, and a guest's exit removes only its own entry
        // and also calls finish itself.
        mBtnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( MainActivity.CHANNEL_MASTER ) {
                    closeMultiChannel();
                } else {
                    exitMultiChannel();
                }
                finish();
            }

        });

        // Must be assigned before setMultiChannelChildListener and enterMultiChannel, because
        // their callbacks and the button handlers write through mDatabase.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("ZLING_MULTIPLAY");   // DB Root
        Log.d(TAG, "CHANNEL_STATUS: " + MainActivity.CHANNEL_STATUS);


        // The child listener is registered before enterMultiChannel pushes this user, so the
        // pushed entry comes back through onChildAdded, which stores its key and sets CHANNEL_UID.
        setMultiChannelChildListener();         // Set Listener
        enterMultiChannel();

        // monitor game start ready
        monitorGameStart();

    }


    /**
     * Reads the channel node once. If the node is missing the activity finishes; otherwise it
     * shows the title and status, lets the master set status 1, and adds this user unless its key
     * is already in multiUserList.
     */
    private void enterMultiChannel()  {
        // enter or create channel
        mAuth = FirebaseAuth.getInstance();
        // When no one is signed in, nothing is read or written and the room stays empty.
        if (mAuth.getCurrentUser() != null) {
            mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Get channel_users
                    try {
                        if ( dataSnapshot.exists() ) {
                            Log.d(TAG, "[enterMultiChannel] Channel is available: " + dataSnapshot.getKey() + ", Enter channel");

                            DataSnapshot snapshotMulti = dataSnapshot.child("channel_info");

                            // getValue() returns null when the field is missing, so toString()
                            // throws and the whole callback ends in the catch below without adding
                            // the user.
                            if ( isKorean ) {
                                MainActivity.CHANNEL_FIXED_TITLE = snapshotMulti.child("contentTitleKO").getValue().toString();
                            } else {
                                MainActivity.CHANNEL_FIXED_TITLE = snapshotMulti.child("contentTitle").getValue().toString();
                            }

                            // Integer values come back from Firebase as Long, hence the cast; a
                            // non-integer status fails the cast and also lands in the catch.
                            long status = (long)snapshotMulti.child("status").getValue();
                            // Status 3 or 4 marks the channel as playing: title suffix "(PLAYING)"
                            // and the multirunning color.
                            if ( status == 3 || status == 4  ) {
                                // Game Channel is not available
                                singleChannelTitle.setText(MainActivity.CHANNEL_FIXED_TITLE + " (PLAYING)");
                                singleChannelTitle.setBackgroundColor(getResources().getColor(R.color.multirunning));
                            } else {
                                singleChannelTitle.setText(MainActivity.CHANNEL_FIXED_TITLE);
                                singleChannelTitle.setBackgroundColor(getResources().getColor(R.color.color_zling));
                            }


                            // Each time the master enters, the channel is put back to the waiting
                            // status 1 that monitorGameStart treats as not playing.
                            if ( MainActivity.CHANNEL_MASTER ) {
                                MainActivity.CHANNEL_STATUS = 1; // waitting for game start
                                mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_info").child("status").setValue(MainActivity.CHANNEL_STATUS);
                            }


                            // Only entries already delivered by onChildAdded can match, and they
                            // are matched by CHANNEL_UID, which is known only after this user's
                            // own entry has arrived once.
                            boolean exist = false;
                            for (int i=0; i < multiUserList.size(); i++) {
                                if (multiUserList.get(i).getUserkey().equals(MainActivity.CHANNEL_UID)) {
                                    Log.d(TAG, "[enterMultiChannel] " + MainActivity.CHANNEL_UID + ", " + MainActivity.CHANNEL_NICK + " is already in the channel");
                                    exist = true;
                                    break;
                                }
                            }

                            if (!exist) {
                                // onChildAdded of mInsideChannelReference fills the view
                                String tmpUserKey = "";
                                // The new entry carries this user's nick and icon with a zero
                                // score and both flags false, so a guest joins as not ready.
                                MultiUser mu = new MultiUser( tmpUserKey, MainActivity.CHANNEL_NICK,
                                                            MainActivity.CHANNEL_ICON, 0L, "N",false, false );

                                // push() creates a unique child key under channel_user, and that
                                // key then serves as this user's CHANNEL_UID.
                                mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").push().setValue(mu);
                            } else {
                                // A master already in the list marks itself ready, both locally
                                // and in the database, so the master counts toward the all-ready
                                // check.
                                if ( MainActivity.CHANNEL_MASTER ) {
                                    for ( int i=0; i < multiUserList.size(); i++ ) {
                                        if ( multiUserList.get(i).getUserkey().equals(MainActivity.CHANNEL_UID) ) {
                                            multiUserList.get(i).setUserready(true);
                                            mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").child(MainActivity.CHANNEL_UID).child("userready").setValue(true);
                                            break;
                                        }
                                    }
                                }
                            }


                        } else {
                            // Channel is not available, exit
                            Log.d(TAG, "[enterMultiChannel] Channel is not available: " + dataSnapshot.getKey());
                            // A missing channel node means the room no longer exists, so the
                            // screen closes instead of creating it.
                            finish();
                        }
                    } catch (Exception e) {
                        // Any failure inside the callback, such as a missing field, is only
                        // logged.
                        Log.e(TAG,"[enterMultiChannel] Exception: " + e.getStackTrace());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }



    /**
     * Detaches both listeners first, so this client gets no removal callbacks for its own delete,
     * and then removes the whole channel node, users and info together.
     */
    private void closeMultiChannel() {
        if ( mInsideChannelListener != null ) {
            mInsideChannelReference.removeEventListener(mInsideChannelListener);
            Log.d(TAG, "[closeMultiChannel] mInsideChannelListener removed");
        }

        if ( mStartGameReference != null ) {
            mStartGameReference.removeEventListener(mStartGameListener);
            Log.d(TAG, "[closeMultiChannel] mStartGameListener removed");
        }

        // delete from DB
        mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).removeValue();
        Log.d(TAG, "[closeMultiChannel] channel closed: " + MainActivity.CHANNEL_NAME);
    }



    /**
     * Detaches both listeners, deletes only this user's entry and finishes. Besides the cancel
     * button, it is reached from onChildRemoved when this user is removed by someone else and from
     * onDestroy.
     */
    private void exitMultiChannel() {
        if ( mInsideChannelListener != null ) {
            mInsideChannelReference.removeEventListener(mInsideChannelListener);
            Log.d(TAG, "[exitMultiChannel] mInsideChannelListener removed");
        }
        if ( mStartGameReference != null ) {
            mStartGameReference.removeEventListener(mStartGameListener);
            Log.d(TAG, "[exitMultiChannel] mStartGameListener removed");
        }

        // remove me
        mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").child(MainActivity.CHANNEL_UID).removeValue();
        Log.d(TAG, "[exitMultiChannel] remove myself: " + MainActivity.CHANNEL_UID + ", exit from channel: " + MainActivity.CHANNEL_NAME);

        // Set before finish so that the onStop that follows skips the ready reset.
        mClosedNotGoingBack = true;
        finish();
    }



    /**
     * Watches the channel_user children and keeps multiUserList, the adapter rows, the master's
     * start button and the header count in line with the database.
     */
    private void setMultiChannelChildListener() {
        mInsideChannelReference = FirebaseDatabase.getInstance().getReference().child("ZLING_MULTIPLAY").child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user");



        ChildEventListener multiUserListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if ( dataSnapshot.exists() ) {
                    try {
                        String addeduserkey = dataSnapshot.getKey();
                        Log.d(TAG, "[setMultiChannelChildListener] onChildAdded: " + addeduserkey + ", isMaster: " + MainActivity.CHANNEL_MASTER);

                        MultiUser mu = dataSnapshot.getValue(MultiUser.class);

                        boolean found = false;
                        for ( int i=0; i < multiUserList.size(); i++ ) {
                            // Duplicates are detected by nickname, not by key, so a second entry
                            // with an already listed nick is neither shown nor given its userkey.
                            if ( mu.getUsernick().equals(multiUserList.get(i).getUsernick()) ) {
                                Log.d(TAG, "[setMultiChannelChildListener] onChildAdded: " + addeduserkey + ", " + mu.getUsernick() + " is already in list, skip");
                                found = true;
                                break;
                            }
                        }
                        if ( !found ) {
                            // The key is copied into the object and written back into the entry's
                            // userkey field, so later snapshots carry a userkey that matches the
                            // list; this write itself comes back as an onChildChanged.
                            mu.setUserkey(addeduserkey);

                            mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").child(addeduserkey).child("userkey").setValue(addeduserkey);

                            multiUserList.add(mu);

                            // Added at the end, the same index the entry just got in
                            // multiUserList, which keeps the two in step.
                            mMultiChannelInsideAdapter.addUser(
                                    mu.getUsericon(),       // 유저 프로필 이미지 파일 번호
                                    mu.getUsernick(),       // 유저 닉네임
                                    addeduserkey,           // 유저 UID
                                    mu.isUserready()        // 유저 준비 상태
                            );

                            // get my user key as of added
                            if ( MainActivity.CHANNEL_NICK.equals(mu.getUsernick()) ) {
                                // This user's own key is learned by matching its nick against the
                                // added entry.
                                MainActivity.CHANNEL_UID = addeduserkey;
                                Log.d(TAG, "[setMultiChannelChildListener] USER ADD - Found my self, save CHANNEL_UID: " + MainActivity.CHANNEL_UID + ", Nick: " + MainActivity.CHANNEL_NICK);
                            }

                            mMultiChannelInsideAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[setMultiChannelChildListener] onChildAdded Exception: " + e.getMessage() );
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG,"[setMultiChannelChildListener]::onChildChanged, update info, isMaster: " + MainActivity.CHANNEL_MASTER );
                try {
                    // The changed entry's userkey field identifies it; until onChildAdded has
                    // written that field, the changed entry matches no list item.
                    MultiUser mu = dataSnapshot.getValue(MultiUser.class);
                    // Counts the entries left after this pass and feeds both the ready check and
                    // the header.
                    int usercount = 0;
                    for ( int i=0; i < multiUserList.size(); i++ ) {
                        String changedkey = multiUserList.get(i).getUserkey();
                        Log.d(TAG,"[setMultiChannelChildListener]::onChildChanged UserList: " + multiUserList.size() + ", " + multiUserList.get(i).getUserkey() + ", " + multiUserList.get(i).getUsericon() + ", " + multiUserList.get(i).getUsernick() + ", " + multiUserList.get(i).getUserscore() + ", " + multiUserList.get(i).isUserready() );
                        usercount++;
                        if ( MainActivity.CHANNEL_MASTER ) {
                            // Index 8 and later, the ninth user onward, is removed from the
                            // database, the list and the adapter. Decrementing i makes the loop
                            // look again at the entry that moved into this index, and usercount--
                            // undoes the count. Example: with 9 users, i = 8 is removed, the size
                            // drops to 8, the loop ends and usercount is 8.
                            if ( i >= 8 ) {
                                // 8명 이상, 9번째 이상은 입장 불가 처리
                                // remove the user from the channel and from the list
                                mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").child(changedkey).removeValue();
                                multiUserList.remove(i);
                                mMultiChannelInsideAdapter.delUser(i);
                                usercount--;
                                i--;


                            } else if ( changedkey.equals(mu.getUserkey()) ) {
                                // change multi user list ready item
                                multiUserList.get(i).setUserready(mu.isUserready());
                                mMultiChannelInsideAdapter.setUserReady( i,  mu.isUserready());

                                // Whenever the changed entry is not ready, mUserReady is cleared
                                // and a guest's button goes back to the ready text.
                                if ( !mu.isUserready() ) {
                                    mUserReady = false;
                                    if ( !MainActivity.CHANNEL_MASTER ) {
                                        mBtnUserControl.setText(getString(R.string.multiuserbtntitle2));
                                    }
                                }

                                Log.d(TAG,"[setMultiChannelChildListener]::onChildChanged user ready changed to: " + mu.isUserready() + ", " + multiUserList.get(i).getUsernick() );
                            }
                        } else {
                            // Guest path: the same ready update, but without removing anyone.
                            if ( changedkey.equals(mu.getUserkey()) ) {
                                // change multi user list ready item
                                multiUserList.get(i).setUserready(mu.isUserready());
                                mMultiChannelInsideAdapter.setUserReady( i,  mu.isUserready());

                                if ( !mu.isUserready() ) {
                                    mUserReady = false;
                                    if ( !MainActivity.CHANNEL_MASTER ) {
                                        mBtnUserControl.setText(getString(R.string.multiuserbtntitle2));
                                    }
                                }

                                Log.d(TAG,"[setMultiChannelChildListener]::onChildChanged user ready changed to: " + mu.isUserready() + ", " + multiUserList.get(i).getUsernick() );
                            }
                        }
                    }

                    // game can start when at least two users are ready and everyone is ready
                    int readycount = 0;
                    {
                        // The master passes only with at least two ready users and with every
                        // counted user ready. Example: 3 users with 3 ready passes; 3 users with 2
                        // ready fails; 1 user with 1 ready fails on the minimum. On a guest,
                        // mGameReadyDone is always false.
                        for ( int j = 0; j < multiUserList.size(); j++ ) {
                            if ( multiUserList.get(j).isUserready() ) {
                                readycount++;
                            }
                        }

                        if ( MainActivity.CHANNEL_MASTER ) {
                            if ( readycount >= 2 && readycount == usercount ) {
                                mGameReadyDone = true;
                                Log.d(TAG,"[setMultiChannelChildListener]::onChildChanged USER ALL READY: " + mGameReadyDone );
                            } else {
                                mGameReadyDone = false;
                                Log.d(TAG,"[setMultiChannelChildListener]::onChildChanged User not all ready"  );
                            }
                        } else {
                            mGameReadyDone = false;
                            Log.d(TAG,"[setMultiChannelChildListener]::onChildChanged User not all ready"  );
                        }
                    }

                    // Only the master's button reacts: it is enabled with the normal background
                    // only while mGameReadyDone is true.
                    if ( MainActivity.CHANNEL_MASTER ) {
                        // enable or disable game start based on ready or not ready
                        if ( mGameReadyDone ) {
                            // Activate all ready progress button
                            mBtnUserControl.setEnabled(true);
                            mBtnUserControl.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_bg));

                        } else {
                            // De-activate all ready progress button
                            mBtnUserControl.setEnabled(false);
                            mBtnUserControl.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_bg_dark));
                        }
                    }


                    // The header shows the count against the fixed maximum of 8, for example
                    // "#name  (3 / 8 ...)".
                    singleChannelID.setText(getString(R.string.multilistname) + " #" + MainActivity.CHANNEL_NAME + "  (" + usercount + " / 8 " + getString(R.string.multilistmax) + ")");

                    mMultiChannelInsideAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(TAG, "[setMultiChannelChildListener] onChildChanged Exception: " + e.getMessage() );
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onChildRemoved:" + dataSnapshot.getKey() + ", isMaster: " + MainActivity.CHANNEL_MASTER);
                try {
                    MultiUser mu = dataSnapshot.getValue(MultiUser.class);
                    String removeuserkey = dataSnapshot.getKey();

                    Log.d(TAG,"[setMultiChannelChildListener]::onChildRemoved: USER DEL " + mu.getUsernick() + ", " + removeuserkey );

                    // Assumes the removed entry is in the list: 4 listed entries with one removed
                    // gives 3. The count is taken before the list is changed.
                    int usercount = multiUserList.size() - 1;

                    for (int i = 0; i < multiUserList.size(); i++) {
                        // my list
                        String userkey = multiUserList.get(i).getUserkey();

                        if ( userkey.equals(removeuserkey) ) {
                            // When the removed entry is this user, a toast tells the user it was
                            // removed and the room is left.
                            if (MainActivity.CHANNEL_UID == userkey) {
                                Log.d(TAG, "[setMultiChannelChildListener] USER DEL was me, out from list: CHANNEL_UID: " + MainActivity.CHANNEL_UID);
                                Toast.makeText(MultiChannelInsideLoader.this, getString(R.string.multiuserreadykickedout), Toast.LENGTH_SHORT).show();
                                exitMultiChannel();

                            } else {
                                Log.d(TAG, "[setMultiChannelChildListener]::onChildRemoved: total: " + multiUserList.size() + ", pos: " + i + ", delete from list: removeuserkey" );
                                // Otherwise the same index is removed from both the list and the
                                // adapter so that the two stay in step.
                                multiUserList.remove(i);

                                mMultiChannelInsideAdapter.delUser(i);


                                mMultiChannelInsideAdapter.notifyDataSetChanged();
                            }
                        }

                    }


                    // game can start when at least two users are ready and everyone is ready
                    {
                        // Same rule as in onChildChanged: at least two ready, and ready equals the
                        // count computed above.
                        int readycount = 0;
                        for ( int i = 0; i < multiUserList.size(); i++ ) {
                            if ( multiUserList.get(i).isUserready() ) {
                                readycount++;
                            }
                        }

                        if ( MainActivity.CHANNEL_MASTER ) {
                            if (readycount >= 2 && readycount == usercount) {
                                mGameReadyDone = true;
                                Log.d(TAG,"[setMultiChannelChildListener]::onChildRemoved USER ALL READY: " + mGameReadyDone );
                            } else {
                                mGameReadyDone = false;
                                Log.d(TAG,"[setMultiChannelChildListener]::onChildRemoved User not all ready"  );
                            }
                        } else {
                            mGameReadyDone = false;
                            Log.d(TAG,"[setMultiChannelChildListener]::onChildRemoved User not all ready"  );
                        }
                    }

                    // Updates the master's start button just as onChildChanged does.
                    if ( MainActivity.CHANNEL_MASTER ) {
                        // enable or disable game start based on ready or not ready
                        if ( mGameReadyDone ) {
                            // Activate all ready progress button
                            mBtnUserControl.setEnabled(true);
                            mBtnUserControl.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_bg));

                        } else {
                            // De-activate all ready progress button
                            mBtnUserControl.setEnabled(false);
                            mBtnUserControl.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_bg_dark));
                        }
                    }

                    // Header count after the removal, using the size-minus-one value.
                    singleChannelID.setText(getString(R.string.multilistname) + " #" + MainActivity.CHANNEL_NAME + "  (" + usercount + " / 8 " + getString(R.string.multilistmax) + ")");


                } catch (Exception e) {
                    Log.e(TAG, "[setMultiChannelChildListener] onChildRemoved Exception: " + e.getMessage() );
                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // Reordering does not change the room, so it is only logged.
                Log.d(TAG, "[setMultiChannelChildListener]::onChildMoved: " + dataSnapshot.getKey() + ", isMaster: " + MainActivity.CHANNEL_MASTER);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled listener is only logged, and the list stops updating.
                Log.e(TAG, "[setMultiChannelChildListener]::onCancelled: " + databaseError.toException() + ", isMaster: " + MainActivity.CHANNEL_MASTER);
            }
        };
        // Stored after registration so that the later removeEventListener calls detach this exact
        // object.
        mInsideChannelReference.addChildEventListener(multiUserListener);
        mInsideChannelListener = multiUserListener;
        Log.d(TAG, "[setMultiChannelChildListener] mInsideChannelListener registered");
    }

    /**
     * Hides the navigation and status bars in immersive mode and keeps the screen on while the
     * room is shown.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                          View.SYSTEM_UI_FLAG_IMMERSIVE|
                                                          View.SYSTEM_UI_FLAG_FULLSCREEN   |
                                                          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Make your activity not to be off, no matter user doesn't use the app.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Adds a value listener on channel_info; it fires once with the current data and then again on
     * every change, and reacts only to the status child.
     */
    private void monitorGameStart() {
        // Game start event ereceiving
        mStartGameReference = FirebaseDatabase.getInstance().getReference().child("ZLING_MULTIPLAY").child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_info");
        ValueEventListener startGameListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            if ( postSnapshot.getKey().equals("status") ) {
                                // Parsed from toString(), so a status stored as a number or as a
                                // numeric string both work; any other text throws into the catch.
                                MainActivity.CHANNEL_STATUS = Long.parseLong(postSnapshot.getValue().toString());
                                Log.d(TAG, "[monitorGameStart] isStarted: " + MainActivity.CHANNEL_STATUS);

                                // Status 3 starts the game on this client. The master's own write
                                // in the start button reaches this point as well, so master and
                                // guests take the same path.
                                if ( MainActivity.CHANNEL_STATUS == 3 ) {
                                    // Start Game
                                    closeAndStartGame();
                                }

                                // Same status display as in enterMultiChannel, refreshed on each
                                // status change.
                                if ( MainActivity.CHANNEL_STATUS == 3 || MainActivity.CHANNEL_STATUS == 4 ) {
                                    // Game Channel is not available
                                    singleChannelTitle.setText(MainActivity.CHANNEL_FIXED_TITLE + " (PLAYING)");

                                    singleChannelTitle.setBackgroundColor(getResources().getColor(R.color.multirunning));
                                } else {
                                    singleChannelTitle.setText(MainActivity.CHANNEL_FIXED_TITLE);

                                    singleChannelTitle.setBackgroundColor(getResources().getColor(R.color.color_zling));
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse or lookup failures are only logged.
                    Log.e(TAG,"[monitorGameStart] Exception: " + e.getStackTrace());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation is only logged.
                Log.d(TAG, "[monitorGameStart] onCancelled" );
            }
        };
        // Stored after registration so that the close and exit paths can detach it.
        mStartGameReference.addValueEventListener(startGameListener);
        mStartGameListener = startGameListener;

        Log.d(TAG, "[monitorGameStart] mStartGameListener registered");
    }


    /**
     * Detaches both listeners, returns result code 2000 to the calling activity and finishes.
     * CHANNEL_STATUS stays 3, so onDestroy only detaches again and leaves the channel in the
     * database.
     */
    private void closeAndStartGame() {
        if ( mInsideChannelListener != null ) {
            mInsideChannelReference.removeEventListener(mInsideChannelListener);
            Log.d(TAG, "[closeAndStartGame] mInsideChannelListener removed");
        }
        if ( mStartGameReference != null ) {
            mStartGameReference.removeEventListener(mStartGameListener);
            Log.d(TAG, "[closeAndStartGame] mStartGameListener removed");
        }



        // Finishing triggers onDestroy, which sees status 3.
        setResult(2000, new Intent() );
        finish();
    }


    /**
     * ListActivity InsideAdapter Listener
     */
    @Override
    public void onListBtnClick(String strUserKey, int btnId, int position) {
        // 버튼별 지리 루틴
        mBtnIdSelected = position;

        // Logs the stored row position.
        Log.d(TAG, "[enterMultiChannel] pos: " + mBtnIdSelected);

        if(btnId == R.id.channelcancel){
            //User 채널에서 삭제
            mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").child(strUserKey).removeValue();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        hideSystemUI();
    }


    @Override
    protected void onPause() {
        // Nothing beyond the superclass work is done on pause.
        super.onPause();


    }


    @Override
    protected void onStop() {
        super.onStop();

        if ( !MainActivity.CHANNEL_MASTER && !mClosedNotGoingBack ) {
            // change ready status before closing
            mUserReady = false;
            mBtnUserControl.setText(getString(R.string.multiuserbtntitle2));
            mDatabase.child("MULTICHANNEL").child(MainActivity.CHANNEL_NAME).child("channel_user").child(MainActivity.CHANNEL_UID).child("userready").setValue(mUserReady);

        }

    }


    @Override
    protected void onStart() {
        // Nothing beyond the superclass work is done on start.
        super.onStart();

    }


    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // orientation requests are skipped on API 26
        }
        else {
            // On every level except API 26 the request is passed to the superclass as usual.
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Status 3 and 4 both count as playing, and then only the listeners are removed. Otherwise
        // the master deletes the whole channel and a guest removes only its own entry.
        if ( MainActivity.CHANNEL_STATUS != 3 && MainActivity.CHANNEL_STATUS != 4 ) {
            // remove channel
            if (MainActivity.CHANNEL_MASTER) {
                // if channel(room) is not being closed, close it
               closeMultiChannel();
            } else {
                // if channel(room) is not being closed, leave and remove me
               exitMultiChannel();
            }
        } else {
            // Both references are assigned in onCreate, so they are set here; in the playing case
            // the channel and user entries stay in the database.
            mInsideChannelReference.removeEventListener(mInsideChannelListener);
            mStartGameReference.removeEventListener(mStartGameListener);
        }
    }
}
