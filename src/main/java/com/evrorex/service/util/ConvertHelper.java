package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * The ConvertHelper class helps with conversion of dimension values, ASCII text, and JSON objects.
 * 
 *  <p>
 *  It also helps with conversions between hex-based color values and decimal natives (Integers).
 *  </p>
 */
public class ConvertHelper {

	/**
	 * Returns the status bar height in pixels.
	 * 
	 * @return    An int value indicating the current status bar height in pixels.
	 */
	public static int getStatusBarHeight() { 
		// Stays 0 when the platform has no status_bar_height dimension, because getIdentifier then
		// returns 0 and no size is read.
		int result = 0;
	    int resourceId = Session.getInstance().getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = Session.getInstance().getApplicationContext().getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	
	/**
	 * Convenience method to convert a string to a float; if anything goes wrong,
	 * a 0.0f value is returned.
	 * 
	 * @param    floatValue    A String to convert to a float.
	 * 
	 * @return   A float representation of the passed String.
	 * 
	 */
	public static float stringToFloat(String floatValue) {
		return stringToFloat(floatValue, 0.0f);
	}
	
	/**
	 * Null, empty and whitespace-only strings all count as empty. The parsers that call this
	 * return their default for such input.
	 */
	public static boolean isEmpty(String data) {
		return data == null || data.trim().length() == 0;
	}
	
	/**
	 * Convenience method to convert a string to a float.  If anything goes wrong,
	 * the default value you specify will be returned.
	 * 
	 * @param    floatValue      A String to convert to a float.
	 * @param    floatDefault    A float to return if there is a problem.
	 * 
	 * @return   A float representation of the passed String.
	 * 
	 */
	public static float stringToFloat(String floatValue, float floatDefault) {
		float returnValue = floatDefault;
		try {
			// Float.valueOf trims surrounding whitespace and accepts forms such as "1e3", "NaN"
			// and "Infinity". Other unparseable text keeps the default.
			returnValue =  Float.valueOf(floatValue);
		} catch(NumberFormatException | NullPointerException numberFormatException) {
		
		}
		return returnValue;
	}
	
	/**
	 * Convenience method to convert a double to a float.  If anything goes wrong,
	 * the default value you specify will be returned.
	 * 
	 * @param    value     A double to convert to a float.
	 * 
	 * @param    floatDefault    A float to return if there is a problem.
	 * 
	 * @return   A float representation of the passed double.
	 * 
	 */
	public static float doubleToFloat(double value, float floatDefault) {
		float returnValue = floatDefault;
		try {
			// The round trip through text rounds to the nearest float. Magnitudes beyond float
			// range become Infinity: 1e39 yields Float.POSITIVE_INFINITY.
			returnValue = Float.valueOf(String.valueOf(value));
		} catch(NumberFormatException numberFormatException) {
			
		}
		return returnValue;
	}
	
	/**
	 * Convenience method to convert a string to a double; if anything goes wrong,
	 * you specify a default double to return instead.
	 * 
	 * @param    doubleValue      A String to convert to a double.
	 * @param    doubleDefault    A double to use in the event of a problem.
	 * 
	 * @return   A double representation of the passed String.
	 * 
	 */
	public static double stringToDouble(String doubleValue, double doubleDefault) {
		double returnValue = doubleDefault;
		try {
			returnValue = Double.valueOf(doubleValue);
		} catch(NumberFormatException | NullPointerException numberFormatException) {
		
		}
		return returnValue;
	}
	/**
	 * Convenience method to convert a string to a int; if anything goes wrong,
	 * you specify a default integer to return instead.
	 * 
	 * @param    intValue       A String to convert to a int.
	 * @param    intDefault     A int to use in the event of a problem.
	 * 
	 * @return   An int representation of the passed String.
	 * 
	 */
	public static int stringToInt(String intValue, int intDefault) {
		int returnValue = intDefault;
		// Null, empty or blank input returns intDefault without attempting a parse.
		if (!ConvertHelper.isEmpty(intValue)) { 
		    try {
		        returnValue = Integer.parseInt(intValue);
		    } catch(NumberFormatException numberFormatException) {
		        // Integer.parseInt rejects decimals and surrounding spaces, so the double parse is
		        // the fallback. The cast truncates toward zero and saturates at the int range:
		        // "12.7" gives 12, "-3.9" gives -3, " 8 " gives 8 and "3000000000" gives
		        // 2147483647.
		        returnValue = (int) ConvertHelper.parseDouble(intValue,  intDefault);
		    } catch(NullPointerException nullPointerException) {
			
		    }
		}
		return returnValue;
	}
	
	/**
	 * Returns d_value unchanged when value is null or not a number. stringToInt passes its int
	 * default widened to double.
	 */
	private static double parseDouble(String value, double d_value) {
	    try {
	        d_value = Double.parseDouble(value);
	    } catch (NumberFormatException | NullPointerException ex) {
	    }
	    return d_value;
	}
	
	/**
	 * Convenience method to convert a string to a int; if anything goes wrong,
	 * you specify a default integer to return instead.
	 * 
	 * @param    intValue       A String to convert to a int.
	 * @param    intDefault     A int to use in the event of a problem.
	 * 
	 * @return   An Integer representation of the passed String.
	 * 
	 */
	public static Integer stringToInteger(String intValue, int intDefault) {
		Integer returnValue = intDefault;
		try {
			// Unlike stringToInt there is no decimal fallback, so "12.7" returns intDefault.
			// Integer.parseInt signals null input with NumberFormatException, so null also returns
			// the default.
			returnValue = Integer.parseInt(intValue);
		} catch(NumberFormatException numberFormatException) {
		
		}
		return returnValue;
	}
	
	/**
	 * Convenience method to convert a string to a long; if anything goes wrong,
	 * you specify a default long to return instead.
	 * 
	 * @param    longValue       A String to convert to a long.
	 * @param    longDefault     A long to use in the event of a problem.
	 * 
	 * @return   A long representation of the passed String.
	 * 
	 */
	public static long stringToLong(String longValue, long longDefault) {
		long returnValue = longDefault;
		try {
			// Long.parseLong reports null as NumberFormatException, so null returns longDefault.
			// Text outside the long range also yields the default.
			returnValue = Long.parseLong(longValue);
		} catch(NumberFormatException numberFormatException) {
		
		}
		return returnValue;
	}
	
	/**
	 * Gets the current screen width in raw pixels as a convenience.
	 * 
	 * @return   The current screen width in pixels.
	 * 
	 */
	public static int getScreenWidth() {
		// Metrics come from the application context, not from any particular activity window.
		DisplayMetrics metrics = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}
	
	/**
	 * Gets the current screen height in raw pixels as a convenience.
	 * 
	 * @return   The current screen height in pixels.
	 * 
	 */
	public static int getScreenHeight() {
		DisplayMetrics metrics = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}
	/**
	 * Gets the current screen width in "density independent pixels"
	 * 
	 * <p>
	 * A 'density independent pixel' is a virtual pixel that is normalized to a 160 dpi screen.  This returns the
	 * screen width in native density independent pixels.  
	 * </p>
	 * 
	 * @return   The current screen width in density independent pixels.  
	 * 
	 */
	public static float getDensityFactoredScreenWidth() {
		float scaleFactor = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
		// Example: 1080 pixels at density 3.0 gives 360.0 dp.
		return (ConvertHelper.getScreenWidth() / scaleFactor);
	}
	
	/**
	 * Gets the current screen height in "density independent pixels"
	 * 
	 * <p>
	 * A 'density independent pixel' is a virtual pixel that is normalized to a 160 dpi screen.  This returns the
	 * screen height in native density independent pixels.    
	 * </p>
	 * 
	 * @return   The current screen height in density independent pixels.
	 * 
	 */
	public static float getDensityFactoredScreenHeight() {
		float scaleFactor = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
		return (ConvertHelper.getScreenHeight()  / scaleFactor);
	}
	
	/**
	 * Gets the current shortest screen dimension in pixels.
	 * 
	 * @return    An int of the shortest device dimension.
	 * 
	 */
	public static int shortestScreenDimension() {
		// Width and height swap when the device rotates, so comparing them gives the same result
		// in either orientation.
		int width = ConvertHelper.getScreenWidth();
		int height = ConvertHelper.getScreenHeight();
		
		return (width < height) ? width : height;
	}
	
	/**
	 * Gets the current longest screen dimension in pixels.
	 * 
	 * @return    An int of the longest device dimension.
	 * 
	 */
	public static int longestScreenDimension() {
		int width = ConvertHelper.getScreenWidth();
		int height = ConvertHelper.getScreenHeight();
		
		return (width > height) ? width : height;
	}
	
	/**
	 * Multiplies a density-independent value by the screen density.
	 * 
	 * @param    multipleValue    A value in density independent pixels.
	 * 
	 * @return    The value in screen pixels, truncated to an int.
	 * 
	 */
	public static int densityFactoredDimension(double multipleValue) {
		double density = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
		// intValue truncates toward zero. 10 dp at density 1.5 gives 15, and 7 dp at density 1.5
		// gives 10 (10.5 truncated).
		return Double.valueOf(multipleValue * density).intValue();
	}
	
	/**
	 * Flattens a JSON array of objects into one map holding every key of every element. The
	 * argument is turned into text first, so a JSONArray or its JSON string both work. If parsing
	 * fails or any element is not an object, the partly filled map is discarded and an empty one
	 * is returned.
	 */
	public static CompactMap<String, Object> jsonArraytoCompactMap(Object object) {
		CompactMap<String, Object> mapToReturn = new CompactMap<String, Object>();
		try {
			JSONArray array = new JSONArray(String.valueOf(object));
			if (array.length() > 0) {
				for (int i=0; i < array.length(); i++) { 
					JSONObject obj = array.getJSONObject(i);
					Iterator<?> keys = obj.keys();
					while(keys.hasNext()){
						String key = keys.next().toString();
						mapToReturn.put(key, obj.get(key));
					}
				}
			}
		} catch(Exception ex) {
			Log.e(LogHelper.getLogTag(), ex.getMessage());
			mapToReturn = new CompactMap<String, Object>();
		}
		return mapToReturn;
	}
	
	public static int test() {
	    return 0xFFFF00 | (0xFF << 24);
	}
	
	/**
	 * Converts a string hex expression (RRGGBBAA or RRGGBB) to a native Android integer color.
	 * The hexadecimal should be formatted like this: #RRGGBB (e.g. #FFFFFF for white).  
	 * Null or non-hexadecimal input yields transparent white.
	 * 
	 * @param      hexValue    A string hex expression such as #FFFFFF (white) or #000000 (black). 
	 * 
	 * @return     An int that represents the color passed or transparent white.
	 * 
	 */
	public static int hexToDecimal(String hexValue) {
		// Color.argb(0, 255, 255, 255) is 0x00FFFFFF, which is fully transparent white.
		return ConvertHelper.hexToDecimal(hexValue, Color.argb(0, 255, 255, 255));
	}
	
	/**
	 * Converts a string hex expression (#RRGGBB or #RRGGBBAA) to a native Android integer color.
	 * The hexadecimal should be formatted like this: #RRGGBB (e.g. #FFFFFF for white).  
	 * A value of any other length yields opaque black.
	 * 
	 * @param hexValue    A string hex expression such as #FFFFFF (white) or #000000 (black).
	 *  
	 * @param defaultColor   The value to return on a failure.
	 * 
	 * @return     An int that represents the color passed or the 'defaultColor' if the value is null or not hexadecimal.
	 * 
	 */
	public static int hexToDecimal(String hexValue, int defaultColor) {
		int argb = defaultColor;
		try {
			if (hexValue != null) { 
				// Removes every '#' and "0x", not only a leading one, so "#FF8800" and "0xFF8800"
				// both reduce to "FF8800".
				hexValue = hexValue.replace("#", "").replace("0x", "").trim();
				int a = 255; 
				int r = 0;
				int g = 0;
				int b = 0;
				
				// Alpha starts at 255 (opaque). Any length other than 6 or 8 leaves every channel
				// at its initial value, which gives opaque black rather than defaultColor.
				if (hexValue.length() == 6) { 
					r = Integer.parseInt(hexValue.substring(0, 2), 16);
					g = Integer.parseInt(hexValue.substring(2, 4), 16);
					b = Integer.parseInt(hexValue.substring(4, 6), 16);
				} else if (hexValue.length() == 8) { 
					// In the 8-digit form alpha is the last pair (RRGGBBAA), not the first as in
					// Android's AARRGGBB notation. "FF000080" is red with alpha 128.
					r = Integer.parseInt(hexValue.substring(0, 2), 16);
					g = Integer.parseInt(hexValue.substring(2, 4), 16);
					b = Integer.parseInt(hexValue.substring(4, 6), 16);
					a = Integer.parseInt(hexValue.substring(6, 8), 16);
				}
				argb = Color.argb(a, r, g, b);
			}
		} catch (NumberFormatException numberFormatException) {
			// Only non-hex digits reach here. The caller gets defaultColor, never a partly parsed
			// color.
			Log.d("", numberFormatException.getMessage());
			argb = defaultColor;
		}
		return argb;
	}
	
	/**
	 * Returns a darker version of the specified <code>color</code>.
	 */
	public static int darkerColor(int color, float factor) {
	  // factor is clamped to 0..1 and multiplies each color channel, and alpha is kept. A factor
	  // of 1 leaves the color unchanged and 0 gives black. A red of 200 at 0.5 becomes 100.
	  int a = Color.alpha( color );
	  int r = Color.red( color );
	  int g = Color.green( color );
	  int b = Color.blue( color );
	  if (factor > 1.0f) {
	    factor = 1.0f;
	  }
	  if (factor < 0.0f) {
	    factor = 0.0f;
	  }
	  return Color.argb( a,
	      Math.max( (int)(r * factor), 0 ),
	      Math.max( (int)(g * factor), 0 ),
	      Math.max( (int)(b * factor), 0 ) );
	}
	
	/**
	 * Returns a lighter version of the specified <code>color</code>.
	 */
	public static int lighterColor( int color, float factor) {
	  // factor is clamped to 0..1, and factor × 255 is added to each channel with a cap of 255.
	  // Alpha is kept. A red of 100 at 0.2 becomes 151, and a factor of 1 gives white.
	  int a = Color.alpha( color );
	  int r = Color.red( color );
	  int g = Color.green( color );
	  int b = Color.blue( color );
	  if (factor > 1.0f) {
	    factor = 1.0f;
	  }
	  if (factor < 0.0f) {
	    factor = 0.0f;
	  }
	  return Color.argb( a,
	      Math.min( Math.max( (int)(r + factor*255), 0 ), 255),
	      Math.min( Math.max( (int)(g + factor*255), 0 ), 255),
	      Math.min( Math.max( (int)(b + factor*255), 0 ), 255) );
	}
	
	/**
	 * Returns a boolean indicating whether a color is light weight or not.
	 */
	public static boolean isBrightColor(int color) {
	    if (Color.TRANSPARENT == color) {
	        return true;
	    }

	    boolean rtnValue = false;

	    int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

	    // Weighted brightness. The weights sum to 1.0, so the result runs from 0 to about 255, and
	    // alpha is ignored. Pure green gives 211 (bright) and pure red gives 125 (not bright).
	    int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
	            * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

	    // color is light
	    if (brightness >= 200) {
	        rtnValue = true;
	    }

	    return rtnValue;
	}	
	
	/**
	 * Converts a string to a boolean.
	 */
	public static boolean stringToBoolean(String booleanString, boolean booleanValue) {
		boolean boolToReturn = booleanValue;
		try {
			if (!ConvertHelper.isEmpty(booleanString)) {
				// Matching is case-insensitive but untrimmed. "Yes" is true, while " yes" or any
				// unlisted word returns booleanValue.
				switch (booleanString.toLowerCase()) {
				case "true":
					boolToReturn = true;
					break;
				case "false":
					boolToReturn = false;
					break;
				case "1":
					boolToReturn = true;
					break;
				case "0":
					boolToReturn = false;
					break;
				case "t":
					boolToReturn = true;
					break;
				case "f":
					boolToReturn = false;
					break;
				case "y":
					boolToReturn = true;
					break;
				case "n":
					boolToReturn = false;
					break;
				case "yes":
					boolToReturn = true;
					break;
				case "no":
					boolToReturn = false;
					break;
				}
			}
		} catch (Exception ex) {
			Log.e(LogHelper.getLogTag(), "Could not convert string to boolean.");
		}
		return boolToReturn;
	}
	
	/**
	 * Converts a floating point density-independent-pixel (DIP) value to an integer value of pixels.
	 * 
	 * @param dip        The value in density independent pixels.
	 * @param context    The context whose display metrics are used.
	 * @return           The value in pixels, truncated to an int.
	 */
	public static int pixelsFromDip(float dip, Context context) {
		// Take DPI into account
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
		return pixels;
	}
	
	public static int pixelsFromSp(float sp, BaseActivity activity) {
		// SP uses the scaled density, which includes the user's font size setting, so the same
		// value can give more pixels than pixelsFromDip.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, activity.getResources().getDisplayMetrics());
		return pixels;
	}
	
    public static int pixelsFromPt(float pt, BaseActivity activity) {
    	// A point is 1/72 inch, scaled by the display's horizontal dpi. So 72 pt gives xdpi
    	// pixels, truncated.
    	int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, activity.getResources().getDisplayMetrics());
        return pixels;
    }
	
