// Stand-in (stubs/) for Play Core's AssetPackManager, the store's delivery of asset packs. A pack is a folder of
// stubs/data/assetpacks (property assetpacks.dir). fetch() reports DOWNLOADING in ten steps, one second apart, then copies
// the folder into the app's files (TRANSFERRING) and reports COMPLETED; from then on the pack is installed.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class AssetPackManager {
    private static final int STEPS = 10;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Map<String, Integer> progress = new HashMap<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    private File source(String pack) {
        return new File(System.getProperty("assetpacks.dir", "stubs/data/assetpacks"), pack);
    }

    private File installed(String pack) {
        return new File(context.getFilesDir(), "assetpacks/" + pack);
    }

    private static long size(File dir) {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    private AssetPackState state(String pack) {
        long total = size(source(pack));
        if (installed(pack).isDirectory()) {
            return new AssetPackState(pack, AssetPackStatus.COMPLETED, total, total, 100);
        }
        Integer step = progress.get(pack);
        if (step == null) {
            return new AssetPackState(pack, AssetPackStatus.NOT_INSTALLED, 0, total, 0);
        }
        return new AssetPackState(pack, AssetPackStatus.DOWNLOADING, total * step / STEPS, total, 0);
    }

    public Task<AssetPackStates> getPackStates(List<String> packs) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String pack : new HashSet<>(packs)) {
            states.put(pack, state(pack));
        }
        return Task.forResult(new AssetPackStates(states));
    }

    /**
     * Progress is only a main-looper timer with no network, so PENDING and WAITING_FOR_WIFI, which
     * Play Core can report, never appear.
     */
    public Task<AssetPackStates> fetch(List<String> packs) {
        for (String pack : new HashSet<>(packs)) {
            if (!installed(pack).isDirectory() && !progress.containsKey(pack) && source(pack).isDirectory()) {
                progress.put(pack, 0);
                handler.postDelayed(() -> step(pack), 1000);
            }
        }
        return getPackStates(packs);
    }

    private void step(String pack) {
        int step = progress.get(pack) + 1;
        progress.put(pack, step);
        notifyListeners(state(pack));
        if (step < STEPS) {
            handler.postDelayed(() -> step(pack), 1000);
            return;
        }
        long total = size(source(pack));
        notifyListeners(new AssetPackState(pack, AssetPackStatus.TRANSFERRING, total, total, 0));
        try {
            copy(source(pack).toPath(), installed(pack).toPath());
            progress.remove(pack);
            notifyListeners(new AssetPackState(pack, AssetPackStatus.TRANSFERRING, total, total, 100));
            notifyListeners(state(pack));
        } catch (IOException e) {
            progress.remove(pack);
            notifyListeners(new AssetPackState(pack, AssetPackStatus.FAILED, total, total, 0));
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        Path partial = to.resolveSibling(to.getFileName() + ".part");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = partial.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.move(partial, to);
    }

    private void notifyListeners(AssetPackState state) {
        for (AssetPackStateUpdateListener l : new ArrayList<>(listeners)) {
            l.onStateUpdate(state);
        }
    }

    public AssetPackLocation getPackLocation(String pack) {
        return installed(pack).isDirectory() ? new AssetPackLocation(installed(pack).getPath()) : null;
    }

    /**
     * Reports RESULT_OK at once and shows nothing, unlike Play Core, which asks the user to
     * approve a download over mobile data.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Task.forResult(Activity.RESULT_OK);
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }
}
