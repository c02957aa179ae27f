/*
 * Dismisses dialogs without letting a failure reach the caller. Null dialogs and dialogs that are
 * not showing are skipped. Any exception thrown while checking or dismissing is logged and
 * swallowed, so callers can call it without checking state first.
 */
package com.obviza.klab_dancev2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

public class DialogDismisser {

    /**
     * dismiss dialog
     */
    public static void dismiss(DialogInterface dialog){

        // Null is accepted and ignored, so callers need not test for it.
        if(dialog == null){
            return;
        }

        try {
            // Branches are tested in order and only the first match runs. AlertDialog and
            // ProgressDialog extend Dialog, so they are matched before the general Dialog test. A
            // DialogInterface that is none of the listed types is left untouched.
            if(dialog instanceof AlertDialog){
                AlertDialog alertDialog =(AlertDialog) dialog;
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
            }
            else if(dialog instanceof ProgressDialog){
                ProgressDialog alertDialog =(ProgressDialog) dialog;
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
            }
            else if(dialog instanceof Dialog){
                Dialog alertDialog =(Dialog) dialog;
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
            }
            else if(dialog instanceof CustomDialog) {
                CustomDialog alertDialog = (CustomDialog) dialog;
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
            }
            else if(dialog instanceof CustomDialogPromo) {
                CustomDialogPromo alertDialog = (CustomDialogPromo) dialog;
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
            }
            else if(dialog instanceof CustomProgressBar) {
                CustomProgressBar alertDialog = (CustomProgressBar) dialog;
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
            }
            else if(dialog instanceof CustomProgressDialog) {
                CustomProgressDialog alertDialog = (CustomProgressDialog) dialog;
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
            }
        } catch (Exception e) {
            // The exception is only logged with its message and is not rethrown.
            String TAG = "KLAB_DialogDismisser";
            Log.e(TAG, "[DialogDismisser]" + e.getMessage());
        }
    }

    /**
     * dismiss both dialogs
     */
    public static void dismiss(DialogInterface first, DialogInterface second){
        // Each call catches its own exceptions, so a failure on the first dialog never stops the
        // second from being dismissed.
        dismiss(first);
        dismiss(second);
    }
}
