package com.obviza.klab_dancev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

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
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start (not a test): runs the app in Robolectric as a phone would. It launches the manifest's
 * launcher activity, follows the activities that the app starts (handing results back), answers
 * permission requests, and reads commands, one a line, from the file that the property
 * app.commands names, or else from standard input. After each command it prints the front screen.
 * Commands: click ID, text ID WORDS, row N, back, key CODE, grant, deny, wait MS, shot FILE.png,
 * band NAME ADDRESS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AppHost {

    /** A video plays this long on the phone stand-in. */
    static final int MEDIA_MS = 2000;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
    final Map<VideoView, Long> videoStarts = new HashMap<>();
    final Set<String> bandsInRange = new LinkedHashSet<>();
    final Set<String> scanned = new HashSet<>();
    ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        start();
        String file = System.getProperty("app.commands", "");
        BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
        print();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("[host] " + e);
            }
            print();
        }
    }

    /** The phone's part before the launcher starts: media that plays, Bluetooth on. */
    void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowView.setUseRealViewAnimations(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launch(new Intent(launcher).setClassName(app, info.activityInfo.name), -1);
    }

    Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (stack.size() > 0) {
                stack.get(stack.size() - 1).stop();
            }
            stack.add(c);
            requestCodes.put(c, requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread and follows the activities that started or finished. */
    void settle() {
        for (int guard = 0; guard < 50 && !stack.isEmpty(); guard++) {
            ShadowLooper.idleMainLooper();
            bands();
            Activity top = front();
            ShadowActivity shadow = shadowOf(top);
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                ComponentName target = started.getComponent();
                if (started.getPackage() != null && started.getPackage().contains("permissioncontroller")) {
                    System.out.println("[host] the app asks for permissions: grant or deny");
                    continue;
                }
                if (target == null || !target.getPackageName().equals(top.getPackageName())) {
                    System.out.println("[host] opens outside the app: " + started);
                    continue;
                }
                ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
                boolean finishing = top.isFinishing();
                launch(started, requestCodeOf(top, started));
                if (finishing) {
                    stack.remove(caller);
                    caller.destroy();
                }
                continue;
            }
            if (top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                done.pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("[host] the app has closed");
                    return;
                }
                Integer code = requestCodes.remove(done);
                ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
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

    int requestCodeOf(Activity activity, Intent intent) {
        ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
        if (forResult == null || !forResult.intent.filterEquals(intent)) {
            return -1;
        }
        return shadowOf(activity).getNextStartedActivityForResult().requestCode;
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "click":
                find(w[1]).performClick();
                break;
            case "text":
                ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "row":
                row(Integer.parseInt(w[1]));
                break;
            case "back":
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
                long until = SystemClock.uptimeMillis() + Long.parseLong(w[1]);
                while (SystemClock.uptimeMillis() < until && !stack.isEmpty()) {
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
                bandsInRange.add(w[1] + "|" + w[2]);
                break;
            default:
                System.out.println("[host] unknown command: " + w[0]);
        }
        settle();
    }

    Dialog topDialog() {
        Dialog top = null;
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
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(front().getWindow().getDecorView());
        return roots;
    }

    View find(String idName) {
        Activity a = front();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        for (View root : roots()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on the screen");
    }

    void row(int n) {
        for (View root : roots()) {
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
        if (request == null || request == answered) {
            System.out.println("[host] no permission request is open");
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        c.resume();
    }

    /** A playing video completes after MEDIA_MS. */
    void videos() {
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
        Long started = videoStarts.putIfAbsent(video, now);
        if (started != null && now - started >= MEDIA_MS && shadow.getOnCompletionListener() != null) {
            videoStarts.remove(video);
            video.stopPlayback();
            shadow.getOnCompletionListener().onCompletion(null);
        }
    }

    /** The band stand-in: each band in range answers every scan that is running, once. */
    void bands() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() == null) {
            return;
        }
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (String band : bandsInRange) {
                if (scanned.add(callback.hashCode() + band)) {
                    String[] nameAddress = band.split("\\|");
                    BluetoothDevice device = adapter.getRemoteDevice(nameAddress[1]);
                    shadowOf(device).setName(nameAddress[0]);
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
                }
            }
        }
    }

    void print() {
        if (stack.isEmpty()) {
            return;
        }
        StringBuilder out = new StringBuilder("== " + front().getClass().getSimpleName() + "\n");
        for (View root : roots()) {
            texts(root, out);
        }
        System.out.print(out);
        System.out.flush();
    }

    void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() > 0) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
                // a view id without a resource name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(id.isEmpty() ? "" : id + ": ").append(((TextView) v).getText().toString().replace("\n", " | ")).append('\n');
        } else if (v instanceof ImageView && v.hasOnClickListeners() && !id.isEmpty()) {
            out.append("  [").append(id).append("]\n");
        }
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
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        if (info != null) {
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
        }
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
            canvas.drawColor(Color.argb(204, 0, 0, 0));
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved " + file);
    }
}
