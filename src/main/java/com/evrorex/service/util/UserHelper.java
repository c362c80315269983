/*
 * Keeps device preferences as one JSON map stored in shared preferences under the DEVICE key, and
 * reads user preferences from the user data of the singleton auth credential. Adding a device
 * preference reads the whole map, adds one entry and writes the whole map back.
 */
package com.evrorex.service.util;

import com.evrorex.auth.AuthCredentialHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

/**
 * This class abstracts user preferences that are used across device
 */
public class UserHelper 
{

	private static final String DEVICE = "DEVICE";
	private static final String USER = "USER";
	
	public static CompactMap<String, Object> getDevicePreferences()
	{
		String deviceInfo = IOHelper.getSharedPreferences(DEVICE, "");
		
		CompactMap<String, Object> deviceMap = new CompactMap<String, Object>();
		
		if(deviceInfo != null && deviceInfo.length() > 0)
		{
			try
			{
				// If parsing fails, the empty map built above is returned, so corrupt stored data
				// reads as having no preferences.
				deviceMap = ParserHelper.getObjectMapper().readValue(deviceInfo, new TypeReference<CompactMap<String, Object>>(){});
			}
			catch (IOException e) 
			{
			}
		}
		
		return deviceMap;
	}
	
	public static void addDevicePreference(String key, Object value)
	{
		CompactMap<String, Object> deviceMap = getDevicePreferences();
		
		deviceMap.put(key, value);
		
		// If serializing fails, the exception is swallowed and the stored string is left as it
		// was.
		try 
		{
			String data = ParserHelper.getObjectMapper().writeValueAsString(deviceMap);
			
			IOHelper.writeSharedPreferences(DEVICE, data);
		} 
		catch (IOException e) 
		{
		}
	}
	
	public static CompactMap<String, Object> getUserPreferences()
	{
		CompactMap<String, Object> userData = null;
		
		if(AuthCredentialHelper.retrieveSingletonCredential() != null)
		{
			userData = AuthCredentialHelper.retrieveSingletonCredential().getUserData();
		}
		
		// The result is never null: a missing credential and a credential without user data both
		// give a new empty map.
		if(userData == null)
			return new CompactMap<String, Object>();
		return userData;
	}
	
	public static void removeUserPreference()
	{
		// Only blanks the USER entry; getUserPreferences reads from the credential, not from this
		// entry.
		IOHelper.writeSharedPreferences(USER, "");
	}
	
}
