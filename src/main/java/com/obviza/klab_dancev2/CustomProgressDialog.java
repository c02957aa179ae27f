/*
 * Shows a title-less, full-screen dialog over a background dimmed to 80%, built from the
 * custom_dialog layout, with a message line in a bundled font and a progress bar. The constructor
 * sets up the window once. Callers then change the text and the progress through setMessage and
 * setProgress while the dialog is shown.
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

public class CustomProgressDialog extends Dialog {
    TextView textView;

    public CustomProgressDialog(Context context) {
        super(context);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.8f;
        getWindow().setAttributes(layoutParams);

        setContentView(R.layout.custom_dialog);
        getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Not focusable, so the dialog does not take input focus away from the window behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        textView = (TextView)findViewById(R.id.textView1);
        Typeface mFont = Typeface.createFromAsset( context.getAssets(), "typo_dodamb.ttf" );
        textView.setTypeface(mFont);
    }

    public void setMessage(String strMessage) {
        textView.setText(strMessage);
    }

    /**
     * Finds the bar in the dialog's layout on every call instead of keeping it in a field like the
     * text view.
     */
    public void setProgress(int progress) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setProgress(progress);
    }
}
