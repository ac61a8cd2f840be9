// Stand-in for the host product's framework (PostgreSQL password hashing): a plain working replacement, PostgreSQL only.
package com.zoho.mickey.tools.postgres;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

public class PgAlgorithm {

    private static final int ITERATIONS = 4096;
    private static final int SALT_LENGTH = 16;

    public static String getScramPassword(String password) throws Exception {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] saltedPassword = factory.generateSecret(
                new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        byte[] clientKey = hmac(saltedPassword, "Client Key");
        byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);
        byte[] serverKey = hmac(saltedPassword, "Server Key");
        Base64.Encoder encoder = Base64.getEncoder();
        return "SCRAM-SHA-256$" + ITERATIONS + ":" + encoder.encodeToString(salt) + "$"
                + encoder.encodeToString(storedKey) + ":" + encoder.encodeToString(serverKey);
    }

    public static String getMD5Password(String user, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((password + user).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder("md5");
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] hmac(byte[] key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }
}
