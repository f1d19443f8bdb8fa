// Stand-in for the Parse SDK's ParseACL (see ParseObject). Objects are kept in this process only, so no access
// list is enforced.
package com.parse;

public class ParseACL {
    public ParseACL(ParseUser owner) { }
}