    public static SLModuleType getModuleType(Module module) { 
    	SLModuleType type = SLModuleType.unknown;
		try {
			// The module type text must match a constant name exactly, including case. A null
			// type, a null module or a name with no match all fall back to SLModuleType.unknown.
			type = SLModuleType.valueOf(module.getModuleType());
		} catch (Throwable exception) {
			LogHelper.logThrowable(exception);
		}
		return type;
    }
    
    public static ShellType getShellType(Module module) { 
    	ShellType shell = ShellType.list;
		if (module.getGenericDictionary() != null) { 
			if (module.getGenericDictionary().containsKey("shellType")) { 
				try {
					// The value is lowercased before lookup, so configured case does not matter
					// against lowercase constant names such as list. A non-String value or an
					// unknown name keeps the list default.
					shell = ShellType.valueOf(((String) module.getGenericDictionary().get("shellType")).toLowerCase());
				} catch (Throwable exception) {
					LogHelper.logThrowable(exception);
				}
			}
		}
		// An explicit unknown also maps to list, so this method never returns ShellType.unknown.
		if (shell == ShellType.unknown) shell =  ShellType.list;
    	return shell;
    }
    
	public static String decodeHexString(String hexData) {
	    String stringToReturn = hexData; 
	    try {
	        StringBuilder sb = new StringBuilder();
	        // Each pair of hex digits becomes one char from 0 to 255, so "4869" gives "Hi". An odd
	        // length, a non-hex pair or null input is caught, and the input is returned unchanged.
	        for (int i = 0; i < hexData.length(); i += 2) {
	            sb.append((char) Integer.parseInt(hexData.substring(i, i + 2), 16));
	        }
	        stringToReturn = sb.toString();
	    } catch (Exception exception) {
	        LogHelper.logException(exception);
	    }       
	    return stringToReturn;   
	}
	
