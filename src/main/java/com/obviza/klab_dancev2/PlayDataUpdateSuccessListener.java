/*
 * After an existing play-count document is updated, passes every value kept in the
 * PlayDataCompleteListener to MainActivity.updateZlingScoreData, just as the create path does.
 */
package com.obviza.klab_dancev2;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

class PlayDataUpdateSuccessListener implements OnSuccessListener<Void> {
    final PlayDataCompleteListener listener;

    PlayDataUpdateSuccessListener(PlayDataCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Void voidTask) {
        Log.d("KLAB_Main", "[updatePlayData] " + listener.contents_name + " document create success");

        // This is the only place where the score update follows the increment path, so a failed
        // increment skips it.
        listener.mainActivity.updateZlingScoreData(
                listener.user_email,
                listener.cur_score,
                listener.pcnt, listener.gcnt, listener.ncnt, listener.mcnt, listener.ccnt,
                listener.tscore,
                listener.grade,
                listener.hrm,
                listener.is1stverse,
                listener.contents_name,
                listener.curdate_str);
    }
}
