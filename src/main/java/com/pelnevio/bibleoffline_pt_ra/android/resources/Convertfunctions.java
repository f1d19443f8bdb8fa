/*
 * Converts between the ways the app refers to Bible books: Portuguese book names, short lowercase
 * abbreviations, positions 0 to 65, and codes made of a two-digit book number plus O (books 01 to
 * 39) or N (books 40 to 66). The code is the hub: getLivroDic and getLivroDicAppIndex turn names
 * into codes, getIndexBible and getIndexBibleR convert between codes and positions, and
 * getLivroDicAppIndexR turns codes into abbreviations. Every lookup is a chain of independent ifs
 * in which the last matching test wins, and unmatched input keeps a default such as 0, "01O" or
 * "gen". The file also picks a localized book-name array by version identifier, limits a remote
 * config fetch to once per seven days through a timestamp the caller keeps, and wraps a toast and
 * a small bitmap.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

/**
 * All methods are static, so callers use them without creating an instance.
 */
public class Convertfunctions {

	private BackupManager backupManager;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
	 */
	private static final long configRefreshInterval = TimeUnit.DAYS.toMillis(7);

	
	/**
	 * Takes the time of the last fetch in epoch milliseconds and returns the value the caller
	 * should keep for the next call: unchanged if the interval has not passed, or the current time
	 * if a fetch was started. Example: refresh_time 0 starts a fetch and returns now; calling
	 * again at once returns that same value and starts nothing.
	 */
	public static long refreshConfig(long refresh_time) {
		long currentTime = System.currentTimeMillis();
		// The difference is negative when refresh_time lies in the future, for example after a
		// clock change, so no fetch happens until the clock passes it by seven days.
		long timeSinceLastFetch = currentTime - refresh_time; 

	    // The comparison is strict, so exactly 604,800,000 ms after the last fetch is still too
	    // early.
	    if (timeSinceLastFetch > configRefreshInterval) {		    
	        // getInBackground returns immediately, and the callback runs later, after this method
	        // has already returned.
	        ParseConfig.getInBackground(new ConfigCallback() {
	            @Override
	            public void done(ParseConfig config, ParseException e) {
	                if (e != null) {
	                	// Fall back to the cached config when the fetch failed
	                	config = ParseConfig.getCurrentConfig();
	                }
	                // Each read passes a default that ParseConfig returns when the key is absent
	                // from the config.
	                config.getString("hostaudio", "http://static.content-host.example/audio/");
	                config.getString("hostversion", "http://static.content-host.example/versions/");
	                config.getInt("ninterstitial", 5);
	            } 

	        });	 
	        
	        // The timestamp moves forward as soon as the fetch is started, not when it finishes,
	        // so a failed fetch still waits another full interval.
	        refresh_time = currentTime;	        
	    }
	    return refresh_time;
	}
	
    /**
     * Returns a fixed 30 by 30 pixel bitmap in ARGB_8888, which uses 4 bytes per pixel, drawn with
     * a default Paint.
     */
    public static Bitmap drawText(String text,int textWidth, int textSize) {
    	Bitmap bmp = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
    	
        Paint paint = new Paint();
        // The Canvas wraps bmp, so anything drawn on it changes the returned bitmap directly.
        Canvas canvas = new Canvas(bmp);

        float baseline = 0;
        canvas.drawText("TEXT", 0, baseline, paint);
        return bmp;
    }
	
	//Retornar item da lista ArrayList
	public static int getIndexMonth(Integer k) {		  
	  // Maps month 12 to 0 and month 1 to 11, which is 12 − k for 1 to 12; for example 3 gives 9.
	  // Any other number gives 0. Since k is an Integer compared with int literals, Java unboxes
	  // it, and a null k throws NullPointerException.
	  int output = 0;
	  if (k == 12) {output = 0;}
	  if (k == 11) {output = 1;}
	  if (k == 10) {output = 2;}
	  if (k == 9) {output = 3;}
	  if (k == 8) {output = 4;}
	  if (k == 7) {output = 5;}
	  if (k == 6) {output = 6;}
	  if (k == 5) {output = 7;}
	  if (k == 4) {output = 8;}
	  if (k == 3) {output = 9;}
	  if (k == 2) {output = 10;}
	  if (k == 1) {output = 11;}
	  return output;	
	}	
	
