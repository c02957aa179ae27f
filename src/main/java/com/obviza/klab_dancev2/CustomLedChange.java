/*
 * Shows a dimmed, full-screen dialog with 19 colour swatches and records the swatch the user taps
 * in the shared MainActivity.mGlobalLEDColor. The constructor resets that value to -1 and keeps
 * the player slot and the left-button listener; onCreate then builds the window, sets the title
 * from the slot, and wires each swatch. A swatch tap stores its 1-based number and dismisses the
 * dialog, so the caller reads the shared value once the dialog has closed.
 */
package com.obviza.klab_dancev2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Customized ledchange dialog for choosing LED color.
 */

public class CustomLedChange extends Dialog {

    private static final String TAG = "KLAB_LedChange";
    private Context mContext;
    private TextView mTitleView;
    private Button mLeftButton;
    private View.OnClickListener mLeftClickListener;
    /**
     * Player slot passed to the constructor. Only 1 and 2 get a "1P - " or "2P - " prefixed title;
     * any other value leaves the title text from the layout.
     */
    private int pos;
    /**
     * Swatch count. The loop looks up ids icon1 through icon19 and reads bandColor entries 0
     * through 18, so the layout and that array must both provide at least this many.
     */
    private int USER_ICON_SET = 19;
    private ImageView[] mUserIconImg = new ImageView[USER_ICON_SET];

    /**
     * Constructor of CustomLedChange
     * @param context applications using this dialog
     * @param pos player position; 1P or 2P
     * @param singleListener click listener of the left button
     */
    public CustomLedChange(Context context, int pos, View.OnClickListener singleListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.pos = pos;
        mLeftClickListener = singleListener;
        mContext = context;
        // The reset to -1 means that if the dialog closes any way other than a swatch tap, for
        // example through the left button, the caller sees -1 and not an earlier pick.
        MainActivity.mGlobalLEDColor = -1;
    }


    /**
     * onCreate() is invoked when CustomLedChange begins.
     * @param savedInstanceState saved dialog state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, so this call has to stay above
        // the layout inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fresh LayoutParams replaces the window's attributes, and its only settings are dimming
        // the screen behind the dialog to 80%.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.custom_dlg_ledchange);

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
        if (pos == 1) {
            mTitleView.setText("1P - " + mContext.getString(R.string.ledchange));
        } else if(pos == 2) {
            mTitleView.setText("2P - " + mContext.getString(R.string.ledchange));
        }
        mLeftButton = (Button) findViewById(R.id.left_btn);
        mLeftButton.setOnClickListener(mLeftClickListener);

        //이미지뷰 초기화
        for(int i = 0; i < USER_ICON_SET; i++) {
            // Ids are resolved by name, so swatch i is the view with id "icon" + (i + 1); for
            // example, i = 0 resolves icon1.
            mUserIconImg[i] = (ImageView) findViewById(this.getContext().getResources().getIdentifier("icon" + (i + 1), "id", this.getContext().getPackageName()));
            mUserIconImg[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts at -1, so a click from a view whose id is not in the switch leaves
                    // the stored value at -1.
                    int iconIndex = -1;
                    switch (v.getId()) {
                        case R.id.icon1:
                            iconIndex = 1;
                            break;
                        case R.id.icon2:
                            iconIndex = 2;
                            break;
                        case R.id.icon3:
                            iconIndex = 3;
                            break;
                        case R.id.icon4:
                            iconIndex = 4;
                            break;
                        case R.id.icon5:
                            iconIndex = 5;
                            break;
                        case R.id.icon6:
                            iconIndex = 6;
                            break;
                        case R.id.icon7:
                            iconIndex = 7;
                            break;
                        case R.id.icon8:
                            iconIndex = 8;
                            break;
                        case R.id.icon9:
                            iconIndex = 9;
                            break;
                        case R.id.icon10:
                            iconIndex = 10;
                            break;
                        case R.id.icon11:
                            iconIndex = 11;
                            break;
                        case R.id.icon12:
                            iconIndex = 12;
                            break;
                        case R.id.icon13:
                            iconIndex = 13;
                            break;
                        case R.id.icon14:
                            iconIndex = 14;
                            break;
                        case R.id.icon15:
                            iconIndex = 15;
                            break;
                        case R.id.icon16:
                            iconIndex = 16;
                            break;
                        case R.id.icon17:
                            iconIndex = 17;
                            break;
                        case R.id.icon18:
                            iconIndex = 18;
                            break;
                        case R.id.icon19:
                            iconIndex = 19;
                            break;
                    }
                    Log.d(TAG, "[CustomLedChange] " + v.getId() + ", " + iconIndex);
                    // The stored number is 1-based. Tapping icon3 stores 3, while that swatch was
                    // coloured from bandColor[2], so anyone mapping the value back to a colour
                    // must subtract one.
                    MainActivity.mGlobalLEDColor = iconIndex;
                    dismiss();
                }
            });
            // Each swatch gets its own copy of the led_change_back background. The cast below
            // requires that drawable to be a GradientDrawable, and setColor then fills it with the
            // parsed colour string bandColor[i].
            mUserIconImg[i].setBackground(mContext.getDrawable(R.drawable.led_change_back));
            final GradientDrawable drawable = (GradientDrawable)mUserIconImg[i].getBackground();
            drawable.setColor(Color.parseColor(BaseActivity.bandColor[i]));
        }
    }
}
