// Stand-in for the Parse SDK's ProgressCallback (see ParseObject).
package com.parse;

public interface ProgressCallback {
    void done(Integer percentDone);
}
