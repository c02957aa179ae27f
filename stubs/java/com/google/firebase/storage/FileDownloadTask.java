// Replacement (stubs/) for Firebase Storage's FileDownloadTask: copies the stored file to the destination in
// 64 KiB pieces, one every 20 ms, telling the progress listeners after each; a missing file fails the task.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final File source;
    private final File destination;
    private FileInputStream in;
    private FileOutputStream out;
    private long transferred;

    public class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return source.length();
        }
    }

    FileDownloadTask(File source, File destination) {
        this.source = source;
        this.destination = destination;
        handler.post(this::step);
    }

    private void step() {
        try {
            if (in == null) {
                if (!source.isFile()) {
                    throw new FileNotFoundException("Object does not exist at location: " + source.getName());
                }
                in = new FileInputStream(source);
                out = new FileOutputStream(destination);
            }
            byte[] buffer = new byte[64 * 1024];
            int n = in.read(buffer);
            if (n > 0) {
                out.write(buffer, 0, n);
                transferred += n;
                progress(new TaskSnapshot(transferred));
                handler.postDelayed(this::step, 20);
                return;
            }
            in.close();
            out.close();
            succeed(new TaskSnapshot(transferred));
        } catch (IOException e) {
            // Failure listeners get the plain IOException; Firebase Storage gives a
            // StorageException.
            fail(e);
        }
    }
}
