// Stand-in for the Parse SDK's ParseFile (see ParseObject): the data stays in this process.
package com.parse;

public class ParseFile {
    private final byte[] data;

    public ParseFile(String name, byte[] data) {
        this.data = data;
    }

    public void saveInBackground(SaveCallback callback, ProgressCallback progress) {
        ParseObject.onMain(() -> {
            progress.done(100);
            callback.done(null);
        });
    }

    public void getDataInBackground(GetDataCallback callback, ProgressCallback progress) {
        ParseObject.onMain(() -> {
            progress.done(100);
            callback.done(data, null);
        });
    }
}