	public static String encodeString(String secret) {
	    StringBuilder hex = new StringBuilder();
	    for (int i = 0; i < secret.length(); i++) {
	        // Only the low 8 bits of each char are encoded. "Hi" gives "4869".
	        hex.append(Integer.toHexString(0xFF & secret.charAt(i)));
	    }
	    return hex.toString();
	}
	
    /*
    * A no-frills US-ASCII "slug" generation
    */
	public static String slugString(String title) {
        // Example: "Hello, World!" becomes "hello-world" and "Café Crème" becomes "cafe-creme".
        // Null gives an empty string.
        if (title != null) {
        	// cap this to reasonable length for URLs
        	int maxlen = 80;
        	int len = title.length();
        	Boolean prevdash = false;
        	StringBuilder sb = new StringBuilder();
 
        	for (int i = 0; i < len; i++) {
        		char c = title.charAt(i);
        		if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
        			sb.append(c);
        			prevdash = false;
        		} else if ((c >= 'A' && c <= 'Z')) {
        			// Convert uppercase to lowercase
        			sb.append((char)(c | 32));
        			prevdash = false;
        		} else if (c == ' ' || c == ',' || c == '.' || c == '/' || c == '\\' || c == '-' || c == '_' || c == '=') {
        			// A run of separators yields a single dash, and no dash is written before the
        			// first kept character. Other ASCII characters are dropped without a dash.
        			if (!prevdash && sb.length() > 0) {
        				sb.append('-');
        				prevdash = true;
        			}
        		} else if ((int) c >= 128) {
        			int prevlen = sb.length();
        			sb.append(remapInternationalCharToAscii(c));
        			// A char with no mapping adds nothing and leaves prevdash as it was, so
        			// separators on either side still collapse into one dash.
        			if (prevlen != sb.length()) {
        				prevdash = false;
        			} 
        		}
 
        		// The cap counts input characters, not output. Scanning stops after the character
        		// at index 80, and two-letter mappings such as "ss" can lengthen the output.
        		if (i == maxlen) {
        			break;
        		}
        	}
 
        	// Drops the trailing dash left by separators at the end of the scanned text.
        	if (prevdash) {
        		return sb.toString().substring(0, sb.length() - 1);
        	} else {
        		return sb.toString();
        	}
        } else {
        	return "";
        }
    }

	public static String remapInternationalCharToAscii(char c) {
		// Lowercasing first lets the uppercase forms of the listed letters match the sets below.
		String s = ("" + c).toLowerCase();
		if ("àåáâäãåą".contains(s)) {
			return "a";
		} else if ("èéêëę".contains(s)) {
			return "e";
		} else if ("ìíîïı".contains(s)) {
			return "i";
		} else if ("òóôõöøőð".contains(s)) {
			return "o"; 
		} else if ("ùúûüŭů".contains(s)) {
			return "u";
		} else if ("çćčĉ".contains(s)) {
			return "c";
		} else if ("żźž".contains(s)) {
			return "z";
		} else if ("śşšŝ".contains(s)) {
			return "s";
		} else if ("ñń".contains(s)) {
			return "n";
		} else if ("ýÿ".contains(s)) {
			return "y";
		} else if ("ğĝ".contains(s)) {
			return "g";
		} else if ("ř".equals(s)) {
			return "r";
		} else if ("ł".equals(s)) {
			return "l";
		} else if ("đ".equals(s)) {
			return "d";
		} else if ("ß".equals(s)) {
			return "ss";
		} else if ("þ".equals(s)) { 
			return "th";
		} else if ("ĥ".equals(s)) {
			return "h";
		} else if ("ĵ".equals(s)) {
			return "j";
		} else {
			return "";
		}
	}
}
