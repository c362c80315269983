/*
 * Persists a single AuthCredential as JSON in shared preferences under one fixed key, and reads it
 * back. The private store, delete and retrieve methods take a key; the public and package methods
 * always pass the singleton key, so at most one credential is stored at a time. It also offers a
 * check that a credential belongs to a given provider and has not expired.
 */
package com.evrorex.auth;

import android.util.Log;

import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.ParserHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

public class AuthCredentialHelper {

    private static final String SingletonCredentialKey = "AuthSingletonCredentialKey";

    /**
     * Serializes with the shared ParserHelper mapper; returns false and leaves the stored value
     * untouched when JSON serialization fails.
     */
    private static boolean storeCredential(AuthCredential authCredential, String identifier) {

        boolean result = false;

        try {
            String serialized = ParserHelper.getObjectMapper().writeValueAsString(authCredential);
            IOHelper.writeSharedPreferences(identifier, serialized);
            result = true;

        } catch (JsonProcessingException e) {

        }

        return result;
    }

    private static boolean deleteCredential(String identifier){
        IOHelper.deleteSharedPreferences(identifier);
        return true;
    }

    /**
     * Returns null when nothing is stored under the key or the stored JSON cannot be parsed back
     * into an AuthCredential.
     */
    private static AuthCredential retrieveCredential(String identifier){

        String serialized = IOHelper.getSharedPreferences(identifier, null);
        AuthCredential authCredential = null;

        if(!ConvertHelper.isEmpty(serialized)) {

            try {
                authCredential = ParserHelper.getObjectMapper().readValue(serialized, new TypeReference<AuthCredential>() {
                });
            } catch (IOException e) {

            }
        }

        return authCredential;
    }

    static boolean storeSingletonCredential(AuthCredential authCredential){

        return AuthCredentialHelper.storeCredential(authCredential, SingletonCredentialKey);

    }

    public static boolean deleteSingletonCredential(){
        return AuthCredentialHelper.deleteCredential(SingletonCredentialKey);
    }

    public static AuthCredential retrieveSingletonCredential(){

        return AuthCredentialHelper.retrieveCredential(SingletonCredentialKey);

    }

    /**
     * given an authCredential and an authProvider model this function checks to
     * see if they have the same providerId and if the authCredential is expired
     * @return false if and only if they match ids and credential isn't expired
     */
    public static boolean isCredentialInvalidOrExpired(AuthCredential credential,
                                                   AuthProviderModel providerModel){
        // Starts as invalid, so a null argument or a NullPointerException (for example a null
        // providerId on the credential) leaves the result true. The expiry is checked before the
        // ids are compared, and the id comparison ignores case: "ABC" matches "abc".
        boolean isInvalid = true;

        if(credential != null && providerModel != null) {
            try {
                if (!credential.isExpired() &&
                        credential.getProviderId().equalsIgnoreCase(providerModel.getProviderId())) {
                    isInvalid = false;
                }
            } catch (NullPointerException ex) {
                Log.e(LogHelper.getLogTag(), ex.getMessage());
            }
        }
        return isInvalid;
    }

}
