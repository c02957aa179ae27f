/*
 * Shows a dimmed promo-code dialog with OK on left_btn and cancel on right_btn. Its text field is
 * kept in a static so callers can read the code through getPromoCode().
 */
package com.obviza.klab_dancev2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Promo-code entry dialog. getPromoCode() reads the code typed into the dialog last shown.
 */
public class CustomDialogPromo extends Dialog {

    /**
     * Static and replaced by every onCreate, so it points at the field of the most recently
     * created dialog; getPromoCode needs a dialog to have been created first.
     */
    private static EditText mPromoEdit;
    private final View.OnClickListener mOkListener;
    private final View.OnClickListener mCancelListener;

    public CustomDialogPromo(Context context, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mOkListener = okListener;
        mCancelListener = cancelListener;
    }

    public static String getPromoCode() {
        return mPromoEdit.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.custom_dlg_promo);

        // Saved here for getPromoCode, replacing the field of any earlier dialog.
        mPromoEdit = (EditText) findViewById(R.id.promo_edit);
        ((Button) findViewById(R.id.left_btn)).setOnClickListener(mOkListener);
        ((Button) findViewById(R.id.right_btn)).setOnClickListener(mCancelListener);
    }
}
