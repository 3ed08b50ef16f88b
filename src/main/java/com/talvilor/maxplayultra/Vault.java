/*
 * Encrypts and decrypts strings with hybrid encryption. Each encrypt call makes a fresh 256-bit
 * AES key and 12-byte IV, seals the UTF-8 text with AES-GCM, and wraps the AES key with an RSA
 * public key held in the Android Keystore. The result is a JSON string with base64 fields key, iv
 * and data. decrypt reads it back by unwrapping the AES key with the private key. Both paths go
 * through store, which creates the RSA pair on first use.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/** RSA Keystore key wraps a per-value AES-GCM key. */
final class Vault {
    private final Context context;
    Vault(Context context) { this.context = context; }

    private KeyStore store() throws Exception {
        KeyStore s = KeyStore.getInstance("AndroidKeyStore"); s.load(null);
        // Creates a 2048-bit RSA pair under alias maxplay.session only when it is absent, with a
        // self-signed certificate valid for 30 years from now; later calls reuse that pair.
        if (!s.containsAlias("maxplay.session")) {
            Calendar start = Calendar.getInstance(), end = Calendar.getInstance(); end.add(Calendar.YEAR, 30);
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            g.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias("maxplay.session")
                .setSubject(new X500Principal("CN=MaxPlay Ultra")).setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime()).setEndDate(end.getTime()).setKeySize(2048).build());
            g.generateKeyPair();
        } return s;
    }

    String encrypt(String value) throws Exception {
        byte[] key = new byte[32], iv = new byte[12]; SecureRandom r = new SecureRandom(); r.nextBytes(key); r.nextBytes(iv);
        // GCM with a 128-bit tag appends the tag to data, so decrypt throws if a field is altered
        // or a different key is used.
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding"); aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"); rsa.init(Cipher.ENCRYPT_MODE, store().getCertificate("maxplay.session").getPublicKey());
        return new JSONObject().put("key", enc(rsa.doFinal(key))).put("iv", enc(iv)).put("data", enc(aes.doFinal(value.getBytes("UTF-8")))).toString();
    }

    String decrypt(String payload) throws Exception {
        JSONObject o = new JSONObject(payload);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, store().getKey("maxplay.session", null));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(dec(o.getString("key"))), "AES"), new GCMParameterSpec(128, dec(o.getString("iv"))));
        return new String(aes.doFinal(dec(o.getString("data"))), "UTF-8");
    }
    private static byte[] dec(String v) { return Base64.decode(v, Base64.NO_WRAP); }
    private static String enc(byte[] v) { return Base64.encodeToString(v, Base64.NO_WRAP); }
}
