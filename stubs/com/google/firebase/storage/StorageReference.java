// Stand-in for Cloud Storage for Firebase's StorageReference (firebase-storage is not served): one file under
// firebase-storage/ in the app's files dir. Operations run at once; a missing object fails as in Firebase.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.LocalData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    private File file() {
        return LocalData.file("firebase-storage/" + path);
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location: " + path);
    }

    public StorageReference child(String pathString) {
        return new StorageReference(String.join("/", (path + "/" + pathString).split("/+")).replaceAll("^/", ""));
    }

    public Task<StorageMetadata> getMetadata() {
        File f = file();
        return f.isFile() ? Tasks.forResult(new StorageMetadata(f.lastModified())) : Tasks.forException(notFound());
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File f = file();
        if (!f.isFile()) return Tasks.forException(notFound());
        if (f.length() > maxDownloadSizeBytes) return Tasks.forException(new StorageException("the maximum allowed buffer size was exceeded"));
        try {
            return Tasks.forResult(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return Tasks.forException(new StorageException(e.toString()));
        }
    }

    public UploadTask putBytes(byte[] bytes) {
        File f = file();
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(new StorageException(e.toString())), null);
        }
        UploadTask.TaskSnapshot done = new UploadTask.TaskSnapshot(new StorageMetadata(f.lastModified()), bytes.length);
        return new UploadTask(Tasks.forResult(done), done);
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null) : Tasks.forException(notFound());
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}
