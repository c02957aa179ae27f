/*
 * Logs at error level, with the content name, when creating the play-count document fails; the
 * score update is then not run.
 */
package com.obviza.klab_dancev2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

class PlayDataCreateFailureListener implements OnFailureListener {
    final PlayDataCompleteListener listener;

    PlayDataCreateFailureListener(PlayDataCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("KLAB_Main", "[updatePlayData] " + listener.contents_name + " document create success");
    }
}
