/*
 * Static helpers for the loader and web code: regex rewrites of HTML image sizes, entity escapes,
 * Java serialization to and from ISO-8859-1 strings, stream copying and reading, a per-install id,
 * and a null-safe equals. Every method is stateless except getUUID, which keeps its id in the
 * default shared preferences.
 */
package com.obnenix.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * Drops numeric heights and sets numeric widths to the entity form, e.g. width="640"
	 * height="480" becomes width="100&#37;".
	 */
	public static String fixImageWidth(String content) {
		return content.replaceAll("height=\"\\d+\"", "").replaceAll("width=\"\\d+\"", "width=\"100&#37;\"");
	}
	
	public static String encode(String content) {
		return Html.toHtml(new SpannableString(content));
	}

	/**
	 * Returns the first match of regexp anywhere in input, or an empty string when there is none;
	 * the pattern is compiled on every call.
	 */
	public static String extract(String regexp, String input) {
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(input);
		if(m.find())
			return m.group();
		else
			return "";
	}
	
	/**
	 * Like fixImageWidth, but it rewrites widths first and writes a literal 100% instead of the
	 * entity.
	 */
	public static String myEncode(String content) {
		return content.replaceAll("width=\"\\d+\"", "width=\"100%\"").replaceAll("height=\"\\d+\"", "");
	}
	
	/**
	 * Same as encodeHtml but leaves '#' as it is.
	 */
	public static String encodeHtmlSimple(String content) {
		return content.replace("%", "&#37;").replace("\\", "&#92;").replace("?", "&#63;");
	}
	

	
	/**
	 * '#' is replaced first because every entity added afterwards contains '#' and would otherwise
	 * be escaped again.
	 */
	public static String encodeHtml(String content) {
		return content.replace("#", "&#35;").replace("%", "&#37;").replace("\\", "&#92;").replace("?", "&#63;");
	}
	
	/**
	 * Decodes text produced by fromObject, one ISO-8859-1 character a byte. Null input or any
	 * failure gives null instead of an exception.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T toObject(String string) {
		T obj = null;
		if(string == null)
			return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(string.getBytes("ISO-8859-1")));
			obj = (T)ois.readObject();
		} catch(Exception e) {
		}
		return obj;
	}
	
	/**
	 * ISO-8859-1 maps each byte to one character, so toObject can recover the exact bytes. A null
	 * object or a write failure gives null.
	 */
	public static String fromObject(Serializable object) {
		String s = null;
		try {
			if(object != null) {
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
		
				oos.writeObject(object);

				s = new String(baos.toByteArray(), "ISO-8859-1");
				
			}
		} catch(IOException e) {
		}
		return s;
	}
	
	/**
	 * Copies in 1 KB chunks until read returns 0 or -1; neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		for(;;) {
			int len = in.read(buf);
			if(len <= 0)
				return;
			out.write(buf, 0, len);
		}
		
	}
	
	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		copyStream(in, bao);
		// Bytes are decoded with the platform default charset.
		String result = bao.toString();
		bao.close();
		return result;
	}
	
	
	public static String getUUID(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String uuid;
		// The first call stores an id made of A, a random long and the current milliseconds, e.g.
		// A-71000 for -7 and 1000; later calls return the stored id.
		if(prefs.contains("cm-uuid")) {
			uuid = prefs.getString("cm-uuid", "none");
		} else {
			Random r = new Random();
			uuid = "A"+r.nextLong()+System.currentTimeMillis();
			SharedPreferences.Editor e = prefs.edit();
			e.putString("cm-uuid", uuid);
			e.commit();
		}
		return uuid;
	}
	
	/**
	 * Two nulls are equal, a single null is not, and otherwise o1.equals(o2) decides.
	 */
	public static boolean equals(Object o1, Object o2) {
		if(o1 == null && o2 == null) {
			return true;
		} else if(o1 == null || o2 == null) {
			return false;
		} else {
			return o1.equals(o2);
		}
	}
	
}
