// Stand-in for the Parse SDK's ParseQuery (see ParseObject): answers from the objects saved in this process.
package com.parse;

import java.util.List;

public class ParseQuery<T extends ParseObject> {
    private final String className;

    private ParseQuery(String className) { this.className = className; }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) { return new ParseQuery<>(className); }

    @SuppressWarnings("unchecked")
    public void getFirstInBackground(GetCallback<T> callback) {
        T first;
        synchronized (ParseObject.saved) {
            List<ParseObject> objects = ParseObject.saved.get(className);
            first = objects == null || objects.isEmpty() ? null : (T) objects.get(0);
        }
        ParseException e = first == null ? new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query") : null;
        ParseObject.onMain(() -> callback.done(first, e));
    }
}