	/**
	 * Turns a book code into its position by exact match, so "01O" gives 0 and "66N" gives 65, the
	 * inverse of getIndexBibleR. Case and trailing characters matter: "01o" or "01O " match
	 * nothing and give 0.
	 */
	public static int getIndexBible(String k) {
		int output = 0;
		
		// A null code is replaced so the contentEquals calls below do not throw; the replacement
		// matches none of the codes, so the result is 0.
		if (k == null) {k="010";}
		if (k.contentEquals("01O")) {output = 0;}
		if (k.contentEquals("02O")) {output = 1;}
		if (k.contentEquals("03O")) {output = 2;}
		if (k.contentEquals("04O")) {output = 3;}
		if (k.contentEquals("05O")) {output = 4;}
		if (k.contentEquals("06O")) {output = 5;}
		if (k.contentEquals("07O")) {output = 6;}
		if (k.contentEquals("08O")) {output = 7;}
		if (k.contentEquals("09O")) {output = 8;}
		if (k.contentEquals("10O")) {output = 9;}
		if (k.contentEquals("11O")) {output = 10;}
		if (k.contentEquals("12O")) {output = 11;}
		if (k.contentEquals("13O")) {output = 12;}
		if (k.contentEquals("14O")) {output = 13;}
		if (k.contentEquals("15O")) {output = 14;}
		if (k.contentEquals("16O")) {output = 15;}
		if (k.contentEquals("17O")) {output = 16;}
		if (k.contentEquals("18O")) {output = 17;}
		if (k.contentEquals("19O")) {output = 18;}
		if (k.contentEquals("20O")) {output = 19;}
		if (k.contentEquals("21O")) {output = 20;}
		if (k.contentEquals("22O")) {output = 21;}
		if (k.contentEquals("23O")) {output = 22;}
		if (k.contentEquals("24O")) {output = 23;}
		if (k.contentEquals("25O")) {output = 24;}
		if (k.contentEquals("26O")) {output = 25;}
		if (k.contentEquals("27O")) {output = 26;}
		if (k.contentEquals("28O")) {output = 27;}
		if (k.contentEquals("29O")) {output = 28;}
		if (k.contentEquals("30O")) {output = 29;}
		if (k.contentEquals("31O")) {output = 30;}
		if (k.contentEquals("32O")) {output = 31;}
		if (k.contentEquals("33O")) {output = 32;}
		if (k.contentEquals("34O")) {output = 33;}
		if (k.contentEquals("35O")) {output = 34;}
		if (k.contentEquals("36O")) {output = 35;}
		if (k.contentEquals("37O")) {output = 36;}
		if (k.contentEquals("38O")) {output = 37;}
		if (k.contentEquals("39O")) {output = 38;}
		if (k.contentEquals("40N")) {output = 39;}
		if (k.contentEquals("41N")) {output = 40;}
		if (k.contentEquals("42N")) {output = 41;}
		if (k.contentEquals("43N")) {output = 42;}
		if (k.contentEquals("44N")) {output = 43;}
		if (k.contentEquals("45N")) {output = 44;}
		if (k.contentEquals("46N")) {output = 45;}
		if (k.contentEquals("47N")) {output = 46;}
		if (k.contentEquals("48N")) {output = 47;}
		if (k.contentEquals("49N")) {output = 48;}
		if (k.contentEquals("50N")) {output = 49;}
		if (k.contentEquals("51N")) {output = 50;}
		if (k.contentEquals("52N")) {output = 51;}
		if (k.contentEquals("53N")) {output = 52;}
		if (k.contentEquals("54N")) {output = 53;}
		if (k.contentEquals("55N")) {output = 54;}
		if (k.contentEquals("56N")) {output = 55;}
		if (k.contentEquals("57N")) {output = 56;}
		if (k.contentEquals("58N")) {output = 57;}
		if (k.contentEquals("59N")) {output = 58;}
		if (k.contentEquals("60N")) {output = 59;}
		if (k.contentEquals("61N")) {output = 60;}
		if (k.contentEquals("62N")) {output = 61;}
		if (k.contentEquals("63N")) {output = 62;}
		if (k.contentEquals("64N")) {output = 63;}
		if (k.contentEquals("65N")) {output = 64;}
		if (k.contentEquals("66N")) {output = 65;}
		
		return output;
	}
	
