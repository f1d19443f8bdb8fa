package com.pelnevio.bibleoffline_pt_ra.android.resources;

import app.bible.ui.LetterIconDrawable;

/**
 * Model class.
 */
public class Model {
	
	/**
	 * Model name.
	 */
	public String name;
	
	
	public LetterIconDrawable imgname;

	/**
	 * Model age.
	 */
	public byte age;
	
}
