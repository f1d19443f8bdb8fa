// Stand-in for the Parse SDK's ParseUser (see ParseObject). No Parse sign-in exists here, so there is no current
// user until one is set; logOut clears it.
package com.parse;

public class ParseUser extends ParseObject {
    private static ParseUser current;

    public ParseUser() { super("_User"); }

    public static ParseUser getCurrentUser() { return current; }

    public static void logOut() { current = null; }

    public String getEmail() { return getString("email"); }
}
