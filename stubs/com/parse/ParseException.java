// Stand-in for the Parse SDK's ParseException (see ParseConfig).
package com.parse;

public class ParseException extends Exception {
    public static final int CONNECTION_FAILED = 100;

    public ParseException(int code, String message) {
        super(message);
    }
}
