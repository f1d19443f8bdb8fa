/*
 * Reads a gzip-compressed UTF-8 text asset line by line and returns the lines that contain a given
 * substring. Matching is case-sensitive, and results keep the asset's line order.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class CompactV3 {
	/**
	 * Never returns null: a missing asset or a read error yields the matches collected so far,
	 * possibly none.
	 */
	public static ArrayList<String> compactdata(Context mContext,String Testador){
		BufferedReader reader = null;
		ArrayList<String> output = new ArrayList<String>();
        try {
        	reader = new BufferedReader(
                    new InputStreamReader(new GZIPInputStream(mContext
                            .getAssets().open("libcompatv3.jar")),"UTF-8"));
            String mLine = reader.readLine();
            while (mLine != null) {
            	mLine = reader.readLine();
            	if (mLine != null && mLine.toString().contains(Testador)) {
            		output.add(new String(mLine
                            .toString()));
            	}
            	
            }
        } catch (IOException e) {
        	// read errors return whatever was collected so far
        } finally {
            // reader stays null if opening the asset failed, so there is nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                   
                }
            }
        }
		return output;
	}
}