	/**
	 * Finds a book code by looking for a full Portuguese book name anywhere in k. The tests are
	 * not exclusive, and the last match wins, so a specific name must come after any shorter name
	 * it contains. A null k throws NullPointerException; text with no known name gives "01O".
	 */
	public static String getLivroDic(String k) {	
		  String output = "01O";
		  if (k.contains("Gênesis")) {output = "01O";}
		  if (k.contains("Êxodo")) {output = "02O";}
		  if (k.contains("Levítico")) {output = "03O";}
		  if (k.contains("Números")) {output = "04O";}
		  if (k.contains("Deuteronômio")) {output = "05O";}
		  if (k.contains("Josué")) {output = "06O";}
		  if (k.contains("Juízes")) {output = "07O";}
		  if (k.contains("Rute")) {output = "08O";}
		  if (k.contains("1 Samuel")) {output = "09O";}
		  if (k.contains("2 Samuel")) {output = "10O";}
		  if (k.contains("1 Reis")) {output = "11O";}
		  if (k.contains("2 Reis")) {output = "12O";}
		  if (k.contains("1 Crônicas")) {output = "13O";}
		  if (k.contains("2 Crônicas")) {output = "14O";}
		  if (k.contains("Esdras")) {output = "15O";}
		  if (k.contains("Neemias")) {output = "16O";}
		  if (k.contains("Ester")) {output = "17O";}
		  if (k.contains("Jó")) {output = "18O";}
		  if (k.contains("Salmos")) {output = "19O";}
		  if (k.contains("Provérbios")) {output = "20O";}
		  if (k.contains("Eclesiastes")) {output = "21O";}
		  if (k.contains("Cantares de Salomão")) {output = "22O";}
		  if (k.contains("Isaías")) {output = "23O";}
		  if (k.contains("Jeremias")) {output = "24O";}
		  // "Lamentações de Jeremias" also contains "Jeremias", which set "24O" above; this later
		  // test overrides it with "25O".
		  if (k.contains("Lamentações de Jeremias")) {output = "25O";}
		  if (k.contains("Ezequiel")) {output = "26O";}
		  if (k.contains("Daniel")) {output = "27O";}
		  if (k.contains("Oséias")) {output = "28O";}
		  if (k.contains("Joel")) {output = "29O";}
		  if (k.contains("Amós")) {output = "30O";}
		  if (k.contains("Obadias")) {output = "31O";}
		  if (k.contains("Jonas")) {output = "32O";}
		  if (k.contains("Miquéias")) {output = "33O";}	
		  if (k.contains("Naum")) {output = "34O";}	
		  if (k.contains("Habacuque")) {output = "35O";}	
		  if (k.contains("Sofonias")) {output = "36O";}	
		  if (k.contains("Ageu")) {output = "37O";}	
		  if (k.contains("Zacarias")) {output = "38O";}	
		  if (k.contains("Malaquias")) {output = "39O";}	
		  
		  if (k.contains("Mateus")) {output = "40N";}
		  if (k.contains("Marcos")) {output = "41N";}
		  if (k.contains("Lucas")) {output = "42N";}
		  // "1 João", "2 João" and "3 João" all contain "João" and briefly get "43N" here; their
		  // own tests further down set "62N" to "64N".
		  if (k.contains("João")) {output = "43N";}
		  if (k.contains("Atos dos Apóstolos")) {output = "44N";}
		  if (k.contains("Romanos")) {output = "45N";}
		  if (k.contains("1 Coríntios")) {output = "46N";}
		  if (k.contains("2 Coríntios")) {output = "47N";}
		  if (k.contains("Gálatas")) {output = "48N";}
		  if (k.contains("Efésios")) {output = "49N";}
		  if (k.contains("Filipenses")) {output = "50N";}
		  if (k.contains("Colossenses")) {output = "51N";}
		  if (k.contains("1 Tessalonicenses")) {output = "52N";}
		  if (k.contains("2 Tessalonicenses")) {output = "53N";}
		  if (k.contains("1 Timóteo")) {output = "54N";}
		  if (k.contains("2 Timóteo")) {output = "55N";}
		  if (k.contains("Tito")) {output = "56N";}
		  if (k.contains("Filemom")) {output = "57N";}
		  if (k.contains("Hebreus")) {output = "58N";}
		  if (k.contains("Tiago")) {output = "59N";}
		  if (k.contains("1 Pedro")) {output = "60N";}
		  if (k.contains("2 Pedro")) {output = "61N";}
		  if (k.contains("1 João")) {output = "62N";}
		  if (k.contains("2 João")) {output = "63N";}
		  if (k.contains("3 João")) {output = "64N";}
		  if (k.contains("Judas")) {output = "65N";}
		  if (k.contains("Apocalipse")) {output = "66N";}
		  
		  return output;
		}
	
