/*
 * Encrypts one request body per call so that only the holder of the collector's RSA private key
 * can read it. Each call draws a new AES key and a 16-byte IV from one shared SecureRandom and
 * encrypts the UTF-8 body with AES. The AES key itself is encrypted under the RSA public key,
 * which is built once in the constructor. The result is a JSONObject, to which SynoviaNetworkAgent
 * adds the application id before posting it.
 */
package com.synovia.apptracker;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hybrid encryption: every message gets a fresh AES key of the given size (AES/CBC/PKCS5Padding,
 * random IV), and that key is encrypted with the collector's RSA public key
 * (RSA/ECB/PKCS1Padding). The message holds "key", "iv" and "data", each Base64 (no wrap).
 */
class SynoviaEncryptionAes implements SynoviaEncryption {
    private static final String KEY = "key";
    private static final String IV = "iv";
    private static final String DATA = "data";

    private final PublicKey mPublicKey;
    private final int mKeySize;
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * The RSA public key is built once from its modulus and public exponent, and a spec the
     * KeyFactory rejects becomes an IllegalArgumentException here. keySize is passed to the AES
     * KeyGenerator unchecked, so a size AES does not accept only fails in encrypt.
     */
    SynoviaEncryptionAes(BigInteger modulus, BigInteger exponent, int keySize) {
        try {
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(modulus, exponent));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot initialize public key", e);
        }
        mKeySize = keySize;
    }

    @Override
    public JSONObject encrypt(String data) throws GeneralSecurityException, JSONException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(mKeySize, mRandom);
        SecretKey key = generator.generateKey();
        // 16 bytes is the AES block size, which CBC requires as the IV length.
        byte[] iv = new byte[16];
        mRandom.nextBytes(iv);

        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, mPublicKey);

        JSONObject message = new JSONObject();
        // RSA encrypts only the AES key's raw bytes. With PKCS#1 v1.5 padding these must fit in
        // the modulus length less 11 bytes, while the body, of any length, goes through AES.
        message.put(KEY, Base64.encodeToString(rsa.doFinal(key.getEncoded()), Base64.NO_WRAP));
        message.put(IV, Base64.encodeToString(iv, Base64.NO_WRAP));
        message.put(DATA, Base64.encodeToString(aes.doFinal(data.getBytes(Charset.forName("UTF-8"))),
                Base64.NO_WRAP));
        return message;
    }
}
