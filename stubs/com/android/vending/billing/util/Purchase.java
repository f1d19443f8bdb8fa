// Stand-in for the in-app billing v3 sample helper's Purchase (see IabHelper): an owned item; none is ever owned here.
package com.android.vending.billing.util;

public class Purchase {
}