	/**
	 * Inverse of getIndexBible: position 0 gives "01O", 38 gives "39O", 39 gives "40N" and 65
	 * gives "66N". Positions below 0 or above 65 give "01O".
	 */
	public static String getIndexBibleR(int k) {		  
		  String output = "01O";
		  if (k == 0) {output = "01O";}
		  if (k == 1) {output = "02O";}
		  if (k == 2) {output = "03O";}
		  if (k == 3) {output = "04O";}
		  if (k == 4) {output = "05O";}
		  if (k == 5) {output = "06O";}
		  if (k == 6) {output = "07O";}
		  if (k == 7) {output = "08O";}
		  if (k == 8) {output = "09O";}
		  if (k == 9) {output = "10O";}
		  if (k == 10) {output = "11O";}
		  if (k == 11) {output = "12O";}
		  if (k == 12) {output = "13O";}
		  if (k == 13) {output = "14O";}
		  if (k == 14) {output = "15O";}
		  if (k == 15) {output = "16O";}
		  if (k == 16) {output = "17O";}
		  if (k == 17) {output = "18O";}
		  if (k == 18) {output = "19O";}
		  if (k == 19) {output = "20O";}
		  if (k == 20) {output = "21O";}
		  if (k == 21) {output = "22O";}
		  if (k == 22) {output = "23O";}
		  if (k == 23) {output = "24O";}
		  if (k == 24) {output = "25O";}
		  if (k == 25) {output = "26O";}
		  if (k == 26) {output = "27O";}
		  if (k == 27) {output = "28O";}
		  if (k == 28) {output = "29O";}
		  if (k == 29) {output = "30O";}
		  if (k == 30) {output = "31O";}
		  if (k == 31) {output = "32O";}
		  if (k == 32) {output = "33O";}
		  if (k == 33) {output = "34O";}
		  if (k == 34) {output = "35O";}
		  if (k == 35) {output = "36O";}
		  if (k == 36) {output = "37O";}
		  if (k == 37) {output = "38O";}
		  if (k == 38) {output = "39O";}
		  if (k == 39) {output = "40N";}
		  if (k == 40) {output = "41N";}
		  if (k == 41) {output = "42N";}
		  if (k == 42) {output = "43N";}
		  if (k == 43) {output = "44N";}
		  if (k == 44) {output = "45N";}
		  if (k == 45) {output = "46N";}
		  if (k == 46) {output = "47N";}
		  if (k == 47) {output = "48N";}
		  if (k == 48) {output = "49N";}
		  if (k == 49) {output = "50N";}
		  if (k == 50) {output = "51N";}
		  if (k == 51) {output = "52N";}
		  if (k == 52) {output = "53N";}
		  if (k == 53) {output = "54N";}
		  if (k == 54) {output = "55N";}
		  if (k == 55) {output = "56N";}
		  if (k == 56) {output = "57N";}
		  if (k == 57) {output = "58N";}
		  if (k == 58) {output = "59N";}
		  if (k == 59) {output = "60N";}
		  if (k == 60) {output = "61N";}
		  if (k == 61) {output = "62N";}
		  if (k == 62) {output = "63N";}
		  if (k == 63) {output = "64N";}
		  if (k == 64) {output = "65N";}
		  if (k == 65) {output = "66N";}
		 
		  
	return output;
	}
	
