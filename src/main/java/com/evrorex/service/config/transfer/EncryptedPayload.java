package com.evrorex.service.config.transfer;

/**
 * A server reply whose payload is encrypted text.
 */
public class EncryptedPayload {

    private String payload;

    public EncryptedPayload() {
    }

    public String getPayload() {
        return payload;
    }
}
