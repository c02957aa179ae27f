/*
 * Runs the account screen: it signs the user in with Google through Firebase Auth, syncs the
 * user's Firestore document into fields, preferences and the local music table, and lets the user
 * change icon and nickname. onCreate lays out the views and calls signIn when online. signIn
 * either starts the Google sign-in activity, whose result reaches onActivityResult and then
 * firebaseAuthWithGoogle, or goes straight to setCurrentTimeToServer. From there the chain runs
 * getPurchaseListFromServer and then getUserDataFromServer. All dialogs share five fields that
 * dismiss_allDlg closes before any new dialog opens. The static nickname and icon fields carry
 * values between this screen and its edit dialogs.
 */
package com.obviza.klab_dancev2;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.api.ApiException;
import com.obviza.klab_dancev2.Common.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Preference helpers such as setShopPreferences and getUserIconPref, and the pool and mSoundPing
 * used by the back button, are not declared here and come from BaseActivity.
 */
public class UserActivity extends BaseActivity {

	private final String TAG = "KLAB_User";

	private GoogleSignInOptions gso;
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * signIn passes this code to startActivityForResult, and onActivityResult acts only on a
	 * result with the same code.
	 */
	public int RC_SIGN_IN = 9001; // request code

	private FirebaseAuth mAuth;

	/**
	 * Both counters mirror the server's credit and change_count fields. ChangeNumberListener
	 * lowers mChangeCount by one per change and refuses once it reaches 0.
	 */
	public int mCredit = 0;
	public int mChangeCount = 0;

	/**
	 * The two dates are null until getPurchaseListFromServer reads them. If either timestamp is
	 * missing there, both are set to the current time.
	 */
	public boolean mUnlimited = false;
	public Date mUnlimited_date = null;
	public Date mRecentTime = null;

	/**
	 * mMonthlyPlanAvailable is true only when recent_time is strictly before unlimited_date.
	 * mPreviousMonthlyPlanAvailable is only reset on logout.
	 */
	public boolean mPreviousMonthlyPlanAvailable = false;
	public boolean mMonthlyPlanAvailable = false;

	/**
	 * The defaults are the text "null", not Java null, and a null server value is stored as the
	 * same text, so a missing value and a null one look alike.
	 */
	public String mServerIMEI = "null";
	public String mServerNumber = "null";
	public String mDeviceIMEI = "null";
	public String mDeviceNumber = "null";

	/**
	 * Wraps the local music table that the sync fills; signOut drops that table.
	 */
	private DBHelper dbHelper;
	public Vibrator vibrator;
	private boolean isKorean = false;
	private String locale;


	private FrameLayout mLoginFrame;
	private ImageView mUserTopLogo;
	private ImageView mUserBackBtn;
	private ImageView mUserNickImg;
	private TextView mUserAnnounce;
	private TextView mUserNickText;
	private TextView mUserAccText;
	private TextView mAppInfoText;
	private ImageView mUserNickModify1;
	private ImageView mUserNickModify2;

	/**
	 * Each server method reassigns this from FirebaseFirestore.getInstance before use, and the
	 * listeners use whatever instance was set last.
	 */
	private FirebaseFirestore db;

	private CustomProgressDialog customProgressDialog;

	/**
	 * dismiss_allDlg closes all five of these, and every path that opens a dialog calls it first,
	 * so at most one of them shows at a time.
	 */
	private CustomDialog dialog;
	private CustomProgressDialog progress;
	private CustomNickImgDialog nickImgDialog;
	private CustomNickEditDialog nickEditDialog;

	/**
	 * The same request code is used for both the READ_PHONE_NUMBERS and the READ_PHONE_STATE
	 * requests in getDeviceNumber.
	 */
	private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0;

	private boolean mBackCancelBlock = false;




