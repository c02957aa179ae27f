/*
 * Lets the user change their nickname through a check-then-save flow. Every edit disables Save and
 * clears the check result. Check rejects names that contain a standalone Korean consonant or vowel
 * or a bad word. Otherwise it fetches every user document from Firestore and enables Save only if
 * no document has the same user_nickname. Save writes the name to UserActivity.mGlobalUserNickname
 * and to SharedPreferences, then updates the signed-in user's Firestore document and dismisses the
 * dialog. The text watcher and the two button handlers coordinate through mEditString,
 * isNickCheckDone and isNickDuplicated.
 */
package com.obviza.klab_dancev2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.regex.Pattern;

/**
 * Customized nickname edit dialog.
 */

public class CustomNickEditDialog extends Dialog {

    private static final String TAG = "KLAB_NickEditDlg";
    private Context mContext;
    private TextView mTitleView, mResultText;
    private Button mSaveButton, mCancelButton, mCheckButton;
    private EditText mNickEdit;
    private View.OnClickListener mCancelClickListener;
    /**
     * Holds the name being checked or saved. It is only updated while the field is non-empty, so
     * clearing the field keeps the previous text here; the check button is disabled in that state.
     */
    private String mEditString = "";
    /**
     * isNickCheckDone is set only by a completed server query and reset by any edit or rejection.
     * isNickDuplicated is reset at the start of each successful query.
     */
    private boolean isNickCheckDone = false, isNickDuplicated = false;

    /**
     * Holds the progress dialog created for the most recent check tap, so that the asynchronous
     * server callback can dismiss it.
     */
    private CustomProgressDialog customProgressDialog;

    /**
     * Constructor of CustomNickEditDialog
     * @param context applications using this dialog
     * @param singleListener click listener of the cancel button
     */
    public CustomNickEditDialog(Context context, View.OnClickListener singleListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mCancelClickListener = singleListener;
        mContext = context;
    }

