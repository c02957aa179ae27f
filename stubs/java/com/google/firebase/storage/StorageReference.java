// Replacement (stubs/) for Firebase Storage's StorageReference: a path below the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(root, path.isEmpty() ? name : path + "/" + name);
    }

    private File file() {
        return new File(root, path);
    }

    /** A URL of the file whose last part is the encoded object path (folder%2Fname), as Storage gives it. */
    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.parse("file://" + root.getPath() + "/" + Uri.encode(path)));
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(file(), destination);
    }
}
