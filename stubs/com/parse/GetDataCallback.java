// Stand-in for the Parse SDK's GetDataCallback (see ParseObject).
package com.parse;

public interface GetDataCallback {
    void done(byte[] data, ParseException e);
}