    /**
     * onCreate() is invoked when CustomNickEditDialog begins.
     * @param savedInstanceState saved dialog state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, which is why this call
        // precedes layout inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.custom_dlg_nickedit);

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

        mTitleView = (TextView) findViewById(R.id.dialog_title);
        mNickEdit = (EditText) findViewById(R.id.nickedittxt);

        // Input filters run in array order. The character filter runs first, and then the length
        // filter caps the total at 12 characters.
        mNickEdit.setFilters(new InputFilter[] {filterAlpha, new InputFilter.LengthFilter(12)});
        mNickEdit.setTypeface(Typeface.SERIF);
        mNickEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit, including one that only empties the field, invalidates an earlier
                // check. Save is disabled in both branches, and isNickCheckDone is reset below, so
                // Save needs a fresh check after every change.
                if(mNickEdit.getText().toString().length() > 0) {
                    mEditString = mNickEdit.getText().toString();
                    mCheckButton.setEnabled(true);
                    mCheckButton.setBackground(mContext.getDrawable(R.drawable.progress_bg));
                    mSaveButton.setEnabled(false);
                    mSaveButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));

                } else {
                    mCheckButton.setEnabled(false);
                    mCheckButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));
                    mSaveButton.setEnabled(false);
                    mSaveButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));
                }
                isNickCheckDone = false;
                mResultText.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mSaveButton = (Button) findViewById(R.id.save_btn);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is allowed only after a completed check that found no duplicate. If the
                // check finished but found a duplicate, nothing happens here; Save is disabled in
                // that case anyway.
                if(isNickCheckDone == true && isNickDuplicated == false){
                    UserActivity.mGlobalUserNickname = mEditString;

                    SharedPreferences pref = mContext.getSharedPreferences("KDance_Pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("user_nickname", mEditString);
                    // commit() writes the preference synchronously before the server update
                    // starts.
                    editor.commit();

                    // The global value and the stored preference are already updated when this
                    // call is made. The dialog then closes whether the server write succeeds or
                    // fails.
                    updateUserNickToServer();

                } else if(isNickCheckDone == false) {
                    mResultText.setText(mContext.getString(R.string.nickdocheck));
                }
            }
        });
        mSaveButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));

        mCancelButton = (Button) findViewById(R.id.cancel_btn);
        mCancelButton.setOnClickListener(mCancelClickListener);

        mCheckButton = (Button) findViewById(R.id.check_btn);
        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new progress dialog is made per tap. Each rejection path below dismisses it,
                // and so does the server callback, whether the check succeeds or fails.
                customProgressDialog = new CustomProgressDialog(mContext);
                customProgressDialog.setMessage(mContext.getString(R.string.nickeditverifyrun));
                customProgressDialog.setCancelable(false);
                customProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customProgressDialog.show();

                // The standalone-letter test runs before the bad-word filter, and only a name that
                // passes both reaches the server. Each rejecting branch dismisses the progress
                // dialog at once, because no callback will do it.
                if(IsKorFullWord(mEditString) == true) {
                    FilterBadWords filterBadWords = new FilterBadWords();
                    if (filterBadWords.HasBadWord(mEditString) == false) {
                        checkUserNickFromServer();
                    } else {
                        customProgressDialog.dismiss();
                        isNickCheckDone = false;
                        mCheckButton.setEnabled(false);
                        mCheckButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));
                        // Clearing the field fires the text watcher, which empties mResultText.
                        // The rejection message must therefore be set after this line, or the
                        // watcher would erase it.
                        mNickEdit.setText("");
                        mResultText.setText(mContext.getString(R.string.nickbadword));
                    }

                } else {
                    customProgressDialog.dismiss();
                    isNickCheckDone = false;
                    mCheckButton.setEnabled(false);
                    mCheckButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));
                    mNickEdit.setText("");
                    // Same ordering as the bad-word branch: the field is cleared first, so the
                    // watcher runs before this message is written.
                    mResultText.setText(mContext.getString(R.string.nickbadwordkor));
                }
            }
        });
        mCheckButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));

        mResultText = (TextView) findViewById(R.id.nickeditresult);
        // Before any edit, the result line shows the current nickname taken from
        // UserActivity.mGlobalUserNickname.
        mResultText.setText(mContext.getString(R.string.nickcurrent) + " " + UserActivity.mGlobalUserNickname);
        mResultText.setTypeface(Typeface.SERIF);

        //처음에는 전부 비활성화 시켜야 함. 텍스트가 있으면 후에 활성화
        mCheckButton.setEnabled(false);
        // Both buttons start disabled. Check becomes enabled when the field has text, and Save
        // becomes enabled after a query finds no duplicate.
        mSaveButton.setEnabled(false); //중복 확인 후 활성화
    }

    // Returns false if the word contains a standalone Korean consonant or vowel
    private boolean IsKorFullWord(String word) {
        // Tests characters one by one and returns false at the first match. An empty string
        // therefore returns true, and "가ㄱ" returns false on its second character.
        int cntWord = word.length();
        for(int i = 0; i < cntWord; i++) {
            if(word.charAt(i) == 'ㄱ' || word.charAt(i) == 'ㄴ' || word.charAt(i) == 'ㄷ' || word.charAt(i) == 'ㄹ' || word.charAt(i) == 'ㅁ' || word.charAt(i) == 'ㅂ' || word.charAt(i) == 'ㅅ' || word.charAt(i) == 'ㅇ' || word.charAt(i) == 'ㅈ' || word.charAt(i) == 'ㅊ' || word.charAt(i) == 'ㅋ' || word.charAt(i) == 'ㅌ' || word.charAt(i) == 'ㅊ' || word.charAt(i) == 'ㅍ' || word.charAt(i) == 'ㅎ' ||
               word.charAt(i) == 'ㅃ' || word.charAt(i) == 'ㅉ' || word.charAt(i) == 'ㄸ' || word.charAt(i) == 'ㄲ' || word.charAt(i) == 'ㅆ' ||
               word.charAt(i) == 'ㅏ' || word.charAt(i) == 'ㅑ' || word.charAt(i) == 'ㅓ' || word.charAt(i) == 'ㅕ' || word.charAt(i) == 'ㅗ' || word.charAt(i) == 'ㅛ' || word.charAt(i) == 'ㅜ' || word.charAt(i) == 'ㅠ' || word.charAt(i) == 'ㅡ' || word.charAt(i) == 'ㅣ' ||
               word.charAt(i) == 'ㅐ' || word.charAt(i) == 'ㅒ' || word.charAt(i) == 'ㅔ' || word.charAt(i) == 'ㅖ' ||
               "ㅘㅙㅚㅝㅞㅟㅢㄳㄵㄶㄺㄻㄼㄽㄾㄿㅀㅄ".indexOf(word.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * An InputFilter returns null to accept the inserted text and "" to drop it. The whole
     * inserted chunk must match, so pasting "ab!" drops all three characters, not just the "!".
     */
    protected InputFilter filterAlpha = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The allowed set includes standalone Korean consonants and vowels. These pass input
            // here and are only rejected later by IsKorFullWord when Check is tapped. An empty
            // source, as in a deletion, fails the "+" and returns "", which still deletes.
            Pattern ps = Pattern.compile("^[a-zA-Zㄱ-ㅎㅏ-ㅣ가-힣0-9]+$");
            if(!ps.matcher(source).matches()){
                return "";
            }
            return null;
        }
    };

    public void checkUserNickFromServer() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        mAuth.getCurrentUser().getEmail();
        // Duplicate detection reads the whole user collection and compares each entry on the
        // client, so the query cost grows with the number of users.
        firestore.collection(mContext.getString(R.string.db_user_collection_name))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Reset before scanning so that a result from an earlier check cannot
                            // carry over.
                            isNickDuplicated = false;
                            for (DocumentSnapshot document : task.getResult()) {
                                try {
                                    // A document without a user_nickname field yields null, so
                                    // toString() throws. The catch below logs that document and
                                    // moves on to the next one.
                                    String dbNickname = document.get("user_nickname").toString();
                                    // The comparison is exact and case-sensitive, so "Abc" does
                                    // not count as a duplicate of "abc".
                                    if (dbNickname.equals(mEditString) == true) {
                                        isNickDuplicated = true;
                                        Log.d(TAG, "[checkUserNickFromServer] Duplicate found: " + dbNickname);
                                        break;
                                    } else {
                                        Log.d(TAG, "[checkUserNickFromServer] Checking: " + dbNickname);
                                    }
                                } catch(Exception e) {
                                    Log.d(TAG, "[checkUserNickFromServer] No nickname: " + document.getId());
                                }
                            }
                            if(isNickDuplicated == true) {
                                mResultText.setText(mContext.getString(R.string.nickeditverifynok));
                            } else {
                                mResultText.setText(mContext.getString(R.string.nickeditverifyok));
                                mSaveButton.setBackground(mContext.getDrawable(R.drawable.progress_bg));
                                mSaveButton.setEnabled(true);
                            }
                            customProgressDialog.dismiss();
                            // Marked done even when a duplicate was found. Save stays disabled in
                            // that case, and Check is disabled until the next edit re-enables it.
                            isNickCheckDone = true;
                            mCheckButton.setEnabled(false);
                            mCheckButton.setBackground(mContext.getDrawable(R.drawable.button_style_off));

                        } else {
                            // On query failure only the progress dialog is closed. isNickCheckDone
                            // stays false, and the check button keeps its enabled state, so the
                            // user can tap Check again.
                            customProgressDialog.dismiss();
                        }
                    }
                });
    }

    public void updateUserNickToServer() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // The user's email is the Firestore document id. Firestore's update() only changes an
        // existing document, so a missing document reaches the failure listener.
        String userId = mAuth.getCurrentUser().getEmail();
        Log.d(TAG, "[updateUserNickToServer] Looking up user data: " + userId);

        firestore.collection(mContext.getString(R.string.db_user_collection_name))
                .document(userId)
                .update("user_nickname", UserActivity.mGlobalUserNickname)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "[updateUserNickToServer] Update nickname to: " + UserActivity.mGlobalUserNickname);
                        dismiss();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "[updateUserNickToServer] Error writing document", e);
                        dismiss();
                    }
                });
    }
}
