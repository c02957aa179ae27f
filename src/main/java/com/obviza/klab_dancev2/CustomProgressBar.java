/*
 * A dimmed, full-screen, title-less dialog with a message line and a progress bar. All window
 * setup and layout inflation happen in the constructor, so setMessage and setProgress can be
 * called right after construction, before show().
 */
package com.obviza.klab_dancev2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Customized progress bar.
 */

public class CustomProgressBar extends Dialog {
    TextView textView;

    /**
     * Constructor of CustomProgressBar
     * @param context applications using this dialog
     */
    public CustomProgressBar(Context context) {
        super(context);
        // Because this runs in the constructor, the feature is requested before setContentView, as
        // the platform requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.custom_dialog_bar);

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
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);


        textView = (TextView) findViewById(R.id.textView1);

        // Font settings
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "typo_dodamb.ttf");
        textView.setTypeface(typeface);
    }

    /**
     * Sets message to textView.
     * @param s string to display
     */
    public void setMessage(String s) {
        textView.setText(s);
    }

    /**
     * Sets progress bar.
     * @param progress progress bar value
     */
    public void setProgress(int progress) {
        // The progress bar is looked up on every call, and the value is passed to it unchanged.
        ProgressBar bar = findViewById(R.id.progressBar);
        bar.setProgress(progress);
    }
}