	/**
	 * Applies each keys[i] → values[i] replacement in array order, so later pairs see the output
	 * of earlier ones. values must be at least as long as keys, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static String strReplace(String[] keys, String[] values, String str) {
        for (int i = 0; i < keys.length; i++) {
            // replaceAll reads each key as a regular expression and each value as a replacement
            // pattern, so characters such as "." or "$" would act as regex syntax rather than
            // literal text.
            str=  str.replaceAll(keys[i], values[i]);
         }
         
        return str;
    }

	/**
	 * Turns a book name or abbreviation in any case, with or without accents or spaces, into a
	 * book code. It normalizes the text, keeps the first three characters, and tests them against
	 * abbreviations in the same last-match-wins chain as getLivroDic. For example, "1 Samuel"
	 * becomes "1samuel", then "1sa", which gives "09O". A null ka throws NullPointerException.
	 */
	public static String getLivroDicAppIndex(String ka) {
		String output = "01O";
		// Lowercasing comes before the replacement so that uppercase accented letters such as "Ê"
		// are folded as well, through their lowercase forms in the table.
		String kr = ka.toLowerCase();	
		// before and after are paired by position, so both arrays must keep the same length and
		// order. Mapping " " to "" removes spaces, which lets "1 Samuel" and "1Samuel" give the
		// same prefix.
		String[] before = {" ","ç","æ","œ","á","é","í","ó","ú","à","è","ì","ò","ù","ä","ë","ï","ö","ü","ÿ","â","ê","î","ô","û","å","e","i","ø","u","Ê","ã","õ"};
	    String[] after =  {"","c","ae","oe","a","e","i","o","u","a","e","i","o","u","a","e","i","o","u","y","a","e","i","o","u","a","e","i","o","u","e","a","o"};
		
	    String kt = strReplace(before, after, kr);
		String k = kt;
		
		// Input shorter than three characters is kept whole, which lets "Jó" reduce to "jo" and
		// still match book 18.
		if (kt.length() >= 3){k = kt.substring(0,3);}	
		
		
		  if (k.contains("gen")) {output = "01O";}
		  if (k.contains("exo")) {output = "02O";}
		  if (k.contains("lev")) {output = "03O";}
		  if (k.contains("num")) {output = "04O";}
		  if (k.contains("deu")) {output = "05O";}
		  if (k.contains("jos")) {output = "06O";}
		  if (k.contains("jui")) {output = "07O";}
		  if (k.contains("rut")) {output = "08O";}
		  if (k.contains("1sa")) {output = "09O";}
		  if (k.contains("2sa")) {output = "10O";}
		  if (k.contains("1re")) {output = "11O";}
		  if (k.contains("2re")) {output = "12O";}
		  if (k.contains("1cr")) {output = "13O";}
		  if (k.contains("2cr")) {output = "14O";}
		  if (k.contains("esd")) {output = "15O";}
		  if (k.contains("nee")) {output = "16O";}
		  if (k.contains("est")) {output = "17O";}
		  // "jo" is also the start of other prefixes. The check excludes "jos" so that "Josué"
		  // stays "06O", and later tests override the rest: "joe" becomes "29O", "jon" becomes
		  // "32O", "joa" becomes "43N", and "1jo" becomes "62N".
		  if (k.contains("jo") && !k.contains("jos")) {output = "18O";}
		  if (k.contains("sal")) {output = "19O";}
		  if (k.contains("pro")) {output = "20O";}
		  if (k.contains("ecl")) {output = "21O";}
		  if (k.contains("can")) {output = "22O";}
		  if (k.contains("isa")) {output = "23O";}
		  if (k.contains("jer")) {output = "24O";}
		  if (k.contains("lam")) {output = "25O";}
		  if (k.contains("eze")) {output = "26O";}
		  if (k.contains("dan")) {output = "27O";}
		  if (k.contains("ose")) {output = "28O";}
		  if (k.contains("joe")) {output = "29O";}
		  if (k.contains("amo")) {output = "30O";}
		  if (k.contains("oba")) {output = "31O";}
		  if (k.contains("jon")) {output = "32O";}
		  if (k.contains("miq")) {output = "33O";}	
		  if (k.contains("nau")) {output = "34O";}	
		  if (k.contains("hab")) {output = "35O";}	
		  if (k.contains("sof")) {output = "36O";}	
		  if (k.contains("age")) {output = "37O";}	
		  if (k.contains("zac")) {output = "38O";}	
		  if (k.contains("mal")) {output = "39O";}	
		  
		  if (k.contains("mat")) {output = "40N";}
		  if (k.contains("mar")) {output = "41N";}
		  if (k.contains("luc")) {output = "42N";}
		  // "João" reduces to "joa", which first matched "jo" as "18O"; this test sets "43N".
		  if (k.contains("joa")) {output = "43N";}
		  if (k.contains("ato")) {output = "44N";}
		  if (k.contains("rom")) {output = "45N";}
		  if (k.contains("1co")) {output = "46N";}
		  if (k.contains("2co")) {output = "47N";}
		  if (k.contains("gal")) {output = "48N";}
		  if (k.contains("efe")) {output = "49N";}
		  if (k.contains("fil")) {output = "50N";}
		  if (k.contains("col")) {output = "51N";}
		  if (k.contains("1te")) {output = "52N";}
		  if (k.contains("2te")) {output = "53N";}
		  if (k.contains("1ti")) {output = "54N";}
		  if (k.contains("2ti")) {output = "55N";}
		  if (k.contains("tit")) {output = "56N";}
		  // "Filemom" and "Filipenses" share the prefix "fil" and both get "50N" above. Only the
		  // full normalized text can tell them apart, so kt is tested for "filem". "flm" is
		  // accepted as the short form that getLivroDicAppIndexR produces.
		  if (kt.startsWith("filem") || k.contains("flm")) {output = "57N";}
		  if (k.contains("heb")) {output = "58N";}
		  if (k.contains("tia")) {output = "59N";}
		  if (k.contains("1pe")) {output = "60N";}
		  if (k.contains("2pe")) {output = "61N";}
		  if (k.contains("1jo")) {output = "62N";}
		  if (k.contains("2jo")) {output = "63N";}
		  if (k.contains("3jo")) {output = "64N";}
		  if (k.contains("jud")) {output = "65N";}
		  if (k.contains("apo")) {output = "66N";}
		  
		return output;
	}
	
