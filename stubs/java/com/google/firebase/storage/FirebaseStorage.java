// Replacement (stubs/) for Firebase Storage: files served from the folder that the property storage.dir names
// (default stubs/data/storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("storage.dir", "stubs/data/storage")).getAbsoluteFile(), "");
    }
}
