/*
 * Shows 50 profile icons in a dimmed, full-screen dialog and saves the one the user taps as their
 * user icon. onCreate wires each icon view and loads its image by resource name. A tap stores the
 * 1-based icon number in UserActivity.mGlobalUserIconNo and starts updateUserIconToServer. That
 * method writes the number to the signed-in user's Firestore document, keyed by email, and closes
 * the dialog on success or failure. The dialog stays open until that write completes.
 */
package com.obviza.klab_dancev2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Customized nick image dialog.
 */

public class CustomNickImgDialog extends Dialog {

    private static final String TAG = "KLAB_NickImgDlg";
    private Context mContext;
    private TextView mTitleView;
    private Button mLeftButton;
    private View.OnClickListener mLeftClickListener;
    /**
     * Icon count. Views icon1 through icon50 and drawables usericon_01 through usericon_50 must
     * all exist for the loop.
     */
    private int USER_ICON_SET = 50;
    private ImageView[] mUserIconImg = new ImageView[USER_ICON_SET];

    /**
     * Constructor of CustomNickImgDialog
     * @param context applications using this dialog
     * @param singleListener click listener of the left button
     */
    public CustomNickImgDialog(Context context, View.OnClickListener singleListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mLeftClickListener = singleListener;
        mContext = context;
    }


    /**
     * onCreate() is invoked when CustomNickImgDialog begins.
     * @param savedInstanceState saved dialog state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.custom_dlg_nickimg);

        // Flags to make Full Screen Mode
        View decorView = getWindow().getDecorView();
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOption);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window is also made not focusable, so it does not take input focus while it is
        // shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        mTitleView = (TextView) findViewById(R.id.dialog_title);
        mTitleView.setText(mContext.getString(R.string.nickimgtitle));
        mLeftButton = (Button) findViewById(R.id.left_btn);
        mLeftButton.setOnClickListener(mLeftClickListener);

        //이미지뷰 초기화
        for(int i = 0; i < USER_ICON_SET; i++) {
            // View i is found by the name "icon" + (i + 1), so i = 0 resolves icon1.
            mUserIconImg[i] = (ImageView) findViewById(this.getContext().getResources().getIdentifier("icon" + (i + 1), "id", this.getContext().getPackageName()));
            mUserIconImg[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the tapped view by comparing ids across the whole array and stores its
                    // 1-based position. If no id matches, the value stays 0.
                    int iconIndex = 0;
                    for(int i = 0; i < USER_ICON_SET; i++) {
                        if(mUserIconImg[i].getId() == v.getId()) {
                            iconIndex = i + 1;
                            break;
                        }
                    }
                    UserActivity.mGlobalUserIconNo = iconIndex;
                    // The dialog is not dismissed here. It closes from the Firestore callback,
                    // after the new icon number has been written or the write has failed.
                    updateUserIconToServer();
                }
            });
            int userIconID;
            // Drawable names are zero-padded to two digits. For example, i = 8 loads usericon_09
            // and i = 9 loads usericon_10.
            if( i < 9) {
                userIconID = mContext.getResources().getIdentifier("usericon_0" + (i + 1), "drawable", mContext.getPackageName());
                mUserIconImg[i].setImageDrawable(mContext.getDrawable(userIconID));
            } else {
                userIconID = mContext.getResources().getIdentifier("usericon_" + (i + 1), "drawable", mContext.getPackageName());
                mUserIconImg[i].setImageDrawable(mContext.getDrawable(userIconID));
            }
        }
    }


    public void updateUserIconToServer() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // The user's email is the document id. Firestore's update() only changes an existing
        // document, so a missing document reaches the failure listener.
        String userId = mAuth.getCurrentUser().getEmail();
        Log.d(TAG, "[updateUserIconToServer] Looking up user data: " + userId);

        firestore.collection(mContext.getString(R.string.db_user_collection_name))
                .document(userId)
                .update("user_icon", UserActivity.mGlobalUserIconNo)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "[updateUserIconToServer] Update usericon to: " + UserActivity.mGlobalUserIconNo);
                        dismiss();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "[updateUserIconToServer] Error writing document", e);
                        dismiss();
                    }
                });
    }
}
