package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a login: a success flag, the token and roles, and the error lists.
 */
public class AuthStats {

    private boolean success;
    private String token;
    private String roles;
    private Errors errors = new Errors();

    public AuthStats() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRoles() {
        return roles;
    }

    public Errors getErrors() {
        return errors;
    }

    /**
     * General error messages and errors about the user's input. Both are empty after a good
     * login.
     */
    public static class Errors {

        private List<String> messages = new ArrayList<String>();
        private List<String> user = new ArrayList<String>();

        public Errors() {
        }

        public List<String> getMessages() {
            return messages;
        }

        public List<String> getUser() {
            return user;
        }
    }
}
