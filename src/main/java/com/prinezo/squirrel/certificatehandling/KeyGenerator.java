/*
 * Creates a fresh 2048-bit RSA key pair and keeps both halves in fields. Before returning the
 * pair, it saves the Base64 encodings of both keys in shared preferences under "PublicKey" and
 * "PrivateKey", using the Context given to the constructor.
 */
package com.prinezo.squirrel.certificatehandling;

import android.app.Activity;
import android.content.Context;

import com.prinezo.squirrel.sharedpreferences.AccessSharedPreferences;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import org.spongycastle.util.encoders.Base64;

public class KeyGenerator extends Activity {

    Context context;
    PublicKey pubKey;
    PrivateKey privKey;

    AccessSharedPreferences accessSharedPreferences = new AccessSharedPreferences();

    public KeyGenerator(Context context){
        this.context = context;
    }

    public KeyPair generateKeys() {
        try {
            // The generator comes from the highest-priority installed provider that offers RSA.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048, new SecureRandom());
            KeyPair pair = kpg.generateKeyPair();
            pubKey = pair.getPublic();
            privKey = pair.getPrivate();
            // getEncoded gives X.509 bytes for the public key and PKCS#8 bytes for the private
            // key, and these bytes are what get Base64-encoded.
            byte[] publicKey = pubKey.getEncoded();
            String myPublicKey = new String(Base64.encode(publicKey));
            byte[] privateKey = privKey.getEncoded();
            String myPrivateKey = new String(Base64.encode(privateKey));
            accessSharedPreferences.saveString(context, "PublicKey", myPublicKey);
            accessSharedPreferences.saveString(context, "PrivateKey", myPrivateKey);
            return pair;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If RSA is unavailable, callers get null and nothing is saved.
            return null;
        }
    }

}