	/**
	 * Turns a book code into the abbreviation that getLivroDicAppIndex recognizes, so for example
	 * "43N" gives "joa", which maps back to "43N". Matching uses contains, so a longer string
	 * holding a code still matches. Text with no code gives "gen".
	 */
	public static String getLivroDicAppIndexR(String k) {		  
		  String output = "gen";
		  if (k.contains("01O")) {output = "gen";}
		  if (k.contains("02O")) {output = "exo";}
		  if (k.contains("03O")) {output = "lev";}
		  if (k.contains("04O")) {output = "num";}
		  if (k.contains("05O")) {output = "deu";}
		  if (k.contains("06O")) {output = "jos";}
		  if (k.contains("07O")) {output = "jui";}
		  if (k.contains("08O")) {output = "rut";}
		  if (k.contains("09O")) {output = "1sa";}
		  if (k.contains("10O")) {output = "2sa";}
		  if (k.contains("11O")) {output = "1re";}
		  if (k.contains("12O")) {output = "2re";}
		  if (k.contains("13O")) {output = "1cr";}
		  if (k.contains("14O")) {output = "2cr";}
		  if (k.contains("15O")) {output = "esd";}
		  if (k.contains("16O")) {output = "nee";}
		  if (k.contains("17O")) {output = "est";}
		  // Book 18 uses the two-letter "jo", because getLivroDicAppIndex reads "jo" as "18O" only
		  // when it is not part of a longer prefix.
		  if (k.contains("18O")) {output = "jo";}
		  if (k.contains("19O")) {output = "sal";}
		  if (k.contains("20O")) {output = "pro";}
		  if (k.contains("21O")) {output = "ecl";}
		  if (k.contains("22O")) {output = "can";}
		  if (k.contains("23O")) {output = "isa";}
		  if (k.contains("24O")) {output = "jer";}
		  if (k.contains("25O")) {output = "lam";}
		  if (k.contains("26O")) {output = "eze";}
		  if (k.contains("27O")) {output = "dan";}
		  if (k.contains("28O")) {output = "ose";}
		  if (k.contains("29O")) {output = "joe";}
		  if (k.contains("30O")) {output = "amo";}
		  if (k.contains("31O")) {output = "oba";}
		  if (k.contains("32O")) {output = "jon";}
		  if (k.contains("33O")) {output = "miq";}	
		  if (k.contains("34O")) {output = "nau";}	
		  if (k.contains("35O")) {output = "hab";}	
		  if (k.contains("36O")) {output = "sof";}	
		  if (k.contains("37O")) {output = "age";}	
		  if (k.contains("38O")) {output = "zac";}	
		  if (k.contains("39O")) {output = "mal";}	
		  if (k.contains("40N")) {output = "mat";}
		  if (k.contains("41N")) {output = "mar";}
		  if (k.contains("42N")) {output = "luc";}
		  if (k.contains("43N")) {output = "joa";}
		  if (k.contains("44N")) {output = "ato";}
		  if (k.contains("45N")) {output = "rom";}
		  if (k.contains("46N")) {output = "1co";}
		  if (k.contains("47N")) {output = "2co";}
		  if (k.contains("48N")) {output = "gal";}
		  if (k.contains("49N")) {output = "efe";}
		  if (k.contains("50N")) {output = "fil";}
		  if (k.contains("51N")) {output = "col";}
		  if (k.contains("52N")) {output = "1te";}
		  if (k.contains("53N")) {output = "2te";}
		  if (k.contains("54N")) {output = "1ti";}
		  if (k.contains("55N")) {output = "2ti";}
		  if (k.contains("56N")) {output = "tit";}
		  if (k.contains("57N")) {output = "flm";}
		  if (k.contains("58N")) {output = "heb";}
		  if (k.contains("59N")) {output = "tia";}
		  if (k.contains("60N")) {output = "1pe";}
		  if (k.contains("61N")) {output = "2pe";}
		  if (k.contains("62N")) {output = "1jo";}
		  if (k.contains("63N")) {output = "2jo";}
		  if (k.contains("64N")) {output = "3jo";}
		  if (k.contains("65N")) {output = "jud";}
		  if (k.contains("66N")) {output = "apo";}
		  
		return output;
	}
	
