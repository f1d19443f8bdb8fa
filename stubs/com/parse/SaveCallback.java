// Stand-in for the Parse SDK's SaveCallback (see ParseConfig).
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
