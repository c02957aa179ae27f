/*
 * Redeems a promo code against Firestore and credits the current user. A click first checks the
 * code's shape. It then reads the series' base document to confirm the series is enabled and to
 * learn how many credits it grants. Next it reads the code's own document to confirm it is unused,
 * and marks it used with the user id and a server timestamp. Only after that succeeds does it
 * merge the new credit total into the user's document. Once that write succeeds, the activity's
 * balance, saved preferences and list are updated and a success dialog is shown. Malformed,
 * disabled, missing or already used codes end in an error dialog. All state lives in the
 * activity's shared fields.
 */
package com.obviza.klab_dancev2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.DocumentSnapshot;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Map;

class PromoClickListener implements View.OnClickListener {
/**
 * The callbacks run later, on completion of each Firestore task, and read and write this
 * activity's db, dialog, balance and adapter fields as they are at that time.
 */
final private ShopActivity activity;
PromoClickListener(ShopActivity activity) {
    this.activity = activity;
}

@Override
public void onClick(View v) {
    final String input = CustomDialogPromo.getPromoCode();
    activity.dismiss_allDlg();
    // Any open dialogs are replaced with a progress dialog that the back button cannot dismiss
    // while the lookups run.
    activity.mProgressDialogPromo = new CustomProgressDialog(activity);
    activity.mProgressDialogPromo.setCancelable(false);
    activity.mProgressDialogPromo.setMessage(activity.getString(R.string.promo_working));
    activity.mProgressDialogPromo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    activity.mProgressDialogPromo.show();
    Log.d("KLAB_Shop", "[PromoCode] " + input);

    // Accepts only 18-character codes starting with KD1, KD3, KD5, KD7 or KD9, and the match is
    // case-sensitive. For example, KD3 followed by 15 more characters passes. A KD2 code, or a KD3
    // code of 17 characters, goes straight to the error popup with no Firestore call.
    if ((input.startsWith("KD1") && input.length() == 18) ||
            (input.startsWith("KD3") && input.length() == 18) ||
            (input.startsWith("KD5") && input.length() == 18) ||
            (input.startsWith("KD7") && input.length() == 18) ||
            (input.startsWith("KD9") && input.length() == 18)) {
        // The three-character prefix picks the collection: it is appended to the collection-name
        // string resource, so each series has its own collection.
        final String promoType = input.substring(0, 3);
        Log.d("KLAB_Shop", "[PromoCode] Prefix: " + promoType + ", Full Code: " + input);

        // first check the base document of the promo series
        activity.db
                .collection(activity.getString(R.string.db_promo_collection_name) + promoType)
                .document(activity.getString(R.string.db_promo_basedocument))
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // A failed read goes to the last else below. A missing base document means the
                // series does not exist.
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // enabled is compared as text, so both a boolean true and the string
                        // "true" pass. Any other value shows the error popup and stops here.
                        String s = document.getData().get("enabled").toString();
                        if (s.equals("true")) {
                            Log.d("KLAB_Shop", "[PromoCode] Enabled: " + document.getData().get("enabled"));
                        } else {
                            Log.d("KLAB_Shop", "[PromoCode] Error, Code Enabled: " + document.getData().get("enabled"));
                            activity.promo_code_error_popup();
                            return;
                        }

                        final String currentUserID = activity.getIDreferencesStr();
                        Log.d("KLAB_Shop", "[PromoCode] Current User: " + currentUserID);

                        // The credits granted per code come from the base document's song field,
                        // parsed as an int.
                        int promoCredit = Integer.parseInt(document.getData().get("song").toString());
                        Log.d("KLAB_Shop", "[PromoCode] K-Star Credits to add: " + promoCredit);
                        // The total is fixed now from the locally held balance. For example, a
                        // balance of 5 and a song value of 10 give 15. That absolute value is
                        // written later; nothing is added on the server.
                        int finalCredit = activity.getStarCoinBalanceInt() + promoCredit;

                        // then check the entered code itself
                        activity.db
                                .collection(activity.getString(R.string.db_promo_collection_name) + promoType)
                                .document(input)
                                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document.exists()) {
                                        // used is also compared as text. Anything other than
                                        // "true" counts as unused and proceeds to redemption.
                                        String s = document.getData().get("used").toString();
                                        if (s.equals("true")) {
                                            Log.d("KLAB_Shop", "[PromoCode] Code already used, fail");
                                            activity.dismiss_allDlg();
                                            // An already used code gets its own title and message
                                            // instead of the generic error popup.
                                            activity.dialog = new CustomDialog(activity, activity.getString(R.string.promo_errortitle), activity.getString(R.string.promo_errorused), activity.rightListener, activity.getString(R.string.OK));
                                            activity.dialog.setCancelable(true);
                                            activity.dialog.getWindow().setGravity(Gravity.CENTER);
                                            activity.dialog.show();
                                        } else {
                                            // mark the code as used, then credit the user
                                            activity.db.collection(activity.getString(R.string.db_promo_collection_name) + promoType)
                                                    .document(input)
                                                    .update("date", FieldValue.serverTimestamp(), "used", true, "id", currentUserID)
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            // This runs only once the code document update has
                                                            // succeeded. A failed update goes to the failure
                                                            // listener below, and no credit is written.
                                                            Log.d("KLAB_Shop", "[PromoCode] Registered: " + currentUserID + ", " + FieldValue.serverTimestamp());

                                                            // The map holds the new total under credit and the
                                                            // full code under a key equal to its prefix. For
                                                            // example, a KD3 code is stored under KD3, so a
                                                            // later code of the same series replaces it in the
                                                            // user document.
                                                            Map<String, Object> SetPromoObject = new HashMap<>();
                                                            SetPromoObject.put("credit", finalCredit);
                                                            SetPromoObject.put(promoType, input);
                                                            String ID = activity.getIDreferencesStr();
                                                            activity.db = FirebaseFirestore.getInstance();
                                                            // SetOptions.merge() writes only these two keys and
                                                            // keeps the user document's other fields. It creates
                                                            // the document if it does not exist.
                                                            activity.db.collection(activity.getString(R.string.db_user_collection_name))
                                                                    .document(ID).set(SetPromoObject, SetOptions.merge())
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void aVoid) {
                                                                            Log.d("KLAB_Shop", "[PromoCode] Song add successfully finished to: " + ID);
                                                                            DialogDismisser.dismiss(activity.dialogPromo);
                                                                            // Local state changes only after the server write:
                                                                            // the balance field, the saved preferences (together
                                                                            // with mUnlimited) and the list, which is redrawn.
                                                                            activity.mCredit = finalCredit;
                                                                            activity.setShopPreferences(activity.mCredit, activity.mUnlimited);
                                                                            activity.adapter.notifyDataSetChanged();
                                                                            activity.dismiss_allDlg();
                                                                            activity.dialog = new CustomDialog(activity, activity.getString(R.string.promo_ok_title), activity.getString(R.string.promo_ok), activity.rightListener, activity.getString(R.string.OK));
                                                                            activity.dialog.setCancelable(true);
                                                                            activity.dialog.getWindow().setGravity(Gravity.CENTER);
                                                                            activity.dialog.show();
                                                                        }
                                                                    });
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        // Handles only a failed update of the code document.
                                                        // The user document has not been touched at this
                                                        // point.
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            Log.w("KLAB_Shop", "[PromoCode] Error writing document", e);
                                                            activity.promo_code_error_popup();
                                                        }
                                                    });
                                            }
                                    } else {
                                        // A well-formed code with no document in its series
                                        // collection is treated like an invalid one.
                                        Log.d("KLAB_Shop", "[PromoCode] No such promo");
                                        activity.promo_code_error_popup();
                                    }
                                }
                            }
                        });
                    } else {
                        Log.d("KLAB_Shop", "[PromoCode] No such promo");
                        activity.promo_code_error_popup();
                    }
                } else {
                    // The read's exception is logged before the error popup is shown.
                    Log.d("KLAB_Shop", "[PromoCode] get failed with ", task.getException());
                    activity.promo_code_error_popup();
                }
            }
        });
    } else {
        activity.promo_code_error_popup();
    }
}
}
