// Stand-in for the Parse SDK's ParsePush (not served by the registry). With no Parse server here, a subscription
// change cannot be saved: the callback gets CONNECTION_FAILED, as ParseConfig's fetch does.
package com.parse;

public class ParsePush {
    public static void subscribeInBackground(String channel, SaveCallback callback) { fail(callback); }

    public static void unsubscribeInBackground(String channel, SaveCallback callback) { fail(callback); }

    private static void fail(SaveCallback callback) {
        new Thread(() -> callback.done(new ParseException(ParseException.CONNECTION_FAILED, "no Parse server"))).start();
    }
}
