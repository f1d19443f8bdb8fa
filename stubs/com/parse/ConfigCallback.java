// Stand-in for the Parse SDK's ConfigCallback (see ParseConfig).
package com.parse;

public interface ConfigCallback {
    void done(ParseConfig config, ParseException e);
}