	/**
	 * Returns the localized book-name array for a version identifier, falling back to
	 * R.array.livros when no identifier matches. The tests are not exclusive, so the last match
	 * wins. langlivrosint must keep the same mapping, because callers can use either one to get
	 * the same array. A null lang throws NullPointerException.
	 */
	public static String[] langlivros(String lang,Context context) {
		// The default array is always loaded first, so a matching version loads a second array
		// that replaces it.
		String[] livros = context.getResources().getStringArray(R.array.livros);
	  // The "sqlite" test uses contains rather than an exact match, so any identifier that
	  // includes that text gets the Portuguese names.
	  if (lang.contentEquals("portuguese")||lang.contentEquals("kja")||lang.contains("sqlite")){
	  	  livros = context.getResources().getStringArray(R.array.livros_pt);}
	  if (lang.contentEquals("spanish_reina_valera_1909")||lang.contentEquals("spanish_reina_valera_nt_1858")||
		  lang.contentEquals("spanish_sagradas_escrituras_1569")){
	  	  livros = context.getResources().getStringArray(R.array.livros_es);
	  }
	  if (lang.contentEquals("albanian")){
	    livros = context.getResources().getStringArray(R.array.livros_al);}
	  if (lang.contentEquals("arabic_svd")){
	    livros = context.getResources().getStringArray(R.array.livros_ar);}
	  if (lang.contentEquals("chinese_ncv")||lang.contentEquals("chinese_union_s")||
		  lang.contentEquals("chinese_ncv_s")||lang.contentEquals("chinese_union")){
		  livros = context.getResources().getStringArray(R.array.livros_cn);}
	  if (lang.contentEquals("czech_bkr")){
		  livros = context.getResources().getStringArray(R.array.livros_cz);}
	  if (lang.contentEquals("danish")){
		  livros = context.getResources().getStringArray(R.array.livros_dk);}
	  if (lang.contentEquals("dutch_svv")){
		  livros = context.getResources().getStringArray(R.array.livros_nl);}
	  if (lang.contentEquals("finnish_1776")||lang.contentEquals("finnish_pr_1938")){
		  livros = context.getResources().getStringArray(R.array.livros_fi);}
	  if (lang.contentEquals("french_lsg")||lang.contentEquals("french_martin_1744")||
		  lang.contentEquals("french_ostervald_1996")){
		  livros = context.getResources().getStringArray(R.array.livros_fr);}
	  if (lang.contentEquals("german_elberfelder_1871")||lang.contentEquals("german_elberfelder_1905")||
		  lang.contentEquals("german_luther_1545")||lang.contentEquals("german_luther_1912")){
	    livros = context.getResources().getStringArray(R.array.livros_de);}
	  if (lang.contentEquals("hungarian_karoli")){
		  livros = context.getResources().getStringArray(R.array.livros_hu);}
	  if (lang.contentEquals("italian_diodati_1649")||lang.contentEquals("italian_riveduta_1927")){
		  livros = context.getResources().getStringArray(R.array.livros_it);}
	  if (lang.contentEquals("latin_nova_vulgata")||lang.contentEquals("latin_vulgata_clementina")){
		  livros = context.getResources().getStringArray(R.array.livros_la);}
	  if (lang.contentEquals("maori")){
		  livros = context.getResources().getStringArray(R.array.livros_mo);}
	  if (lang.contentEquals("norwegian")){
		  livros = context.getResources().getStringArray(R.array.livros_no);}
	  if (lang.contentEquals("romanian_cornilescu")){
		  livros = context.getResources().getStringArray(R.array.livros_ro);}
	  if (lang.contentEquals("russian_synodal_1876")||lang.contentEquals("russian_makarij")){
		  livros = context.getResources().getStringArray(R.array.livros_ru);}
	  if (lang.contentEquals("swedish_1917")){
		  livros = context.getResources().getStringArray(R.array.livros_se);}
	  if (lang.contentEquals("swedish_1917")){
	    livros = context.getResources().getStringArray(R.array.livros_se);}
	  if (lang.contentEquals("tagalog_1905")){
		livros = context.getResources().getStringArray(R.array.livros_ta);}
	  if (lang.contentEquals("ukrainian_1871")){
		  livros = context.getResources().getStringArray(R.array.livros_ur);}
	  if (lang.contentEquals("vietnamese_1934")){
		  livros = context.getResources().getStringArray(R.array.livros_vt);}
	  

		  return livros;
	}
	
	
	/**
	 * Uses the same identifier-to-array mapping as langlivros but returns the resource id instead
	 * of the loaded strings. This lets callers resolve the array themselves, for example with
	 * their own Context.
	 */
	public static int langlivrosint(String lang) {
	
  	  // Kept as the fallback id when no identifier below matches.
  	  int livros = R.array.livros;
	  if (lang.contentEquals("portuguese")||lang.contentEquals("kja")||lang.contains("sqlite")){
		  livros = R.array.livros_pt;
	  }
	  if (lang.contentEquals("spanish_reina_valera_1909")||lang.contentEquals("spanish_reina_valera_nt_1858")||
		  lang.contentEquals("spanish_sagradas_escrituras_1569")){
		  livros = R.array.livros_es; 
	  }
	  if (lang.contentEquals("albanian")){
		  livros = R.array.livros_al;
	  }
	  if (lang.contentEquals("arabic_svd")){
		  livros = R.array.livros_ar;
	  }
	  if (lang.contentEquals("chinese_ncv")||lang.contentEquals("chinese_union_s")||
		  lang.contentEquals("chinese_ncv_s")||lang.contentEquals("chinese_union")){
		  livros = R.array.livros_cn;
	  }
	  if (lang.contentEquals("czech_bkr")){
		  livros = R.array.livros_cz;
	  }
	  if (lang.contentEquals("danish")){
		  livros = R.array.livros_dk;
	  }
	  if (lang.contentEquals("dutch_svv")){
		  livros = R.array.livros_nl;
	  }
	  if (lang.contentEquals("finnish_1776")||lang.contentEquals("finnish_pr_1938")){
		  livros = R.array.livros_fi;
	  }
	  if (lang.contentEquals("french_lsg")||lang.contentEquals("french_martin_1744")||
		  lang.contentEquals("french_ostervald_1996")){
		  livros = R.array.livros_fr;
	  }
	  if (lang.contentEquals("german_elberfelder_1871")||lang.contentEquals("german_elberfelder_1905")||
		  lang.contentEquals("german_luther_1545")||lang.contentEquals("german_luther_1912")){
		  livros = R.array.livros_de;
	  }
	  if (lang.contentEquals("hungarian_karoli")){
		  livros = R.array.livros_hu;
	  }
	  if (lang.contentEquals("italian_diodati_1649")||lang.contentEquals("italian_riveduta_1927")){
		  livros = R.array.livros_it;
	  }
	  if (lang.contentEquals("latin_nova_vulgata")||lang.contentEquals("latin_vulgata_clementina")){
		  livros = R.array.livros_la;
	  }
	  if (lang.contentEquals("maori")){
		  livros = R.array.livros_mo;
	  }
	  if (lang.contentEquals("norwegian")){
		  livros = R.array.livros_no;
	  }
	  if (lang.contentEquals("romanian_cornilescu")){
		  livros = R.array.livros_ro;
	  }
	  if (lang.contentEquals("russian_synodal_1876")||lang.contentEquals("russian_makarij")){
		  livros = R.array.livros_ru;
	  }
	  if (lang.contentEquals("swedish_1917")){
		  livros = R.array.livros_se;
	  }
	  if (lang.contentEquals("swedish_1917")){
		  livros = R.array.livros_se;
	  	}
	  if (lang.contentEquals("tagalog_1905")){
		  livros = R.array.livros_ta;
			 }
	  if (lang.contentEquals("ukrainian_1871")){
		  livros = R.array.livros_ur;
		  	}
	  if (lang.contentEquals("vietnamese_1934")){
		  livros = R.array.livros_vt;
		  	}
	  	

		  return livros;
	}
	
	
	/**
	 * Shows msg for Toast.LENGTH_LONG. Toast.makeText needs a thread with a Looper, so callers on
	 * background threads must post this to the main thread.
	 */
	public static void showToastMessage(String msg, Context c){
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
	}
	
	
	
}
