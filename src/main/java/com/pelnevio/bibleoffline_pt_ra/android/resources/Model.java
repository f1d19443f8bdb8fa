package com.pelnevio.bibleoffline_pt_ra.android.resources;

/**
 * Model class.
 */
public class Model {
	
	/**
	 * Model name.
	 */
	public String name;
	
	
	public CharacterDrawable imgname;

	/**
	 * Model age.
	 */
	public byte age;
	
}
