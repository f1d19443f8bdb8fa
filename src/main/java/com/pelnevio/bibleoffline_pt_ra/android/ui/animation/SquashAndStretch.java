package com.pelnevio.bibleoffline_pt_ra.android.ui.animation;

/**
 * The squash-and-stretch animation that YourApplication.inject hands to the fragments' @Inject
 * fields. They hold it without calling it, so it has no members of its own.
 */
public class SquashAndStretch {
}
