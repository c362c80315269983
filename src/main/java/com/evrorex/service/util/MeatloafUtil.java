package com.evrorex.service.util;

import android.util.Base64;
import android.util.Log;

import com.evrorex.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MeatloafUtil {

    private static final String IS_MEAT_FLAG_STRING = "";

    private MeatloafUtil() {
        // Should never be made...
    }

    public static String d(String meat) throws NotEncryptedException {
        return d(meat, true);
    }

    /**
     * Take an encrypted string and decode/decrypt it.
     */
    public static String d(String meat, Boolean maybeFake) throws NotEncryptedException {

        if (!isMeat(meat) && maybeFake) {
            throw new NotEncryptedException("Value was never encrypted.");
        }

        byte[] data = (!maybeFake) ? Base64.decode(meat, Base64.DEFAULT)
                : Base64.decode(meat.substring(0, meat.indexOf(IS_MEAT_FLAG_STRING)), Base64.DEFAULT);

        // Class name data for password
        byte[] myPasswordData;
        try {
            myPasswordData = ABUrlEncoder.class.getSimpleName().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            myPasswordData = "fake class name data".getBytes();
        }

        // Create 64 byte SHA-512 hash of data for password
        byte[] digest64bytes = new byte[64];

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
            md.update(myPasswordData);
            md.digest(digest64bytes, 0, 64);
        } catch (NoSuchAlgorithmException e) {
            digest64bytes = "".getBytes();
            Log.e("MeatloafUtil NoSuchALgorithmException", e.getMessage());
        } catch (DigestException e) {
            Log.e("MeatloafUtil DigestException", e.getMessage());
        }
        // Now we have a 64-byte SHA-512

        // Create a simple key from the class name hash
        byte[] Simple_key = (byte[]) digest64bytes.clone();

        // Create the encrypted key
        byte[] cryptic_key = (byte[]) Simple_key.clone();

        byte[] this_key_bytes = BuildConfig.API_CRYPTIC_KEY;
        byte[] Final_password = new byte[this_key_bytes.length];
        for (int i = 0; i < this_key_bytes.length; i++) {
            Final_password[i] = (byte) (this_key_bytes[i] ^ cryptic_key[i]);
        }

        // Final_password is the byte array we need for our password/key
        // Now create your salt.
        byte[] mySaltData = BuildConfig.API_CRYPTIC_SALT;

        // 384 bits of derived key material
        byte[] final_bytes = new byte[48];

        // Specifications for Iteration Count and Key Size
        int myIterationCount = 1000;
        int desiredKeyLength = final_bytes.length * 8;

        // Password chars built from Final_password
        char[] myPassword = new char[Final_password.length];

        for (int i = 0; i < Final_password.length; i++) {
            myPassword[i] = (char) Final_password[i];
        }

        KeySpec keyspec;

        try {
            keyspec = new PBEKeySpec(myPassword, mySaltData, myIterationCount, desiredKeyLength);

            SecretKeyFactory keyfactory = null;

            keyfactory = SecretKeyFactory.getInstance("");
            final_bytes = keyfactory.generateSecret(keyspec).getEncoded();

        } catch (NoSuchAlgorithmException e) {
            Log.e("MeatloafUtil NoSuchAlgorithmException", e.getMessage());
        } catch (InvalidKeySpecException e) {
            Log.e("MeatloafUtil InvalidKeySpecException", e.getMessage());
        }

        // First 256-bit bytes are AES key
        byte[] aes_key_bytes = Arrays.copyOfRange(final_bytes, 0, 32);

        // Last 128-bit bytes are AES IV bytes
        byte[] aes_iv_bytes = Arrays.copyOfRange(final_bytes, 32,
                final_bytes.length);

        byte[] cipherText = new byte[data.length + 16];

        try {
            SecretKey secret = new SecretKeySpec(aes_key_bytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(aes_iv_bytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, iv);

            cipherText = cipher.doFinal(data);
        } catch (Exception e) {
            Log.e("MeatloafUtil decrypt fail", e.getMessage());
        }

        StringBuilder b = new StringBuilder();
        for (byte s : cipherText) {
            b.append((char) s);
        }
        return b.toString();
    }

    public static String dZipPwd(String meat) {

        byte[] data = Base64.decode(meat, Base64.DEFAULT);

        // Class name data for password
        byte[] myPasswordData;
        try {
            myPasswordData = ABUrlEncoder.class.getSimpleName().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            myPasswordData = "fake class name data".getBytes();
        }

        // Create 64 byte SHA-512 hash of data for password
        byte[] digest64bytes = new byte[64];

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
            md.update(myPasswordData);
            md.digest(digest64bytes, 0, 64);
        } catch (NoSuchAlgorithmException e) {
            digest64bytes = "".getBytes();
            Log.e("MeatloafUtil NoSuchAlgorithmException", e.getMessage());
        } catch (DigestException e) {
            Log.e("MeatloafUtil DigestException", e.getMessage());
        }
        // Now we have a 64-byte SHA-512

        // Create a simple key from the class name hash
        byte[] Simple_key = (byte[]) digest64bytes.clone();

        // Create the encrypted key
        byte[] cryptic_key = (byte[]) Simple_key.clone();

        byte[] this_key_bytes = BuildConfig.API_CRYPTIC_KEY;
        byte[] Final_password = new byte[this_key_bytes.length];
        for (int i = 0; i < this_key_bytes.length; i++) {
            Final_password[i] = (byte) (this_key_bytes[i] ^ cryptic_key[i]);
        }

        // Final_password is the byte array we need for our password/key
        // Now create your salt.
        byte[] mySaltData = BuildConfig.API_CRYPTIC_SALT;

        // 384 bits of derived key material
        byte[] final_bytes = new byte[48];

        // Specifications for Iteration Count and Key Size
        int myIterationCount = 1000;
        int desiredKeyLength = final_bytes.length * 8;

        // Password chars built from Final_password
        char[] myPassword = new char[Final_password.length];

        for (int i = 0; i < Final_password.length; i++) {
            myPassword[i] = (char) Final_password[i];
        }

        KeySpec keyspec;
        try {
            keyspec = new PBEKeySpec(myPassword, mySaltData, myIterationCount, desiredKeyLength);
            SecretKeyFactory keyfactory = null;
            keyfactory = SecretKeyFactory.getInstance("");
            final_bytes = keyfactory.generateSecret(keyspec).getEncoded();
        } catch (NoSuchAlgorithmException e) {
            Log.e("MeatloafUtil NoSuchAlgorithmException", e.getMessage());
        } catch (InvalidKeySpecException e) {
            Log.e("MeatloafUtil InvalidKeySpecException", e.getMessage());
        }

        // First 128-bit bytes are AES key
        byte[] aes_key_bytes = Arrays.copyOfRange(final_bytes, 0, 16);
        // Last 128-bit bytes are AES IV bytes
        byte[] aes_iv_bytes = Arrays.copyOfRange(final_bytes, 32, final_bytes.length);
        byte[] cipherText = new byte[data.length + 16];

        try {
            SecretKey secret = new SecretKeySpec(aes_key_bytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(aes_iv_bytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, iv);
            cipherText = cipher.doFinal(data);
        } catch (Exception e) {
            Log.e("MeatloafUtil decrypt fail", e.getMessage());
        }

        StringBuilder b = new StringBuilder();
        for (byte s : cipherText) {
            b.append((char) s);
        }
        return b.toString();
    }

    public static String e(String input) {
        String meat  = input;
        if (!isMeat(meat)) {
            byte[] data = meat.getBytes();

            // Class name data for password
            byte[] myPasswordData;
            try {
                myPasswordData = ABUrlEncoder.class.getSimpleName().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                myPasswordData = "fake class name data".getBytes();
            }

            // Create 64 byte SHA-512 hash of data for password
            byte[] digest64bytes = new byte[64];

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-512");
                md.update(myPasswordData);
                md.digest(digest64bytes, 0, 64);
            } catch (NoSuchAlgorithmException e) {
                digest64bytes = "".getBytes();
                Log.e("MeatloafUtil NoSuchALgorithmException", e.getMessage());
            } catch (DigestException e) {
                Log.e("MeatloafUtil DigestException", e.getMessage());
            }
            // Now we have a 64-byte SHA-512

            // Create a simple key from the class name hash
            byte[] Simple_key = (byte[]) digest64bytes.clone();

            // Create the encrypted key
            byte[] cryptic_key = (byte[]) Simple_key.clone();

            byte[] this_key_bytes = BuildConfig.API_CRYPTIC_KEY;
            byte[] Final_password = new byte[this_key_bytes.length];
            for (int i = 0; i < this_key_bytes.length; i++) {
                Final_password[i] = (byte) (this_key_bytes[i] ^ cryptic_key[i]);
            }

            // Final_password is the byte array we need for our password/key
            // Now create your salt.
            byte[] mySaltData = BuildConfig.API_CRYPTIC_SALT;

            // 384 bits of derived key material
            byte[] final_bytes = new byte[48];

            // Specifications for Iteration Count and Key Size
            int myIterationCount = 1000;
            int desiredKeyLength = final_bytes.length * 8;

            // Password chars built from Final_password
            char[] myPassword = new char[Final_password.length];

            for (int i = 0; i < Final_password.length; i++) {
                myPassword[i] = (char) Final_password[i];
            }

            KeySpec keyspec;
            try {
                keyspec = new PBEKeySpec(myPassword, mySaltData, myIterationCount, desiredKeyLength);
                SecretKeyFactory keyfactory = null;
                keyfactory = SecretKeyFactory.getInstance("");
                final_bytes = keyfactory.generateSecret(keyspec).getEncoded();
            } catch (NoSuchAlgorithmException e) {
                Log.e("MeatloafUtil NoSuchAlgorithmException", e.getMessage());
            } catch (InvalidKeySpecException e) {
                Log.e("MeatloafUtil InvalidKeySpecException", e.getMessage());
            }

            // First 256-bit bytes are AES key
            byte[] aes_key_bytes = Arrays.copyOfRange(final_bytes, 0, 32);
            // Last 128-bit bytes are AES IV bytes
            byte[] aes_iv_bytes = Arrays.copyOfRange(final_bytes, 32, final_bytes.length);
            byte[] cipherText = new byte[data.length + 16];

            try {
                SecretKey secret = new SecretKeySpec(aes_key_bytes, "AES");
                IvParameterSpec iv = new IvParameterSpec(aes_iv_bytes);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
                cipherText = cipher.doFinal(data);
            } catch (Exception e) {
                Log.e("MeatloafUtil decrypt fail", e.getMessage());
            }
            meat = Base64.encodeToString(cipherText, Base64.DEFAULT) + IS_MEAT_FLAG_STRING;
        }
        return meat;
    }

    public static boolean isMeat(String maybe_meat) {
        return maybe_meat.endsWith(IS_MEAT_FLAG_STRING) ? true : false;
    }

    public static class NotEncryptedException extends Exception {

        public NotEncryptedException() {
            super();
        }

        public NotEncryptedException(String message) {
            super(message);
        }
    }

}
