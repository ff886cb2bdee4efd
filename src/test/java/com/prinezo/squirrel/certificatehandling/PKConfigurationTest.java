/*
 * Drives PKConfiguration as its JavaScript caller would: initializePKConfiguration takes the
 * subject and account fields, execute builds a key pair and CSR, and serverResponse acts on the
 * server's JSON reply. Every promise appends its resolved value or rejection code to the shared
 * resolved list, so tests check results by their order, with index 0 holding the @Before
 * initialize result. Stored values are read from the preferences file the module writes.
 */
package com.prinezo.squirrel.certificatehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

/** Plays the JavaScript caller of registration's two steps. */
@RunWith(RobolectricTestRunner.class)
public class PKConfigurationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The name and mode AccessSharedPreferences opens, so these reads see what the module stored.
     */
    private final SharedPreferences stored = app.getSharedPreferences("Squirrel", Context.MODE_PRIVATE);
    private final List<Object> resolved = new ArrayList<>();
    private final PKConfiguration configuration = new PKConfiguration(new ReactApplicationContext(app));

    @Before
    public void initialize() {
        configuration.initializePKConfiguration("CN=alice,O=Example", "alice", "secret", "42", "Alice Example", promise());
    }

    @Test
    public void executeResolvesCsrSignedForSubject() throws Exception {
        configuration.execute(promise());

        // Index 0 is initialize's result from @Before, so execute's reply map sits at index 1.
        ReadableMap reply = (ReadableMap) resolved.get(1);
        String pem = reply.getString("csr");
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
        assertEquals(new X500Principal("CN=alice,O=Example"), new X500Principal(csr.getSubject().getEncoded()));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        // The saved PublicKey is the Base64 of the CSR's SubjectPublicKeyInfo, so the stored key
        // matches the one the request was signed with.
        assertEquals(Base64.toBase64String(csr.getSubjectPublicKeyInfo().getEncoded()), stored.getString("PublicKey", null));
        // The key is RSA with a 2048-bit modulus.
        assertEquals(2048, RSAPublicKey.getInstance(csr.getSubjectPublicKeyInfo().parsePublicKey()).getModulus().bitLength());
        assertEquals(pem, stored.getString("CSR", null));
        assertEquals("local", reply.getString("loginMethod"));
        assertEquals("generate_certificate_from_server", reply.getString("request"));
    }

    @Test
    public void malformedSubjectRejectsExecute() {
        configuration.execute(promise());
        // The first execute succeeds at index 1 and re-initializing resolves at index 2; with the
        // subject "alice", which is not a distinguished name, the second execute rejects at index
        // 3 with this code.
        configuration.initializePKConfiguration("alice", "alice", "secret", "42", "Alice Example", promise());
        configuration.execute(promise());

        assertEquals("ERROR_IN_GENERATING_CSR", resolved.get(3));
    }

    @Test
    public void acceptedReplyStoresCertificateAndAccount() {
        configuration.serverResponse(reply(PKConfiguration.ALL_OK), promise());

        // The outcome is resolved as the string "true", not a boolean.
        assertEquals("true", resolved.get(1));
        assertEquals("CERT", stored.getString("Certificate", null));
        assertEquals("7", stored.getString("certificateSerial", null));
        // isRegister is saved as a boolean, unlike the string fields that follow.
        assertTrue(stored.getBoolean("isRegister", false));
        assertEquals("alice", stored.getString("userName", null));
        assertEquals("42", stored.getString("userId", null));
        assertEquals("Alice Example", stored.getString("fullName", null));
    }

    @Test
    public void refusedRepliesResolveFalseWithToast() {
        configuration.serverResponse(reply(PKConfiguration.INCORRECT_CERTIFICATE), promise());
        // Each refused status shows its own toast text, read before the next call replaces it.
        assertEquals("Incorrect certificate", ShadowToast.getTextOfLatestToast());
        configuration.serverResponse(reply(PKConfiguration.CERTIFICATE_REVOKED), promise());
        assertEquals("Certificate revoked", ShadowToast.getTextOfLatestToast());

        assertEquals(List.of("success", "false", "false"), resolved);
        // Neither refused status marks the user as registered.
        assertFalse(stored.contains("isRegister"));
    }

    @Test
    public void unreadableOrUnknownRepliesResolveFalse() {
        configuration.serverResponse(reply(PKConfiguration.ALL_OK), promise());
        // A reply with the OK status but without Certificate and certificateSerial resolves
        // "false".
        configuration.serverResponse("{\"STATUS\":" + PKConfiguration.ALL_OK + "}", promise());
        // A status code matching none of the known constants also resolves "false".
        configuration.serverResponse(reply(1234), promise());

        assertEquals(List.of("success", "true", "false", "false"), resolved);
    }

    /**
     * A JavaScript promise settles once, so each call gets its own. A rejection is recorded by its
     * code, as React Native's own error map needs native code.
     */
    private Promise promise() {
        return new PromiseImpl(args -> resolved.add(args[0]), null) {
            @Override
            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                // Only the code is kept, so a test can compare a rejection with a plain string
                // such as "ERROR_IN_GENERATING_CSR".
                resolved.add(code);
            }
        };
    }

    private static String reply(int status) {
        // Fixed Certificate "CERT" and serial "7" are what
        // acceptedReplyStoresCertificateAndAccount expects in preferences.
        return "{\"Certificate\":\"CERT\",\"STATUS\":" + status + ",\"certificateSerial\":\"7\"}";
    }
}
