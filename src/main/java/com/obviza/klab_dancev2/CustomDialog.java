/*
 * Builds a dimmed, titleless message dialog whose buttons are chosen by which texts are non-null.
 * The shorter constructors pass nulls into the seven-argument one, and onCreate shows or hides
 * left_btn and right_btn through setButton.
 */
package com.obviza.klab_dancev2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message dialog with no button, one button (left_btn) or two (left_btn, right_btn).
 */
public class CustomDialog extends Dialog {

    private final String mTitle;
    private final String mContent;
    private final View.OnClickListener mLeftClickListener;
    private final View.OnClickListener mRightClickListener;
    private final String mLeftText;
    private final String mRightText;

    public CustomDialog(Context context, String title, String content) {
        // Both texts are null, so both buttons are hidden and the dialog shows only its title and
        // content.
        this(context, title, content, null, null, null, null);
    }

    public CustomDialog(Context context, String title, String content, View.OnClickListener singleListener, String singleText) {
        // The right text stays null, which hides right_btn, so the single button is left_btn.
        this(context, title, content, singleListener, null, singleText, null);
    }

    public CustomDialog(Context context, String title, String content, View.OnClickListener leftListener,
                        View.OnClickListener rightListener, String leftText, String rightText) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mTitle = title;
        mContent = content;
        mLeftClickListener = leftListener;
        mRightClickListener = rightListener;
        mLeftText = leftText;
        mRightText = rightText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // Dims whatever is behind the dialog by a factor of 0.8.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.custom_dlg_message);

        ((TextView) findViewById(R.id.dialog_title)).setText(mTitle);
        ((TextView) findViewById(R.id.dialog_content)).setText(mContent);
        setButton((Button) findViewById(R.id.left_btn), mLeftText, mLeftClickListener);
        setButton((Button) findViewById(R.id.right_btn), mRightText, mRightClickListener);
    }

    private void setButton(Button button, String text, View.OnClickListener listener) {
        // A null text hides the button, and its listener is then ignored.
        if (text == null) {
            button.setVisibility(View.GONE);
        } else {
            // A button with text but a null listener is shown and does nothing when tapped.
            button.setText(text);
            button.setOnClickListener(listener);
        }
    }
}
