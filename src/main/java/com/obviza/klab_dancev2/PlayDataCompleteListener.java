/*
 * Handles the read of one content's play-count document and then writes to it. An existing
 * document has its play count raised by one and its recent time set; a missing one is created with
 * a count of 1. The constructor keeps one play's score results so that the success listener of
 * either write can pass them to MainActivity.updateZlingScoreData. That update therefore runs only
 * after the play-count write succeeds.
 */
package com.obviza.klab_dancev2;

import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

class PlayDataCompleteListener implements OnCompleteListener<DocumentSnapshot> {
    final String contents_name;
    final SimpleDateFormat cur_df;
    final MainActivity mainActivity;
    final String user_email;
    final int cur_score;
    final int pcnt;
    final int gcnt;
    final int ncnt;
    final int mcnt;
    final int ccnt;
    final double tscore;
    final String grade;
    final int hrm;
    final boolean is1stverse;
    final String curdate_str;

    PlayDataCompleteListener(MainActivity mainActivity,
                             String contents_name,
                             SimpleDateFormat cur_df,
                             String user_email,
                             int cur_score,
                             int pcnt,
                             int gcnt,
                             int ncnt,
                             int mcnt,
                             int ccnt,
                             double tscore,
                             String grade,
                             int    hrm,
                             boolean is1stverse,
                             String curdate_str
    ) {
        this.mainActivity = mainActivity;
        this.contents_name = contents_name;
        this.cur_df = cur_df;
        this.user_email = user_email;
        this.cur_score = cur_score;
        this.pcnt = pcnt;
        this.gcnt = gcnt;
        this.ncnt = ncnt;
        this.mcnt = mcnt;
        this.ccnt = ccnt;
        this.tscore = tscore;
        this.grade = grade;
        this.hrm = hrm;
        this.is1stverse = is1stverse;
        this.curdate_str = curdate_str;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        // If the read fails, nothing is written and no score update follows.
        if (task.isSuccessful()) {
            DocumentSnapshot document = task.getResult();
            // The document ID is the content name, inside the collection named by the
            // db_score_collection_name string resource.
            if (document.exists()) {
                Log.d("KLAB_Main", "[updatePlayData] " + contents_name + " document exists! update to: " + cur_df);
                Map<String, Object> dataToSave = new HashMap<>();
                // A server-side timestamp, so the recorded time does not depend on the device
                // clock.
                dataToSave.put("recenttime", FieldValue.serverTimestamp());
                // An atomic increment on the server, so two plays saved at the same time both
                // count.
                dataToSave.put("playcount", FieldValue.increment(1L));
                mainActivity.db.collection(mainActivity.getString(R.string.db_score_collection_name)).document(contents_name).update(dataToSave)
                        .addOnSuccessListener(new PlayDataUpdateSuccessListener(this))
                        .addOnFailureListener(new PlayDataUpdateFailureListener(this));
            } else {
                Log.d("KLAB_Main", "[updatePlayData] " + contents_name + " document does not exists! create one");
                Map<String, Object> dataToSave = new HashMap<>();
                dataToSave.put("recenttime", FieldValue.serverTimestamp());
                dataToSave.put("playcount", 1);
                // 2 when MainActivity reports kids music, otherwise 1.
                dataToSave.put("type",  mainActivity.getIsKidsMusic()?2:1);
                // set() writes these three fields as the whole new document.
                mainActivity.db.collection(mainActivity.getString(R.string.db_score_collection_name)).document(contents_name).set(dataToSave).addOnSuccessListener(new PlayDataCreateSuccessListener(this))
                        .addOnFailureListener(new PlayDataCreateFailureListener(this));
            }
        }
    }
}