	/**
	 * Closes the dialogs and keeps this screen open.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss_allDlg();
		}
	};


	/**
	 * Closes the dialogs and then finishes this screen; the error popups and the back-button
	 * prompt use it.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss_allDlg();
			finish();
		}
	};

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an existing SplashActivity in the task is brought forward and
	 * the activities above it, this one included, are removed. The dialog is not dismissed here.
	 */
	private View.OnClickListener permissionChangeFinishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent in = new Intent(getApplicationContext(), SplashActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);

		}
	};


	/**
	 * When changes remain, writes this device's number and UUID to the user document, lowers the
	 * count and writes it back, then reloads the profile. The three server calls are not chained,
	 * so their order on the server is not fixed, and failures are ignored. For example, a count of
	 * 3 becomes 2 both locally and on the server. At 0 an error dialog is shown whose button logs
	 * out.
	 */
	private View.OnClickListener ChangeNumberListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			mBackCancelBlock = false;
			if(mChangeCount > 0) {

				DialogDismisser.dismiss(dialog);

				// If checkFivePermissions fails, both getters show the permission dialog and
				// return null, so null values are written.
				Map<String, Object> autoChange = new HashMap<>();
				autoChange.put("device_number", getDeviceNumber());
				autoChange.put("device_imei", getDeviceIMEI());
				db.collection(getString(R.string.db_user_collection_name)).document(mAuth.getCurrentUser().getEmail())
						.update(autoChange)
						.addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
							}
						}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {

					}
				});

				// The decrement comes before the write so that the server receives the new value.
				mChangeCount--;

				db.collection(getString(R.string.db_user_collection_name)).document(mAuth.getCurrentUser().getEmail())
						.update("change_count", mChangeCount)
						.addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
							}
						}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
					}
				});


				getUserDataFromServer();
			} else {

				dismiss_allDlg();
				dialog = new CustomDialog(UserActivity.this, getString(R.string.ERROR), getString(R.string.change_id_notok), LogoutListener, getString(R.string.OK));
				dialog.setCancelable(false);
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.show();
			}
		}
	};


	/**
	 * Clears credit and unlimited both in memory and in the shop preferences, and puts the profile
	 * views back to their "-" and icon 0 placeholders. setUserNickImg and setUserNickText also
	 * write the static fields and preferences. signOut then ends the session and finishes the
	 * screen.
	 */
	private View.OnClickListener LogoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			DialogDismisser.dismiss(dialog);
			mPreviousMonthlyPlanAvailable = false;
			mBackCancelBlock = false;
			mCredit = 0;
			mUnlimited = false;
			setShopPreferences(mCredit, mUnlimited);
			setUserNickText("-");
			setUserNickImg(0);
			setUserAccText("-");
			signOut();
		}
	};


	/**
	 * Depends on gso having been built in onCreate or signOut, since it only creates the client
	 * from it.
	 */
	private void accountLogin() {

		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		mAuth = FirebaseAuth.getInstance();

		signIn();

	}

	/**
	 * Only a successful task stores the ID preference and starts the server sync, as signIn does for
	 * a user already signed in. A failed task leaves the screen unchanged.
	 */
	private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

		// The ID token is present because gso is built with requestIdToken. No access token is
		// passed.
		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {

						if (task.isSuccessful() == true) {

							FirebaseUser user = mAuth.getCurrentUser();
							setIDPreferences(user.getEmail());

							setCurrentTimeToServer();
						}
					}
				});
	}

	/**
	 * Returns the SIM line number, or falls back to getDeviceIMEI's UUID when that number is null.
	 * It returns null after showing the permission dialog when checkFivePermissions fails, because
	 * the fallback then fails too.
	 */
	private String getDeviceNumber() {

		String retVal = null;

		if (checkFivePermissions() == false) {

			dismiss_allDlg();
			dialog = new CustomDialog(this, getString(R.string.permission_change_title), getString(R.string.permission_change),
					permissionChangeFinishListener, getString(R.string.quit_title));
			dialog.setCancelable(false);
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.show();
		} else {

			TelephonyManager tMgr = null;

			// From API level R the line number needs READ_PHONE_NUMBERS, and below it
			// READ_PHONE_STATE. requestPermissions only starts the prompt, so getLine1Number runs
			// right after in this same call, whatever the user answers.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

				tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
				}

			} else {
				tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
				}

			}

			retVal = tMgr.getLine1Number();
			Log.d(TAG, "[getDeviceNumber] From Device: " + retVal);
		}

		// For example, a device with no number stored on the SIM returns null here and gets the
		// UUID instead.
		if(retVal == null) {
			retVal = getDeviceIMEI();
		}

		return retVal;
	}
	/**
	 * After a successful sign-in task, opens this screen again when no ID preference is stored and
	 * the shop otherwise. A failed task throws ApiException, which is caught and ignored.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			Intent in = new Intent();
			String IDpref = getIDreferencesStr();

			if (IDpref == null || IDpref.isEmpty()) {
				in.setClass(getApplicationContext(), UserActivity.class);
			} else {
				in.setClass(getApplicationContext(), ShopActivity.class);
			}
			startActivity(in);
		} catch (ApiException e) {
		}
	}

	private void moveActivity() {
		Intent in = new Intent();
		in.setClass(getApplicationContext(), ShopActivity.class);
		startActivity(in);
		finish();
	}

	private void setUserAccText(String name) {
		mUserAccText.setText(name);
	}

	/**
	 * Stores the number in the static field and in the preference before it touches any view, even
	 * when the number is negative. 0 hides the image. A negative number changes nothing on screen.
	 * Numbers 1 to 9 are padded to two digits, so 7 loads drawable usericon_07 and 12 loads
	 * usericon_12. With an icon shown, the notice asks for a nickname while the nickname is "" or
	 * "-".
	 */
	private void setUserNickImg(int imgNo) {
		int resId;
		mGlobalUserIconNo = imgNo;
		setUserIconPref(imgNo);

		if (imgNo == 0) {
			mUserNickImg.setVisibility(View.GONE);
		} else if (imgNo > 0) {
			mUserNickImg.setVisibility(View.VISIBLE);
			if (imgNo < 10) {
				resId = getResources().getIdentifier("usericon_0" + imgNo, "drawable",
						getPackageName());
			} else {
				resId = getResources().getIdentifier("usericon_" + imgNo, "drawable",
						getPackageName());
			}
			mUserNickImg.setImageDrawable(getDrawable(resId));
			if(mGlobalUserNickname.equals("") == true || mGlobalUserNickname.equals("-") == true) {
				mUserAnnounce.setText(getString(R.string.nickname_nick));
				mUserAnnounce.setVisibility(View.VISIBLE);
			} else {
				mUserAnnounce.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both "" (the initial value) and "-" (the placeholder) count as no nickname in every check on
	 * this screen.
	 */
	public static String mGlobalUserNickname = "";

	/**
	 * 0 means no icon, and setUserNickImg hides the image for it.
	 */
	public static int mGlobalUserIconNo = 0;

	/**
	 * Keeps the static field, the preference and the view in step; the nickname dialog's dismiss
	 * listener reads the static field back.
	 */
	private void setUserNickText(String nick) {
		mGlobalUserNickname = nick;
		setUserNicknamePref(nick);
		mUserNickText.setText(nick);
	}

	/**
	 * Does nothing while mAuth is null. With no Firebase user it starts the Google sign-in
	 * activity. With a Firebase user it stores the email as the ID preference and starts the sync
	 * at once, with no Google prompt.
	 */
	private void signIn() {
		if (mAuth != null) {
			FirebaseUser currentUser = mAuth.getCurrentUser();
			if (currentUser == null) {
				startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
			} else {
				setIDPreferences(currentUser.getEmail());
				setCurrentTimeToServer();
			}
		}
	}

	/**
	 * The local table is dropped before either sign-out. The Google client is rebuilt with the
	 * same options as onCreate before its signOut is called. The completion listener clears the
	 * unlimited preference and finishes the screen whether or not the Google sign-out succeeded.
	 */
	private void signOut() {

		mUserAnnounce.setVisibility(View.GONE);

		dbHelper.dropTable(this, dbHelper.getReadableDatabase());

		mAuth.signOut();

		GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		gsoBuilder.requestIdToken(getString(R.string.default_web_client_id));
		gsoBuilder.requestEmail();
		gso = gsoBuilder.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		mGoogleSignInClient.signOut()
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						setUnlimitedPreferences(false);
						finish();
					}
				});
	}

	/**
	 * True only when the active network is Wi-Fi or mobile data. Any other network type, or no
	 * active network, gives false.
	 */
	public boolean checkWIFIorData() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Only closes the dialogs; the fields keep their objects, so later null checks on them, as in
	 * getUserDataFromServer, still see the old dialogs.
	 */
	public void dismiss_allDlg() {
		DialogDismisser.dismiss(dialog);
		DialogDismisser.dismiss(progress);
		DialogDismisser.dismiss(customProgressDialog);
		DialogDismisser.dismiss(nickImgDialog);
		DialogDismisser.dismiss(nickEditDialog);
	}

	/**
	 * Mirrors the music collection into the local table. A hidden document deletes its local row.
	 * A visible document is added only when no row with its ID exists, so existing rows keep their
	 * local columns. The progress dialog closes only when the read succeeds; a failure shows the
	 * server error popup instead.
	 */
	public void getAllMusicListFromServer() {

		if (checkWIFIorData() == false) {
			return;
		}

		dismiss_allDlg();
		customProgressDialog = new CustomProgressDialog(UserActivity.this);
		customProgressDialog.setMessage(getString(R.string.server_loading));
		customProgressDialog.setCancelable(false);
		customProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		customProgressDialog.show();

		db = FirebaseFirestore.getInstance();
		db.collection(getString(R.string.db_collection_name)).get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (task.isSuccessful()) {
							for (QueryDocumentSnapshot document : task.getResult()) {
								if (document.getId().equals("0000") == false) {
									// The document IDs are parsed as integers, so any ID other
									// than "0000" that is not numeric throws NumberFormatException
									// inside this callback.
									int musicID = Integer.parseInt(document.getId());
									boolean isVisible;
									Cursor cursor;
									// For example, ID "9012" takes this branch, which reads count
									// and song and stores "null" for the duration, free and kmd
									// fields, while "0153" parses to 153 and takes the other
									// branch.
									if (musicID >= 9000) {
										// isVisible is true when the server field "hide" is the
										// string "false". The true branch adds the row, and the
										// false branch deletes any local row with this ID.
										isVisible = document.get("hide").toString().equals("false");
										String id = document.get("id").toString();
										String artist;
										String filename;
										String star;
										String title;
										String artistKo;
										String titleKo;
										String price;
										String song;
										String count;
										// dbHelper.delete(id) runs once for each matching row the
										// cursor returns.
										if (isVisible == false) {
											cursor = dbHelper.getWritableDatabase().rawQuery("SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE " +
													"WHERE KDANCE_TABLE._ID = ?;", new String[]{id});
											if (cursor.getCount() != 0) {
												if (cursor.moveToFirst()) {
													do {
														dbHelper.delete(id);
													} while (cursor.moveToNext());

												}
											}
										} else {
											artist = document.get("artist").toString();
											filename = document.get("filename").toString();
											star = document.get("star").toString();
											title = document.get("title").toString();
											titleKo = document.get("title_ko").toString();
											artistKo = document.get("artist_ko").toString();

											count = document.get("count").toString();
											song = document.get("song").toString();
											price = document.get("price").toString();

											// The query only checks whether the row exists; when
											// it does, nothing is changed.
											cursor = dbHelper.getReadableDatabase().rawQuery("SELECT KDANCE_TABLE.DOWNLOAD, KDANCE_TABLE.BOUGHT " +
													"FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;", new String[]{id});

											if (cursor.getCount() != 0) {
												if (cursor.moveToFirst()) {
													do {
														String download = cursor.getString(0);
														String bought = cursor.getString(1);
													} while (cursor.moveToNext());
												}
											} else {

												// Both branches pass price in the same position;
												// this one passes count and song as the last two
												// arguments, and the other passes "null" there.
												MusicData musicData = new MusicData(id, title, titleKo, artist, artistKo, "null", "null", "null", star, "null", filename, "null", "null", "false", "null", "0", "null",
														"null", "null", "null", "null", "null", "false", "false", price, count, song);

												dbHelper.add(musicData);

											}
										}
									} else {
										// A missing field makes get return null and toString
										// throw, which ends the loop for the remaining documents.
										isVisible = document.get("hide").toString().equals("false");
										String id = document.get("id").toString();
										String artist;
										String duration;
										String filename;
										String free;
										String star;
										String title;
										String kmd;
										String artistKo;
										String titleKo;
										String durationHalf;
										String durationHighlight;
										String price;

										if (isVisible == false) {
											cursor = dbHelper.getWritableDatabase().rawQuery("SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE " +
													"WHERE KDANCE_TABLE._ID = ?;", new String[]{id});
											if (cursor.getCount() != 0) {
												if (cursor.moveToFirst()) {
													do {
														dbHelper.delete(id);
													} while (cursor.moveToNext());

												}
											}
										} else {
											artist = document.get("artist").toString();
											duration = document.get("duration").toString();
											filename = document.get("filename").toString();
											free = document.get("free").toString();
											star = document.get("star").toString();
											title = document.get("title").toString();
											kmd = document.get("kmd").toString();
											titleKo = document.get("title_ko").toString();
											artistKo = document.get("artist_ko").toString();
											durationHalf = document.get("duration_half").toString();
											durationHighlight = document.get("duration_highlight").toString();
											price = document.get("price").toString();

											cursor = dbHelper.getReadableDatabase().rawQuery("SELECT KDANCE_TABLE.DOWNLOAD, KDANCE_TABLE.BOUGHT " +
													"FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;", new String[]{id});

											if (cursor.getCount() != 0) {
												if (cursor.moveToFirst()) {
													do {
														String download = cursor.getString(0);
														String bought = cursor.getString(1);
													} while (cursor.moveToNext());
												}
											} else {

												MusicData musicData = new MusicData(id, title, titleKo, artist, artistKo, duration, durationHalf, durationHighlight, star, free, filename,
														kmd, "null", "false", "null", "0", "null",
														"null", "null", "null", "null", "null", "false", "false", price, "null", "null");

												dbHelper.add(musicData);
											}
										}
									}
									// Both branches assign the cursor, so it is closed exactly
									// once for each document that is not skipped.
									cursor.close();
								}
							}
							dbHelper.showAll();
							dismiss_allDlg();
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						serverError_pupup();
					}
				});
	}

	/**
	 * Returns CommonUtils.getDevicesUUID for the application context, or null after showing the
	 * permission dialog when checkFivePermissions fails.
	 */
	public String getDeviceIMEI() {

		String retVal = null;

		if (checkFivePermissions() == false) {

			dismiss_allDlg();
			dialog = new CustomDialog(this, getString(R.string.permission_change_title), getString(R.string.permission_change),
					permissionChangeFinishListener, getString(R.string.quit_title));
			dialog.setCancelable(false);
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.show();
		} else {
			retVal = CommonUtils.getDevicesUUID(getApplicationContext());
		}

		return retVal;
	}


	public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Needs a signed-in Firebase user, because it reads the email without a null check. An
	 * existing document is walked field by field, the shop preferences are updated, and
	 * getUserDataFromServer is called. A missing document is created with defaults first. A failed
	 * read shows the server error popup.
	 */
	public void getPurchaseListFromServer() {

		String user_email = mAuth.getCurrentUser().getEmail();

		db = FirebaseFirestore.getInstance();
		db.collection(getString(R.string.db_user_collection_name)).document(user_email)
				.get()
				.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
					@Override
					public void onComplete(Task<DocumentSnapshot> task) {

						if (task.isSuccessful()) {

							DocumentSnapshot document = task.getResult();

							if (document.exists()) { // document exists

								// For example, a recent_time one day before unlimited_date sets
								// mMonthlyPlanAvailable to true, and equal times set it to false.
								// In the catch path both dates become now, and
								// mMonthlyPlanAvailable keeps its earlier value.
								try {
									mUnlimited_date = document.getTimestamp("unlimited_date").toDate();
									mRecentTime = document.getTimestamp("recent_time").toDate();

									SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

									if (mRecentTime.before(mUnlimited_date)) {
										mMonthlyPlanAvailable = true;
									} else {
										mMonthlyPlanAvailable = false;
									}

								} catch (Exception e) {
									mUnlimited_date = new Date();
									mRecentTime = mUnlimited_date;
								}

								Map<String, Object> userList = document.getData();
								// The fields arrive in the map's order, so a maintainer must not
								// rely on one key being handled before another. Every key not
								// matched by an earlier test, including unlimited_date and
								// recent_time, reaches the last branch and is used as a music row
								// ID.
								for (Map.Entry<String, Object> elem : userList.entrySet()) {

									String key = elem.getKey();
									Object value = elem.getValue();

									if (key.equals("unlimited")) {
										mUnlimited = Boolean.parseBoolean(value.toString());
									} else if (key.equals("credit")) {
										mCredit = Integer.parseInt(value.toString());
									} else if (key.contains("_gpa")) {
										// _gpa keys are skipped
									} else {

										// The server's stored value is kept in mServerIMEI, and
										// the field is then overwritten with this device's UUID on
										// every read. The write is not awaited, and its failure is
										// ignored.
										if (key.equals("device_imei")) {

											mDeviceIMEI = getDeviceIMEI();

											if (value == null) {
												mServerIMEI = "null";
											} else {
												mServerIMEI = value.toString();
											}

											Map<String, Object> autoSet = new HashMap<>();
											autoSet.put("device_imei", mDeviceIMEI);
											db.collection(getString(R.string.db_user_collection_name))
													.document(user_email)
													.update(autoSet)
													.addOnSuccessListener(new OnSuccessListener<Void>() {
														@Override
														public void onSuccess(Void aVoid) {
														}
													}).addOnFailureListener(new OnFailureListener() {
												@Override
												public void onFailure(Exception e) {
												}
											});
										} else if (key.equals("device_number")) {

											// The same pattern as device_imei: the old server
											// value goes to mServerNumber, and the field is
											// overwritten with this device's number.
											mDeviceNumber = getDeviceNumber();

											if (value == null) {
												mServerNumber = "null";
											} else {
												mServerNumber = value.toString();
											}

											Map<String, Object> autoSet = new HashMap<>();
											autoSet.put("device_number", mDeviceNumber);
											db.collection(getString(R.string.db_user_collection_name))
													.document(user_email)
													.update(autoSet)
													.addOnSuccessListener(new OnSuccessListener<Void>() {
														@Override
														public void onSuccess(Void aVoid) {
														}
													}).addOnFailureListener(new OnFailureListener() {
												@Override
												public void onFailure(Exception e) {
												}
											});
										} else if (key.equals("change_count")) {
											// A value that is not an integer throws here and is
											// not caught, which stops the rest of this callback.
											mChangeCount = Integer.parseInt(value.toString());
											setChangeCountPreferences(mChangeCount);
										} else if (key.contains("_downloaded")) {
											// _downloaded keys are skipped
										} else if (key.contains("user_icon")) {
											setUserNickImg(Integer.parseInt(value.toString()));
										} else if (key.contains("user_nickname")) {
											setUserNickText(value.toString());
										} else {

											// Boolean.parseBoolean gives true only for "true", in
											// any case, so any other value marks the row as not
											// bought. Any exception from the update is swallowed.
											try {
												Boolean isBought = Boolean.parseBoolean(value.toString());
												dbHelper.update("BOUGHT", key, isBought);
												dbHelper.showData(key);
											} catch (Exception e) {
												// pass
											}
										}
									}
								}

								// Runs after the loop, so the preferences get the final credit and
								// unlimited values.
								setShopPreferences(mCredit, mUnlimited);
								getUserDataFromServer();

							} else {

								// unlimited_date is set 100000 ms before now, while recent_time is
								// the server's time, so the next read finds recent_time later and
								// mMonthlyPlanAvailable is false. setShopPreferences here uses the
								// in-memory fields, which are 0 and false unless an earlier read
								// changed them. change_count starts at 10, the icon at 0 and the
								// nickname at "".
								Map<String, Object> newUser = new HashMap<>();
								newUser.put("unlimited", false);

								long mNow = System.currentTimeMillis();

								newUser.put("unlimited_date", new Date(mNow - 100000));
								newUser.put("credit", 0);
								setShopPreferences(mCredit, mUnlimited);
								mDeviceIMEI = getDeviceIMEI();
								mDeviceNumber = getDeviceNumber();
								newUser.put("device_imei", mDeviceIMEI);
								newUser.put("device_number", mDeviceNumber);
								newUser.put("change_count", 10);
								newUser.put("recent_time", FieldValue.serverTimestamp());
								newUser.put("user_icon", 0);
								newUser.put("user_nickname", "");
								db.collection(getString(R.string.db_user_collection_name)).document(user_email).set(newUser)
										.addOnSuccessListener(new OnSuccessListener<Void>() {
											@Override
											public void onSuccess(Void aVoid) {
												getUserDataFromServer();
											}
										}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(Exception e) {
										serverError_pupup();
									}
								});

							}
						} else {
							serverError_pupup();
						}
					}
				});
	}

	/**
	 * Refreshes the nickname, icon, account text and notice from the user document. It returns at
	 * once when offline. A new progress dialog is created and shown only when customProgressDialog
	 * has never been set. An unsuccessful read does nothing and leaves any dialog as it is.
	 */
	public void getUserDataFromServer() {

		if (checkWIFIorData() == false) {
			return;
		}

		dismiss_allDlg();
		if (customProgressDialog == null) {
			customProgressDialog = new CustomProgressDialog(UserActivity.this);
			customProgressDialog.setCancelable(false);
			customProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			customProgressDialog.show();
		}
		customProgressDialog.setMessage(getString(R.string.server_usercheck));

		db = FirebaseFirestore.getInstance();
		String user_email = mAuth.getCurrentUser().getEmail();

		db.collection(getString(R.string.db_user_collection_name)).document(user_email)
				.get()
				.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
					@Override
					public void onComplete(Task<DocumentSnapshot> task) {

						if (task.isSuccessful()) {

							DocumentSnapshot document = task.getResult();

							Log.d(TAG, "[getUserDataFromServer] User Exist, look for icon and nick");

							// Track which profile fields exist; a field that is present but empty
							// still counts as set.
							boolean is_user_icon_set = false;
							boolean is_user_nickname_set = false;

							if (document.exists()) { // document exists

								Map<String, Object> userList = document.getData();
								for (Map.Entry<String, Object> elem : userList.entrySet()) {

									String key = elem.getKey();
									Object value = elem.getValue();

									if (key.equals("user_icon")) {
										setUserNickImg(Integer.parseInt(value.toString()));
										is_user_icon_set = true;
										Log.d(TAG, "[getUserDataFromServer] User got icon: " + value.toString());
									} else if (key.equals("user_nickname")) {
										setUserNickText(value.toString());
										is_user_nickname_set = true;
										Log.d(TAG, "[getUserDataFromServer] User nick: " + value.toString());
									}
								}

								// The defaults are applied before the notice is chosen, because
								// setUserNickImg can change the notice and the block below must
								// decide last. For example, with a user_icon of 3 and no
								// user_nickname, the icon shows, the nickname becomes "-" and the
								// notice asks for a nickname.
								if(is_user_icon_set == false) {
									setUserNickImg(0);
								}
								if(is_user_nickname_set == false) {
									setUserNickText("-");
								}
								if(is_user_icon_set == true && is_user_nickname_set == false) {
									mUserAnnounce.setText(getString(R.string.nickname_nick));
									mUserAnnounce.setVisibility(View.VISIBLE);
								} else if(is_user_icon_set == false && is_user_nickname_set == true) {
									mUserAnnounce.setText(getString(R.string.nickname_image));
									mUserAnnounce.setVisibility(View.VISIBLE);
								} else if(is_user_icon_set == false && is_user_nickname_set == false) {
									mUserAnnounce.setText(getString(R.string.nickname));
									mUserAnnounce.setVisibility(View.VISIBLE);
									Log.d(TAG, "[getUserDataFromServer] User icon and nick not set");
								} else if(is_user_icon_set == true && is_user_nickname_set == true) {
									mUserAnnounce.setVisibility(View.GONE);
									Log.d(TAG, "[getUserDataFromServer] User icon and nick all set");
								}

								if (mAuth == null) {
									setUserAccText("-");
								} else {
									setUserAccText(mAuth.getCurrentUser().getEmail());
								}
							} else {

								Log.d(TAG, "[getUserDataFromServer] No User, pass");

								setUserNickText("-");
								setUserAccText("-");
								setUserNickImg(0);
							}

							dismiss_allDlg();
						}
					}
				});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_SIGN_IN) {
			try {
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				// A cancelled or failed sign-in shows an error dialog, whose button finishes the
				// activity. Any exception finishes it at once.
				if (result.isSuccess()) {
					GoogleSignInAccount account = result.getSignInAccount();
					firebaseAuthWithGoogle(account);
				} else {
					Log.w(TAG, "Google sign in canceled");

					dismiss_allDlg();
					dialog = new CustomDialog(this, getString(R.string.game_login_error_title), getString(R.string.game_login_error), rightListener, getString(R.string.OK));
					dialog.setCancelable(true);
					dialog.getWindow().setGravity(Gravity.CENTER);
					dialog.show();
				}
			} catch (Exception e) {
				finish();
			}
		}
	}



	/**
	 * Back is ignored while the shared dialog is showing. Otherwise the screen finishes without
	 * the nickname and icon check that the on-screen back button makes.
	 */
	@Override
	public void onBackPressed() {

		if (dialog != null && dialog.isShowing() == true) {

		} else{

			finish();
		}
	}

	/**
	 * The order matters: the layout is set before views are found, the auth objects exist before
	 * the listeners can use them, and dbHelper is created before signIn because the sync writes to
	 * the local table.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


		GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		gsoBuilder.requestIdToken(getString(R.string.default_web_client_id));
		gsoBuilder.requestEmail();
		gso = gsoBuilder.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		mAuth = FirebaseAuth.getInstance();

		Point screenSizePoint = CommonUtils.screenSize(getApplicationContext());

		CommonUtils.log("w: " + screenSizePoint.x + " h: " + screenSizePoint.y);

		locale = Locale.getDefault().getDisplayLanguage();
		isKorean = (locale.equals("한국어"));

		FrameLayout.LayoutParams layoutParams = null;

		mLoginFrame = findViewById(R.id.user_frame);
		layoutParams = (FrameLayout.LayoutParams) mLoginFrame.getLayoutParams();
		// The screen size is also saved into MainActivity's static width and height, and every
		// size below is derived from them.
		MainActivity.mGlobalWidth = layoutParams.width = screenSizePoint.x;
		MainActivity.mGlobalHeight = layoutParams.height = screenSizePoint.y;

		mLoginFrame.setLayoutParams(layoutParams);

		mUserTopLogo = findViewById(R.id.user_logo);
		mUserTopLogo.setImageDrawable(getResources().getDrawable(R.drawable.top_bar));
		layoutParams = (FrameLayout.LayoutParams) mUserTopLogo.getLayoutParams();
		// For example, a width of 1080 gives a logo 1026 wide and 64 high with a top margin of 12.
		// The buttons then get a size of 52 and a top margin of 18, and the back button's left
		// margin is 52 * 9 + 26 = 494.
		layoutParams.width = (int) (MainActivity.mGlobalWidth - MainActivity.mGlobalWidth * 0.05f);
		layoutParams.height = layoutParams.width / 16;
		layoutParams.topMargin = layoutParams.height / 5;
		mUserTopLogo.setLayoutParams(layoutParams);

		int topbar_buttonsize = 0;
		int topbar_buttontopmargin = 0;
		topbar_buttontopmargin = layoutParams.topMargin;
		topbar_buttontopmargin += topbar_buttontopmargin / 2;
		topbar_buttonsize = layoutParams.height - layoutParams.height / 5;

		mUserBackBtn = findViewById(R.id.user_backbtn);
		mUserBackBtn.setImageDrawable(getResources().getDrawable(R.drawable.goback));
		layoutParams = (FrameLayout.LayoutParams) mUserBackBtn.getLayoutParams();
		layoutParams.width = topbar_buttonsize;
		layoutParams.height = topbar_buttonsize;
		layoutParams.leftMargin = topbar_buttonsize * 9 + topbar_buttonsize / 2;
		layoutParams.topMargin = topbar_buttontopmargin;
		mUserBackBtn.setLayoutParams(layoutParams);
		mUserBackBtn.bringToFront();

		// Vibrates for 100 ms and plays the ping. It leaves only when the nickname preference is
		// neither "" nor "-" and the icon preference is not 0. Otherwise it shows a prompt whose
		// two buttons run cancelListener, which stays, and rightListener, which leaves.
		mUserBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				vibrator.vibrate(100);

				pool.play(mSoundPing, 1, 1, 0, 0, 1);

				if(getUserNicknamePref().equals("") == false &&
						getUserNicknamePref().equals("-") == false &&
						getUserIconPref() != 0) {

					finish();
				} else {

					dismiss_allDlg();
					dialog = new CustomDialog(UserActivity.this, getString(R.string.multiusertitle), getString(R.string.multiuser), cancelListener, rightListener,
							getString(R.string.OK), getString(R.string.band_later));
					dialog.getWindow().setGravity(Gravity.CENTER);
					dialog.show();

				}
			}
		});

		mUserNickImg = findViewById(R.id.user_nickimage);
		mUserNickModify1 = findViewById(R.id.user_nickmodify1);
		mUserNickModify2 = findViewById(R.id.user_nickmodify2);
		mUserAnnounce = findViewById(R.id.user_text);
		mUserAnnounce.setVisibility(View.GONE);
		mUserNickText = findViewById(R.id.user_nicktext);
		mUserNickText.setTypeface(Typeface.createFromAsset(getAssets(), "GongGothicMedium.ttf"));
		mUserAccText = findViewById(R.id.user_acctext);
		mUserAccText.setTypeface(Typeface.SERIF);

		mAppInfoText = findViewById(R.id.user_appinfo);
		mAppInfoText.setText("Zling " + getString(R.string.version) + getInstallPackageVersionName() + "\n" + getString(R.string.setting));

		// Needs a network connection. When the icon dialog is dismissed, mGlobalUserIconNo is
		// applied again, which also writes it to the preference, so whatever value is in the
		// static field at that point is what shows.
		mUserNickModify1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss_allDlg();
				if(checkWIFIorData() == false) {
					requireData_pupup();
				} else {
					nickImgDialog = new CustomNickImgDialog(UserActivity.this, cancelListener);
					nickImgDialog.setCancelable(false);
					nickImgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					nickImgDialog.show();

					nickImgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

							Log.d(TAG, "[onDismiss] UserIconNo : " + mGlobalUserIconNo);
							setUserNickImg(mGlobalUserIconNo);


						}
					});
				}
			}
		});
		// On dismiss the static nickname is applied again. A real nickname with no icon asks for
		// an image, a real nickname with an icon hides the notice, and "" or "-" leaves the notice
		// as it was.
		mUserNickModify2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss_allDlg();
				if(checkWIFIorData() == false) {
					requireData_pupup();
				} else {

					nickEditDialog = new CustomNickEditDialog(UserActivity.this, cancelListener);
					nickEditDialog.setCancelable(false);
					nickEditDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					nickEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					nickEditDialog.show();

					nickEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

							Log.d(TAG, "[onDismiss] UserNickname : " + mGlobalUserNickname);
							setUserNickText(mGlobalUserNickname);
							if(mGlobalUserNickname.equals("") == false &&
									mGlobalUserNickname.equals("-") == false) {
								if(mGlobalUserIconNo == 0) {
									mUserAnnounce.setText(getString(R.string.nickname_image));
									mUserAnnounce.setVisibility(View.VISIBLE);
								} else {
									mUserAnnounce.setVisibility(View.GONE);
								}
							}
						}

					});


				}
			}
		});

		dbHelper = new DBHelper(this);

		// Offline, the screen only shows the data popup and never signs in or syncs until it is
		// opened again.
		if(checkWIFIorData() == false) {
			requireData_pupup();
		} else {
			signIn();
		}
	}

	@Override
	public void onDestroy() {
		dismiss_allDlg();
		super.onDestroy();
	}

	/**
	 * Checks the permissions on every resume, including the first one after onCreate. On failure
	 * it closes any open dialog and shows one that cannot be cancelled, whose button restarts
	 * SplashActivity.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);

		if (checkFivePermissions() == false) {
			dismiss_allDlg();
			dialog = new CustomDialog(this, getString(R.string.permission_change_title), getString(R.string.permission_change),
					permissionChangeFinishListener, getString(R.string.quit_title));
			dialog.setCancelable(false);
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.show();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Its OK button only closes the popup, so the screen stays as it was.
	 */
	public void requireData_pupup() {
		dismiss_allDlg();
		dialog = new CustomDialog(UserActivity.this, getString(R.string.data_title), getString(R.string.data), cancelListener, getString(R.string.OK));
		dialog.setCancelable(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Its OK button runs rightListener, so confirming the error also finishes the screen.
	 */
	public void serverError_pupup() {
		dismiss_allDlg();
		dialog = new CustomDialog(UserActivity.this, getString(R.string.ERROR), getString(R.string.server_error_docu), rightListener, getString(R.string.OK));
		dialog.setCancelable(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}


	/**
	 * Returns silently when offline, so no sync happens. The progress dialog shown here stays up
	 * through getPurchaseListFromServer, which opens no dialog, and is closed by dismiss_allDlg
	 * when getUserDataFromServer starts or when an error popup opens.
	 */
	public void setCurrentTimeToServer() {

		Log.d(TAG, "[setCurrentTimeToServer] setCurrentTimeToServer");

		if (checkWIFIorData() == false) {
			return;
		}

		dismiss_allDlg();
		customProgressDialog = new CustomProgressDialog(UserActivity.this);
		customProgressDialog.setMessage(getString(R.string.server_sync));
		customProgressDialog.setCancelable(false);
		customProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		customProgressDialog.show();

		db = FirebaseFirestore.getInstance();
		// Needs a signed-in Firebase user; signIn and firebaseAuthWithGoogle call this only after
		// one exists.
		String user_email = mAuth.getCurrentUser().getEmail();

		// recent_time is updated only when the document exists. getPurchaseListFromServer runs
		// after success, after failure, when the document is missing and when it cannot be read,
		// so a first sign-in still creates the document there.
		if(user_email != null) {
			db.collection(getString(R.string.db_user_collection_name)).document(user_email)
					.get()
					.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
						@Override
						public void onComplete(Task<DocumentSnapshot> task) {
							if (task.isSuccessful()) {
								if (task.getResult().exists() == true) {
									db.collection(getString(R.string.db_user_collection_name)).document(user_email)
											.update("recent_time", FieldValue.serverTimestamp())
											.addOnSuccessListener(new OnSuccessListener<Void>() {
												@Override
												public void onSuccess(Void aVoid) {
													getPurchaseListFromServer();
												}
											}).addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											getPurchaseListFromServer();
										}
									});
								} else {
									getPurchaseListFromServer();
								}
							} else {
								getPurchaseListFromServer();
							}
						}
					});
		}
	}
}
