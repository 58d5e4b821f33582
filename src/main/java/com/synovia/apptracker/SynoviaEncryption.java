package com.synovia.apptracker;

import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypts a request body for the collector.
 */
interface SynoviaEncryption {

    /**
     * Returns the message the collector decrypts: what it needs besides its private key, and the
     * encrypted data.
     */
    JSONObject encrypt(String data) throws GeneralSecurityException, JSONException;
}
