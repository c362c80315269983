/*
 * Static helpers that read typed settings from a Module's generic dictionary, falling back to a
 * caller's default where the value is absent or cannot be read, plus a parser that turns feed text
 * into a float.
 */
package com.evrorex.custommap.map;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.ConvertHelper;

public class MapUtil
{

	/**
	 * Float values are returned as they are and other Numbers are narrowed; any other value is
	 * cast to String and parsed by stringToFloat with the default.
	 */
	static float getFloat(Module module, String key, float defaultValue)
	{
		Object fieldValue = module.getGenericDictionary().get(key);
		float result = defaultValue;
		// Numeric values are taken directly; anything else is treated as a String and
		// parsed.
		if (fieldValue instanceof Float)
		{
			result = (Float) fieldValue;
		}
		else if (fieldValue instanceof Number)
		{
			result = ((Number) fieldValue).floatValue();
		}
		else
		{
			result = ConvertHelper.stringToFloat((String) fieldValue, defaultValue);
		}
		return result;
	}

	/**
	 * Only Integer and Double are read as numbers, with a Double truncated so 7.9 gives 7; any
	 * other value is cast to String for stringToInt.
	 */
	public static int getInt(Module module, String key, int defaultValue)
	{
		Object fieldValue = module.getGenericDictionary().get(key);
		int result = defaultValue;
		if (fieldValue instanceof Integer)
		{
			result = (Integer) fieldValue;
		}
		else if (fieldValue instanceof Double)
		{
			result = ((Double) fieldValue).intValue();
		}
		else
		{
			result = ConvertHelper.stringToInt((String) fieldValue, defaultValue);
		}
		return result;
	}

	/**
	 * A null or empty value becomes "", and any other value is trimmed, so " A12 " gives "A12".
	 */
	public static String getString(Module module, String key)
	{
		String result = (String) module.getGenericDictionary().get(key);
		if (ConvertHelper.isEmpty(result))
		{
			result = "";
		}
		else
		{
			result = result.trim();
		}
		return result;
	}

	/**
	 * The dictionary value is parsed as hex, with -1 as the default.
	 */
	public static int getColor(Module module, String key)
	{
		int result = -1;
		result = parseColor((String) module.getGenericDictionary().get(key), result);
		return result;
	}

	public static int parseColor(String modelColor, int defaultValue)
	{
		return ConvertHelper.hexToDecimal(modelColor, defaultValue);
	}

	/**
	 * Null or blank input returns the default, as does any text Float.parseFloat rejects: "12.5"
	 * gives 12.5, while "null" gives the default.
	 */
	public static float convertFloat(String item, float defaultValue)
	{
		float output = defaultValue;
		if (item != null && item.trim().length() != 0)
		{
			try
			{
				output = Float.parseFloat(item);
			}
			catch (Exception ex)
			{
			}
		}
		return output;
	}
}
