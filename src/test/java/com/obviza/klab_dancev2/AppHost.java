package com.obviza.klab_dancev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.FirebaseDatabase;
import com.obviza.klab_dancev2.Common.CommonUtils;
import com.obviza.klab_dancev2.Common.SbandCommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The start (not a test): runs the app in Robolectric as a phone would. It launches the manifest's
 * launcher activity, follows the activities that the app starts (handing results back, clearing the top), answers
 * permission requests, and reads commands, one a line, from the file that the property
 * app.commands names, or else from standard input. After each command it prints the front screen.
 * Commands: click ID [N], text ID WORDS, row N, back, key CODE, grant, deny, wait MS, shot FILE.png,
 * band NAME ADDRESS [MOTION_FILE], remote PATH JSON (the other players' phones).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AppHost {

    /** A video plays this long on the phone stand-in. */
    static final int MEDIA_MS = 2000;
    /**
     * Controllers in launch order; the last is the front screen that front, find and print use,
     * and the list is empty once the app has closed.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Request code each controller was started with; -1 marks a plain start, so no result is
     * delivered when it finishes.
     */
    final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
    /**
     * Clock time at which each playing VideoView was first seen, so videos can tell when MEDIA_MS
     * has passed.
     */
    final Map<VideoView, Long> videoStarts = new HashMap<>();
    /**
     * Bands keyed by address; a second band command with the same address replaces the entry, and
     * the linked map keeps the order bands are offered to scans.
     */
    final Map<String, Band> bandsInRange = new LinkedHashMap<>();
    /**
     * Keys join a scan callback's hashCode with a band address, so each band answers each scan
     * callback once.
     */
    final Set<String> scanned = new HashSet<>();
    /**
     * The permission request last answered, so a second grant or deny cannot answer the same
     * request again.
     */
    ShadowActivity.PermissionsRequest answered;
    /**
     * The toast already printed, so print shows each toast once.
     */
    Toast shownToast;

    @Test
    public void run() throws Exception {
        start();
        // An empty or unset app.commands property means commands come from standard input.
        String file = System.getProperty("app.commands", "");
        BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
        // The first screen is printed before any command so the session opens by showing it.
        print();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so command files can carry
            // comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing command is printed and the loop goes on, so one bad line does not end the
            // session; the screen is printed after it either way.
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("[host] " + e);
            }
            print();
        }
    }

    void start() {
        phone();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher activity the package manager finds; get(0) throws if there is
        // none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // -1: the launcher is not started for a result.
        launch(new Intent(launcher).setClassName(app, info.activityInfo.name), -1);
    }

    /** The phone's part: media that plays, a media store with one MP3, Bluetooth on, the band services bindable. */
    void phone() {
        // Every media source reports one hour (3,600,000 ms) and prepares with no delay, so
        // players can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each band service is created for real and its binder registered, so a bindService for
        // that service's intent connects to the live service and its GATT code runs.
        for (Class<? extends Service> service : List.of(BluetoothLeService1.class, BluetoothLeService2.class)) {
            IBinder binder = Robolectric.buildService(service).create().get().onBind(null);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(RuntimeEnvironment.getApplication(), service), new ComponentName(RuntimeEnvironment.getApplication(), service), binder);
        }
        // Real view animations, so the frames that wait draws move them on.
        ShadowView.setUseRealViewAnimations(true);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The phone's media store, holding one MP3. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query, whatever the uri or selection, returns one row laid out in the caller's
         * projection; columns the map lacks come back null. For the projection {TITLE, _ID} the
         * row is {"Phone Song", 5}.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Map<String, Object> song = new HashMap<>();
            song.put(MediaStore.Audio.Media._ID, 5);
            song.put(MediaStore.Audio.Media.ALBUM_ID, 1);
            song.put(MediaStore.Audio.Media.TITLE, "Phone Song");
            song.put(MediaStore.Audio.Media.ARTIST, "Phone Artist");
            song.put(MediaStore.Audio.Media.DURATION, 180000L);
            song.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/phone_song.mp3");
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = song.get(projection[i]);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        /**
         * Writes are ignored: insert returns no uri, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Throws on an empty stack, so print, settle and the wait loop check stack.isEmpty where the
     * app may have closed.
     */
    Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent, int requestCode) {
        try {
            // The class comes from the intent's component, so the intent must name one; an unknown
            // class becomes an IllegalStateException.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Mirrors Android's order: the old front pauses, setup creates and resumes the new
            // activity, and only then is the old front stopped.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (stack.size() > 0) {
                stack.get(stack.size() - 1).stop();
            }
            stack.add(c);
            // Kept per controller so settle can deliver a result to the screen below when this one
            // finishes.
            requestCodes.put(c, requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread and follows the activities that started or finished. */
    void settle() {
        // At most 50 rounds, so an app that keeps starting or finishing activities cannot hang the
        // host; each round handles one start or one finish and loops, and returns once neither is
        // pending.
        for (int guard = 0; guard < 50 && !stack.isEmpty(); guard++) {
            // Idle, then the bands' turn, then idle again, so callbacks the bands posted run
            // before the stack is examined.
            ShadowLooper.idleMainLooper();
            bands();
            ShadowLooper.idleMainLooper();
            Activity top = front();
            ShadowActivity shadow = shadowOf(top);
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                ComponentName target = started.getComponent();
                // The system permission dialog is not an activity here; it is reported and stays
                // open until a grant or deny command answers it.
                if (started.getPackage() != null && started.getPackage().contains("permissioncontroller")) {
                    System.out.println("[host] the app asks for permissions: grant or deny");
                    continue;
                }
                // Intents for other apps, or with no component, are only reported and dropped.
                if (target == null || !target.getPackageName().equals(top.getPackageName())) {
                    System.out.println("[host] opens outside the app: " + started);
                    continue;
                }
                // The caller, its finishing state and the request code are taken before clearTop
                // and launch reshape the stack.
                ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
                boolean finishing = top.isFinishing();
                int code = requestCodeOf(top, started);
                if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    clearTop(target.getClassName());
                }
                launch(started, code);
                // An activity that finished right after starting another is removed and destroyed
                // once the new one is up; remove returns false when clearTop already took it out.
                if (finishing && stack.remove(caller)) {
                    caller.destroy();
                }
                continue;
            }
            if (top.isFinishing()) {
                // A finishing front is popped and taken through pause, stop and destroy.
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                done.pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("[host] the app has closed");
                    return;
                }
                Integer code = requestCodes.remove(done);
                ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
                // Results go back only to starts made for a result (code 0 or more), through the
                // lower screen's onActivityResult; that screen is then started and resumed either
                // way.
                if (code != null && code >= 0) {
                    ShadowActivity finished = shadowOf(done.get());
                    shadowOf(back.get()).callOnActivityResult(code, finished.getResultCode(), finished.getResultIntent());
                }
                back.start().resume();
                continue;
            }
            return;
        }
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: an activity of that class in the stack ends, with those above it. */
    void clearTop(String className) {
        // Searches from the bottom, so the lowest instance of the class wins; it and every
        // activity above it are finished and closed. For the stack [Main, Shop, User] and Main,
        // all three go, and launch then builds a fresh Main. With no match the stack stays as it
        // is.
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(className)) {
                while (stack.size() > i) {
                    ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                    done.get().finish();
                    done.close();
                }
                return;
            }
        }
    }

    /**
     * Peeks first and consumes the for-result record only when it matches the same intent
     * (filterEquals), so a plain start does not use up a pending for-result entry.
     */
    int requestCodeOf(Activity activity, Intent intent) {
        ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
        if (forResult == null || !forResult.intent.filterEquals(intent)) {
            return -1;
        }
        return shadowOf(activity).getNextStartedActivityForResult().requestCode;
    }

    void command(String line) throws Exception {
        // Split into at most three words so text keeps its spaces: "text nickedittxt Two Words"
        // sets "Two Words".
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "click":
                // The optional third word picks the n-th matching view, 0 by default; a disabled
                // view is reported instead of clicked.
                View view = find(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                if (view.isEnabled()) {
                    view.performClick();
                } else {
                    System.out.println("[host] " + w[1] + " is disabled");
                }
                break;
            // With no words the field is cleared.
            case "text":
                ((EditText) find(w[1], 0)).setText(w.length > 2 ? w[2] : "");
                break;
            case "row":
                row(Integer.parseInt(w[1]));
                break;
            case "back":
                // A showing dialog gets back before the activity, as on a phone.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    front().onBackPressed();
                }
                break;
            case "grant":
            case "deny":
                answer(w[0].equals("grant"));
                break;
            case "wait":
                // Each pass idles the main looper for at most 100 ms of its clock, moving
                // SystemClock on, then completes videos, draws a frame and settles; wait 500 takes
                // about five passes, and the loop also ends if the app closes.
                long until = SystemClock.uptimeMillis() + Long.parseLong(w[1]);
                while (SystemClock.uptimeMillis() < until && !stack.isEmpty()) {
                    Thread.sleep(10); // the app's own threads run in real time
                    ShadowLooper.idleMainLooper(Math.min(100, until - SystemClock.uptimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS);
                    videos();
                    frame();
                    settle();
                }
                break;
            case "shot":
                shot(w[1]);
                break;
            case "key":
                int code = Integer.parseInt(w[1]);
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "band":
                // Split without a limit: band NAME ADDRESS [MOTION_FILE]; the band is offered to
                // scans from the next settle on.
                String[] args = line.split("\\s+");
                bandsInRange.put(args[2], new Band(args[1], args[2], args.length > 3 ? args[3] : null));
                break;
            case "remote":
                // The JSON text is parsed and converted by json before being written at PATH in
                // the realtime database.
                FirebaseDatabase.getInstance().getReference().child(w[1]).setValue(json(new JSONTokener(w[2]).nextValue()));
                break;
            default:
                System.out.println("[host] unknown command: " + w[0]);
        }
        // Every command ends by settling, so the next command and print see the resulting screen.
        settle();
    }

    /** The other players' phones write JSON values: an object as a map, null as a removal. */
    static Object json(Object value) throws Exception {
        // Objects become ordered maps, recursively; JSONObject.NULL becomes Java null and other
        // values pass through unchanged. {"a":{"b":null}} gives a map whose key a holds a map
        // mapping b to null.
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> k = ((JSONObject) value).keys(); k.hasNext(); ) {
                String key = k.next();
                map.put(key, json(((JSONObject) value).get(key)));
            }
            return map;
        }
        return value == JSONObject.NULL ? null : value;
    }

    Dialog topDialog() {
        Dialog top = null;
        // The last shown dialog that is still showing counts as the top one; null when none is.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                top = d;
            }
        }
        return top;
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        // The dialog's window comes first, so find numbers its views before the activity's.
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(front().getWindow().getDecorView());
        return roots;
    }

    /** The n-th view on the screen with that id, dialogs first (n counts rows of a list). */
    View find(String idName, int n) {
        // The id is resolved by name in the app's package; matches count from 0, and fewer than n
        // + 1 of them throw.
        Activity a = front();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, id, found);
        }
        if (found.size() <= n) {
            throw new IllegalArgumentException("no view " + idName + " " + n + " on the screen");
        }
        return found.get(n);
    }

    void collect(View v, int id, List<View> found) {
        // A view that is not shown hides its whole subtree, so only views on screen are found.
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    void row(int n) {
        for (View root : roots()) {
            // Uses the first visible list, dialog first; the item view is built fresh from the
            // adapter and clicked with the adapter's id for row n.
            AdapterView<?> list = first(root, AdapterView.class);
            if (list != null) {
                View item = list.getAdapter().getView(n, null, list);
                list.performItemClick(item, n, list.getAdapter().getItemId(n));
                return;
            }
        }
        throw new IllegalArgumentException("no list on the screen");
    }

    <T> T first(View v, Class<T> type) {
        // Depth-first in child order, skipping views that are not shown; returns the first
        // instance of the type, or null.
        if (!v.isShown()) {
            return null;
        }
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void answer(boolean grant) {
        Activity a = front();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Answers only a request that has not been answered yet.
        if (request == null || request == answered) {
            System.out.println("[host] no permission request is open");
            return;
        }
        answered = request;
        // Every permission in the request gets the same result, granted or denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting also marks the permissions granted for the application, so later permission
        // checks pass.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        // Paused and resumed around the callback, as when the system permission dialog covers the
        // activity.
        c.pause();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        c.resume();
    }

    /** A playing video completes after MEDIA_MS. */
    void videos() {
        // Only the first VideoView in the front activity is tracked; a video not in the START
        // state loses its recorded start.
        VideoView video = first(front().getWindow().getDecorView(), VideoView.class);
        if (video == null) {
            return;
        }
        ShadowVideoView shadow = shadowOf(video);
        if (shadow.getCurrentVideoState() != ShadowVideoView.START) {
            videoStarts.remove(video);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // putIfAbsent records the first time the video is seen playing; after MEDIA_MS of clock
        // time it is stopped and its completion listener called with a null player.
        Long started = videoStarts.putIfAbsent(video, now);
        if (started != null && now - started >= MEDIA_MS && shadow.getOnCompletionListener() != null) {
            videoStarts.remove(video);
            video.stopPlayback();
            shadow.getOnCompletionListener().onCompletion(null);
        }
    }

    /** The band stand-in: each band in range answers every running scan once, and takes the GATT connections made to it. */
    void bands() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an LE scanner, no scan or connection is served.
        if (adapter.getBluetoothLeScanner() == null) {
            return;
        }
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (Band band : bandsInRange.values()) {
                // Each band answers a scan callback once, with RSSI -50, no scan record and the
                // current time.
                if (scanned.add(callback.hashCode() + band.address)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(band.device(), null, -50, SystemClock.elapsedRealtimeNanos()));
                }
            }
        }
        for (Band band : bandsInRange.values()) {
            // New GATT connections to a band's device are set up once; gatts remembers the ones
            // already accepted.
            for (BluetoothGatt gatt : shadowOf(band.device()).getBluetoothGatts()) {
                if (band.gatts.add(gatt)) {
                    band.accept(gatt);
                }
            }
        }
    }

    /**
     * A band in range (a device, so a plain stand-in): it offers the FFF3 command and FFF4 motion
     * characteristics, starts streaming on DATA_START and stops on DATA_STOP, and shows the LED
     * colour that it is sent. It streams the rows of its motion file (the .kmd form) at their
     * seconds, or, with no file, stands still: 20 rows of zeros a second.
     */
    class Band {
        final String name;
        final String address;
        /**
         * Rows of the motion file, index 0 the second and 1 to 6 the six values; null when there
         * is no file.
         */
        final int[][] motion;
        final Set<BluetoothGatt> gatts = new HashSet<>();
        /**
         * Posts on the main looper with the band as token, so DATA_STOP can remove all pending
         * notifications at once.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The colour index the app last sent.
         */
        int led;

        Band(String name, String address, String motionFile) throws Exception {
            this.name = name;
            this.address = address;
            this.motion = motionFile == null ? null : MainActivity.readKmd(motionFile);
        }

        BluetoothDevice device() {
            // Looked up by address on each call, with the band's name set again every time.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            return device;
        }

        void accept(BluetoothGatt gatt) {
            // The service offers a notify characteristic with a configuration descriptor and a
            // write characteristic; the write's setValue override is how the band hears what the
            // app writes.
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService1.FFF4_RATE_MEASUREMENT,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BluetoothLeService1.FFF3_RATE_MEASUREMENT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    command(gatt, notify, value);
                    return super.setValue(value);
                }
            };
            service.addCharacteristic(notify);
            service.addCharacteristic(command);
            shadowOf(gatt).addDiscoverableService(service);
            // The service is made discoverable before the connection is reported, so discovery
            // after connecting finds it.
            shadowOf(gatt).notifyConnection(address);
        }

        void command(BluetoothGatt gatt, BluetoothGattCharacteristic notify, byte[] value) {
            // The command code is the second byte, unsigned; a value shorter than two bytes gets
            // -1.
            int code = value.length > 1 ? value[1] & 0xFF : -1;
            if (code == CommonUtils.DATA_START_MSG) {
                System.out.println("[band " + name + "] streams motion");
                long start = SystemClock.uptimeMillis();
                if (motion == null) {
                    // With no file: 20 * 600 = 12,000 rows, one every 50 ms, so ten minutes of
                    // stillness, each row carrying its index as sequence number.
                    for (int i = 0; i < 20 * 600; i++) {
                        int[] row = {i, 0, 0, 0, 0, 0, 0};
                        handler.postAtTime(() -> send(gatt, notify, row), this, start + i * 50L);
                    }
                } else {
                    for (int i = 0; i < motion.length; i++) {
                        // Rows that share a second are spread evenly over it, with first and count
                        // locating the run of rows at this row's second. Three rows at second 4,
                        // indices 10 to 12, go out at start + 4000, 4333 and 4666 ms.
                        int sec = motion[i][0];
                        int first = i;
                        while (first > 0 && motion[first - 1][0] == sec) {
                            first--;
                        }
                        int count = 0;
                        while (first + count < motion.length && motion[first + count][0] == sec) {
                            count++;
                        }
                        int[] row = {i, motion[i][1], motion[i][2], motion[i][3], motion[i][4], motion[i][5], motion[i][6]};
                        handler.postAtTime(() -> send(gatt, notify, row), this, start + sec * 1000L + (i - first) * 1000L / count);
                    }
                }
            } else if (code == CommonUtils.DATA_STOP_MSG) {
                System.out.println("[band " + name + "] stops");
                // Removes every pending row posted with this band as token.
                handler.removeCallbacksAndMessages(this);
            } else if (code == SbandCommonData.SBAND_CONNECT_COLOR_INDEX_MSG) {
                // The colour index is the fifth byte; bandColor is read at index - 1, so index 1
                // names its first entry.
                led = value[4];
                System.out.println("[band " + name + "] LED colour " + value[4] + " (" + BaseActivity.bandColor[value[4] - 1] + ")");
            }
        }

        /** One notification: the sequence number, then gyro x, y, z and accel x, y, z as little-endian 16-bit values. */
        void send(BluetoothGatt gatt, BluetoothGattCharacteristic notify, int[] row) {
            // 13 bytes: one sequence byte and six 16-bit values; the sequence is cast to a byte,
            // so row 256 sends 0.
            ByteBuffer packet = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
            packet.put((byte) row[0]);
            for (int i = 1; i < 7; i++) {
                packet.putShort((short) row[i]);
            }
            notify.setValue(packet.array());
            // Calls the app's GATT callback directly, as if the notification had arrived from the
            // band.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    void print() {
        // Nothing is printed once the app has closed.
        if (stack.isEmpty()) {
            return;
        }
        StringBuilder out = new StringBuilder("== " + front().getClass().getSimpleName() + "\n");
        Toast toast = ShadowToast.getLatestToast();
        // A toast is printed only the first time it is seen.
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (View root : roots()) {
            texts(root, out);
        }
        System.out.print(out);
        System.out.flush();
    }

    void texts(View v, StringBuilder out) {
        // Only VISIBLE views print; a hidden or gone view skips its subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // Views with an id get their resource entry name; an id with no resource name prints no
        // name.
        if (v.getId() > 0) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
                // a view id without a resource name
            }
        }
        // Non-empty texts print with newlines shown as " | "; clickable images with an id print as
        // [id] so they can be clicked by name.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(id.isEmpty() ? "" : id + ": ").append(((TextView) v).getText().toString().replace("\n", " | ")).append('\n');
        } else if (v instanceof ImageView && v.hasOnClickListeners() && !id.isEmpty()) {
            out.append("  [").append(id).append("]\n");
        }
        // Lists print one line per adapter row, each built fresh by getView, with the row's lines
        // joined by " / ": lines "name: A" and "count: B" become "row 0: name: A / count: B". The
        // list's own children are not walked.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getAdapter().getView(i, null, (ViewGroup) v), row);
                out.append("  row ").append(i).append(": ").append(row.toString().trim().replace("\n  ", " / ")).append('\n');
            }
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The display's refresh: draws the front window at the current time, which moves view animations on. */
    Bitmap frame() throws Exception {
        View root = front().getWindow().getDecorView();
        // Sets the window's drawing time to the current clock through AttachInfo's fields, so
        // animations drawn now are placed at this moment.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        if (info != null) {
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
        }
        // At least 1 x 1, so a window not yet laid out still draws.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    void shot(String file) throws Exception {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = frame();
        Canvas canvas = new Canvas(bitmap);
        Dialog dialog = topDialog();
        if (dialog != null) {
            // A showing dialog is drawn over an 80% black dim (alpha 204 of 255) and centred: a
            // 400 px wide dialog on a 640 px window moves 120 px right.
            canvas.drawColor(Color.argb(204, 0, 0, 0));
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            // PNG is lossless, so the quality value does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved " + file);
    }
}
