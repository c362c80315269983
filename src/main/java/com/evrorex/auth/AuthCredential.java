/*
 * Holds one login result: tokens, the provider that issued them, roles, user data and an expiry
 * instant stored as epoch milliseconds. Several expiry setters turn seconds or relative offsets
 * into that one millisecond value, which isExpired compares with the current clock. getUserName
 * falls back to the "email" entry of the user data and caches what it finds. setUserData can swap
 * in a nested "userData" map, so anything read from user data should go through the getter after
 * it is set.
 */
package com.evrorex.auth;

import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AuthCredential implements Serializable {

    private String providerId;
    private String accessToken;
    private String affinityToken;
    private String tokenType;
    private String refreshToken;
    /**
     * Absolute expiry in epoch milliseconds; 0 is the unset value that isExpired treats specially.
     */
    private long expiration;
    private ArrayList<String> roles;

    /**
     * Returns the explicitly set name if present; otherwise derives it from userData["email"],
     * stores it in the field and returns "" rather than null when neither exists.
     */
    public String getUserName() {
        if(!ConvertHelper.isEmpty(userName)){
            return userName;
        }
        userName = userData != null && userData.containsKey("email") ? (String) userData.get("email") : null;
        if(ConvertHelper.isEmpty(userName)){
            userName = "";
        }
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private String userName;

    public AuthCredential(){

    }

    public AuthCredential(String providerId){
        this.providerId = providerId;
    }

    private CompactMap<String,Object> userData;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAffinityToken() {
        return affinityToken;
    }

    public void setAffinityToken(String affinityToken) {
        this.affinityToken = affinityToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiration() {
        return expiration;
    }

    /**
     * Multiplies by 1000 in long arithmetic, so 90 seconds stores 90000.
     */
    public void setExpirationTimeStampInSeconds(long expiration) {
        this.expiration = 1000 * expiration;
    }

    public void setExpirationTimeStampInMilliseconds(long expiration) {
        this.expiration = expiration;
    }

    /**
     * Relative to the device clock at call time: passing 60 stores now + 60000 ms.
     */
    public void setExpirationInSecondsFromNow(long expiration) {
        Date date = new Date();
        this.expiration = date.getTime() + 1000 * expiration;
    }

    public void setExpirationInMillisFromNow(long expiration) {
        Date date = new Date();
        this.expiration = date.getTime() + expiration;
    }

    public ArrayList<String> getRoles() {
        return roles;
    }

    /**
     * Builds a new list on each call and never returns null; an unset roles list gives an empty
     * list. isUserInRole in AuthHelper compares against this form.
     */
    public ArrayList<String> getRolesLowerCase() {
        ArrayList<String> list = new ArrayList<>();
        if(getRoles() != null) {
            for (String role : getRoles()) {
                list.add(role.toLowerCase());
            }
        }
        return list;
    }

    public void setRoles(ArrayList<String> roles) {
        this.roles = roles;
    }

    public CompactMap<String,Object> getUserData() {
        return userData;
    }

    /**
     * If the incoming map wraps its payload under "userData", that inner value is converted to a
     * CompactMap and stored instead; if Jackson cannot convert it, the outer map is kept
     * unchanged.
     */
    public void setUserData(CompactMap<String,Object> userData) {

        if(userData.containsKey("userData")) {

            try {
                userData = new ObjectMapper().convertValue(userData.get("userData"), CompactMap.class);
            } catch( IllegalArgumentException ex) { }
        }

        this.userData = userData;
    }

    /**
     * A credential with a token and expiration 0 never expires, but with no token and expiration 0
     * it is expired at once, because any current time exceeds 0.
     */
    public boolean isExpired(){

        boolean expired = false;

        if(accessToken != null && expiration == 0){
            // a credential with an access token but no expiration never expires
        } else {
            Date now = new Date();

            if (now.getTime() > expiration) {
                expired = true;
            }
        }

        return expired;
    }


}
