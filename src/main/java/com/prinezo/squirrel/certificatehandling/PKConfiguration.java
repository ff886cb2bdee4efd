/*
 * Drives certificate enrollment for the React Native side through calls that share this module's
 * fields. initializePKConfiguration stores the subject name and account details. execute makes an
 * RSA key pair through KeyGenerator, signs a PKCS#10 request with it, saves the PEM text under
 * "CSR" and resolves it to JavaScript. serverResponse later parses the server's JSON reply; when
 * STATUS is ALL_OK, it saves the certificate and marks the account as registered with the stored
 * name, id and full name. If execute runs before initializePKConfiguration, subjectName is null,
 * so the request fails and the promise is rejected.
 */
package com.prinezo.squirrel.certificatehandling;

import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.prinezo.squirrel.sharedpreferences.AccessSharedPreferences;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.Security;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class PKConfiguration extends ReactContextBaseJavaModule {

    /**
     * generateKeyPair sets this and generateCSR reads it; a failed generation leaves it null.
     */
    private KeyPair keyPair;
    private PKCS10CertificationRequest csr;

    /**
     * Each reply parsed in initializeDataReceived overwrites both fields, and postCSR reads them
     * right after.
     */
    String certificate;
    int status;
    private String subjectName;
    /**
     * STATUS values from the server. ALL_OK stores the certificate and account data, and any other
     * value is reported as a failure.
     */
    public static final int INCORRECT_CERTIFICATE = 2000;
    public static final int CERTIFICATE_REVOKED = 2500;
    public static final int ALL_OK = 500;
    KeyGenerator keyGenerator;
    /**
     * setConfiguration writes these defaults if a certificate is accepted without
     * initializePKConfiguration having run first.
     */
    String name = "";
    String password = "";
    String fullName = "";
    String id = "0";

    public PKConfiguration(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PKConfiguration";
    }

    @ReactMethod
    public void initializePKConfiguration(String subjectNameReceived, String usernameReceived, String passwordReceived, String idReceived, String fullNameReceived, Promise promise) {
        try{
            Log.d("Certificate: ", "Initialized");
            subjectName = subjectNameReceived;
            Log.d("Certificate: ", subjectName);
            name = usernameReceived;
            Log.d("Certificate: ", name);
            password = passwordReceived;
            id = idReceived;
            Log.d("Certificate: ", id);
            fullName = fullNameReceived;
            Log.d("Certificate: ", fullName);
            // Each initialization makes a new KeyGenerator; generateKeyPair also creates one
            // lazily if this never ran.
            keyGenerator = new KeyGenerator(getReactApplicationContext());
            promise.resolve("success");
        } catch(Exception e){
            promise.reject("PK_CONFIGURATION_ERROR", e);
        }
    }

    private KeyPair generateKeyPair() {
        try {
            Log.d("Certificate: ", "Initialized Key Generation");
            // Puts the provider at top priority so JCA lookups such as the RSA generator prefer
            // it. If the provider is already installed, insertProviderAt leaves it where it is.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            if(keyGenerator == null){
                keyGenerator = new KeyGenerator(getReactApplicationContext());
            }
            keyPair = keyGenerator.generateKeys();

            if (keyPair != null) {
                Log.d("Certificate: ", "Keypair generated");
            } else {
                Log.e("Certificate: ", "Keypair is null");
            }
        } catch (Exception e) {
            Log.e("Certificate: Key error", e.getMessage());
        }
        // The pair is handed over through the keyPair field, not this return value, which execute
        // ignores.
        return null;
    }

    private PKCS10CertificationRequest generateCSR() {
        try {
            Log.d("Certificate: ", "Initialized " + subjectName);

            // subjectName must be an X.500 distinguished name string such as "CN=user". A null or
            // malformed name throws, the error is logged, and null is returned.
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder (new X500Principal(subjectName), keyPair.getPublic());

            JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
            // Signs with the private half of the same pair, so the request proves possession of
            // the public key it carries.
            ContentSigner signer = csBuilder.build(keyPair.getPrivate());

            csr = p10Builder.build(signer);
            if (csr != null) {
                Log.d("Login", "CSR generated");
            } else {
                Log.e("Login", "CSR is null");
            }
        } catch (Exception e) {
            Log.e("Error Generating CSR:", e.toString());
            // The field is reset so a failed attempt cannot return a request from an earlier call.
            // For example, if key generation failed, keyPair is null, getPublic throws, and
            // execute rejects with ERROR_IN_GENERATING_CSR.
            csr = null;
        }
        return csr;
    }

    @ReactMethod
    public void serverResponse(String response, Promise promise) {
        try{
            // postCSR catches its own errors, so JavaScript receives the string "true" or "false"
            // as the resolved value.
            promise.resolve(postCSR(response));
        } catch(Exception e){
            Log.e("CERT_FETCH_FAILED", e.getMessage());
            promise.reject("ERROR_FETCHING_SERVER_RESPONSE", "false");
        }
    }

    private String postCSR(String response) {
        try {
            // Fills certificate and status from the reply; any parse error lands in the catch
            // below.
            initializeDataReceived(response);
            // For example, STATUS 500 saves the certificate and account and yields "true". 2000 or
            // 2500 show a toast and yield "false". Any other number, such as 0, yields "false"
            // with no message.
            if (status == ALL_OK) {
                postCertificateReceivedTasks(certificate);
                setConfiguration(id);
                return "true";
            } else if (status == INCORRECT_CERTIFICATE) {
                Log.e("Login", "Incorrect Certificate");
                Toast.makeText(getReactApplicationContext().getApplicationContext(),"Incorrect certificate",Toast.LENGTH_LONG).show();
                return "false";
            } else if (status == CERTIFICATE_REVOKED) {
                Log.e("Login", "Certificate Revoked");
                Toast.makeText(getReactApplicationContext().getApplicationContext(),"Certificate revoked",Toast.LENGTH_LONG).show();
                return "false";
            } else {
                return "false";
            }
        } catch (Exception e) {
            Log.e("Registration", "Error in Second call : " + e.toString());
            return "false";
        }
    }

    private void initializeDataReceived(String data) throws JSONException {
        // A JSONException stops at the first missing key; it is logged and passed on, so postCSR
        // returns "false".
        try {
            JSONObject dataObj = new JSONObject(data);
            certificate = dataObj.getString("Certificate");
            status = dataObj.getInt("STATUS");
            AccessSharedPreferences accessSharedPreferences = new AccessSharedPreferences();
            // The serial is saved as soon as Certificate and STATUS have parsed, before postCSR
            // checks STATUS, so it is stored even for a rejected reply.
            accessSharedPreferences.saveString(getReactApplicationContext(), "certificateSerial" , dataObj.getString("certificateSerial"));
            Log.d("Response" , "Second response from server have been successfully parsed");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Parsing Response", "It cannot parse the login second response " + e.toString());
            throw e;
        }
    }

    private void postCertificateReceivedTasks(String certificate) {
        // A null or empty certificate is not saved, but ALL_OK still goes on to mark the account
        // as registered.
        if (certificate != null && certificate.length() > 0) {
            AccessSharedPreferences accessSharedPreferences = new AccessSharedPreferences();
            accessSharedPreferences.saveString(getReactApplicationContext(), "Certificate", certificate);
        }

        Log.e("Post CSR Response:", certificate);

        // Removing the provider named SC first lets the next line put a fresh instance at position
        // 1. insertProviderAt would skip the insert if one were still installed.
        Security.removeProvider("SC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private void setConfiguration(String id) {
        AccessSharedPreferences accessSharedPreferences = new AccessSharedPreferences();
        // Runs only after ALL_OK. It writes the registration flag together with the name and full
        // name captured by initializePKConfiguration and the id passed in.
        accessSharedPreferences.saveBoolean(getReactApplicationContext(), "isRegister", true);
        accessSharedPreferences.saveString(getReactApplicationContext(), "userName", name);
        accessSharedPreferences.saveString(getReactApplicationContext(), "userId", id);
        accessSharedPreferences.saveString(getReactApplicationContext(), "fullName", fullName);
    }

    @ReactMethod
    public void execute(Promise promise) {
        Log.d("Certificate: ", "Initialized execution");
        // Must run first, because generateCSR reads the keyPair field this sets.
        generateKeyPair();
        PKCS10CertificationRequest certRequest = generateCSR();
        if (certRequest == null) {
            promise.reject("ERROR_IN_GENERATING_CSR", "CSR is null");
            return;
        }

        // Serializes the request as PEM text; closing the PEM writer flushes it into the
        // StringWriter.
        final StringWriter writer = new StringWriter();
        final JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
        try {
            pemWriter.writeObject(certRequest);
            pemWriter.close();
        } catch (IOException e) {
            // The error is only logged; execution carries on and saves whatever text the writer
            // holds.
            Log.e("PEM OBJECT Error", e.toString());
        }
        Log.d("Certificate: ", "All set till now");
        AccessSharedPreferences accessSharedPreferences = new AccessSharedPreferences();
        // The CSR is stored before the promise resolves, so it is kept whatever JavaScript does
        // with it.
        accessSharedPreferences.saveString(getReactApplicationContext(), "CSR", writer.toString());
        Log.d("Certificate: ", "String saved");

        try{

            // Resolves a map with the PEM request under "csr", plus the fixed strings
            // "loginMethod" and "request" for the JavaScript side.
            WritableMap map = Arguments.createMap();
            map.putString("csr", writer.toString());
            map.putString("loginMethod", "local");
            map.putString("request", "generate_certificate_from_server");

            promise.resolve(map);
        } catch(Exception e){
            Log.d("Certificate: ", "Exception caught");
            promise.reject("ERROR_IN_GENERATING_CSR", e.getMessage());
        }
    }
}
