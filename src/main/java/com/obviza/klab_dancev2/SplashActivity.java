/*
 * Plays a bundled intro video full screen, then either moves on to SplashActivity2 or shows a
 * non-cancelable permission dialog. Video completion, a failure while setting up, and a touch once
 * checkFivePermissions is true all lead to passVideo, which runs CheckAndroidPermission unless the
 * activity is finishing. The dialog's OK button requests six runtime permissions, and the result
 * callback runs CheckAndroidPermission again. The dialog therefore keeps coming back until the
 * check passes or the quit button finishes the activity. The shared dialog field is dismissed
 * before each replacement and in onDestroy, and onResume restarts the video only while no dialog
 * is showing.
 */
package com.obviza.klab_dancev2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.obviza.klab_dancev2.Common.CommonUtils;

public class SplashActivity extends BaseActivity {

    private final String TAG = "KLAB_Dance_Splash";
    /**
     * Identifies this activity's request in onRequestPermissionsResult.
     */
    private final int PERMISSIONS_REQUEST = 0;
    private VideoView videoView;
    private CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.act_splash);
            videoView = findViewById(R.id.videoView);

            // Stretches the video view to the full screen size.
            Point screenSize = CommonUtils.screenSize(getApplicationContext());//디바이스 크기
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
            param.width = screenSize.x;
            param.height = screenSize.y;
            param.leftMargin = 0;
            videoView.setLayoutParams(param);

            // android.resource URI that points at the raw video bundled in this package.
            Uri vodeoPath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_20200424);
            videoView.setVideoURI(vodeoPath);

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    passVideo();
                }
            });
        } catch (Exception ex) {
            // Any failure while setting up the layout or the video skips the video and goes
            // straight to the permission check.
            passVideo();
        }

        Log.d(TAG, "[onCreate] " + "introPos");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(checkFivePermissions() == true) {
            passVideo();
            return true;
        }
        else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "[onBackPressed]");
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);

        // On the first resume dialog is null, so playback starts; while the permission dialog is
        // showing, the video is not restarted.
        if (dialog == null || !dialog.isShowing()) {
            videoView.start();
        }

        Log.d(TAG, "[onResume]");
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "[onPause]");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog so that it does not outlive the activity.
        DialogDismisser.dismiss(dialog);
        Log.d(TAG, "[onDestroy]");

    }

    /**
     * Quit button: finishes without moving on to the next screen.
     */
    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * OK button: closes the dialog before asking the system for the permissions.
     */
    private View.OnClickListener permissionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            RequestAllPermission();
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "[onRequestPermissionsResult] " + "PERMISSIONS_REQUEST Permission Update Done");
                }
                else {
                    Log.d(TAG, "[onRequestPermissionsResult] " + "PERMISSIONS_REQUEST Permission Denied");
                }

                CheckAndroidPermission();
                break;
        }
    }


    /**
     * Requests all six permissions in one system prompt under PERMISSIONS_REQUEST.
     */
    private void RequestAllPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST);
    }


    /**
     * Once finish has been called, this guard stops a second trigger, such as a touch after the
     * video completes, from starting SplashActivity2 again.
     */
    private void passVideo() {
        if (isFinishing())
            return;

        CheckAndroidPermission();
    }

    public void CheckAndroidPermission() {
        if (!checkFivePermissions()) {
            Log.d(TAG, "[CheckAndroidPermission] " + "Permission Update Needed: " + permission01 + ", " + permission02 + ", " + permission03 + ", " + permission04 + ", " + permission05);

            // Dismisses the previous dialog first, so repeated checks never stack dialogs.
            DialogDismisser.dismiss(dialog);
            dialog = new CustomDialog(this, getString(R.string.permission_title), getString(R.string.permission), permissionListener,
                    finishListener, this.getString(R.string.OK), this.getString(R.string.quit_title));
            // Not cancelable, so the only ways out are the OK and quit buttons.
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER); // Display 센터로..
            dialog.show();
        }
        else {
            Log.d(TAG, "[CheckAndroidPermission] " + "Permission Update All Done");

            DialogDismisser.dismiss(dialog);

            // Starts the next splash screen and finishes this one, so Back cannot return here.
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SplashActivity2.class);
            startActivity(intent);
            finish();
        }
    }
}
