/*
 * Builds authenticated form requests to the handheld REST service and runs them with a nonce
 * handshake, background execution, JSON parsing and retries. The constructor reads the service
 * URL, customer id and stored credentials, and except for the nonce endpoint it prepares a nonce
 * request whose success re-sends this one. send() serializes the parameters, then either sends the
 * nonce request first or starts a RequestTask, which calls execute2() off the UI thread and
 * onResponse() back on it. The auth token, the nonce and the nonce timestamp are static, so every
 * request shares them. JSON responses replace the nonce, error responses clear it, and 5xx or I/O
 * failures are retried up to four times.
 */
package com.telvatec.sqbx.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;

import com.telvatec.receive.main.AppLogger;
import com.telvatec.receive.main.Login;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.SecurityInit;
import com.telvatec.sqbx.utilities.SecureText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.conscrypt.Conscrypt;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    /**
     * "-1" is the value isAuthTokenMissing() treats as absent; whatever is stored is sent as the
     * Auth-Token header on every request.
     */
    private static String authToken = "-1";
    private static String nonce;
    /**
     * Set on every JSON response and compared against 1200000 ms (20 minutes) when deciding
     * whether a new nonce is needed.
     */
    private static long nonceTimestamp;
    private String method;
    private ConnectivityManager connectivity;
    private String url;
    private boolean success = false;
    /**
     * Set from the andNonce argument; when true, the request skips the nonce-age check and its
     * response does not overwrite the shared nonce.
     */
    private boolean noNonce = false;
    private HttpRequest.Callback callback;
    /**
     * char[] keys compare by identity, so adding the same name twice creates two entries and both
     * are sent; the order of entries is not defined.
     */
    private Map<char[], SecureText> params = new HashMap<>();
    private int responseCode;
    private String errorMessage;
    private Object responseBody;
    private int retryCount = 0;
    private SecureText paramsBody;
    private SecureText username;
    private SecureText password;
    private SecureText shPassword;
    private int customerId;
    /**
     * Applies only to reading; the connect timeout is fixed at 30000 ms.
     */
    private int timeoutMillis = 30000;
    private SecureText credentialKey;
    private SecureText encryptedCredentials;
    private boolean needsNonce = false;
    private HttpRequest nonceRequest;

    public HttpRequest(Context appContext, String method, String urlPath) {
        this(appContext, method, urlPath, false);
    }

    public HttpRequest(Context appContext, String method, String urlPath, boolean andNonce) {
        this.method = method;
        connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
        String serviceUrl = prefs.getString("serviceURL", "");
        // The path is appended to the configured service URL after "/services/sqbx.php" is swapped
        // for "/services/rest/handheld"; an empty setting leaves just the path.
        url = serviceUrl.replace("/services/sqbx.php", "/services/rest/handheld") + urlPath;
        username = SecureStorage.readSecret(appContext, "username");
        password = SecureStorage.readSecret(appContext, "password");
        shPassword = SecureStorage.readSecret(appContext, "shpassword");
        customerId = prefs.getInt("customerId", 0);
        noNonce = andNonce;
        // Requests to the nonce endpoint get no nonce request of their own, which stops the
        // construction from recursing.
        if (! urlPath.contains(("/credentials/nonce"))) {
            if (! andNonce) {
                // A nonce is needed when it is null, empty or older than 20 minutes; with andNonce
                // it stays false, but the nonce request is still built.
                needsNonce = (nonce == null || nonce.isEmpty() || 1200000 < (System.currentTimeMillis() - nonceTimestamp));
            }
            fetchNonce(appContext);
        }
    }

    /**
     * The nonce request stores the new nonce in the shared field while parsing its own response;
     * errors are passed to this request's callback as it stands at that moment, so setCallback
     * must come before send().
     */
    private void fetchNonce(Context appContext) {
        nonceRequest = new HttpRequest(appContext, "GET", "/credentials/nonce");
        final HttpRequest self = this;
        nonceRequest.setCallback(new DefaultCallback() {
            @Override
            public void onError(String error, int code) {
                self.getCallback().onError(error, code);
            }

            @Override
            public void onSuccess(Object json, int responseCode) {
                // Clearing the flag first makes the re-entrant send() go to RequestTask instead of
                // asking for another nonce.
                needsNonce = false;
                send();
            }
        });
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }

    public static boolean isAuthTokenMissing() {
        return authToken == null || authToken.isEmpty() || authToken.equals("-1");
    }

    public static void clearNonce() {
        nonce = "";
    }

    public static String getNonce() {
        return nonce;
    }

    public void setTimeoutSeconds(int seconds) {
        // For example, 45 seconds gives a read timeout of 45000 ms.
        timeoutMillis = seconds * 1000;
    }

    public void setCallback(HttpRequest.Callback callback) {
        this.callback = callback;
    }

    public void putParam(String paramName, SecureText paramValue) {
        params.put(paramName.toCharArray(), paramValue);
    }

    public void putEncodedParam(String paramName, String paramValue) {
        // Only this variant URL-encodes the value; putParam and putCharsParam send values as
        // given, so callers must encode those themselves.
        params.put(paramName.toCharArray(), new SecureText(Uri.encode(paramValue).toCharArray()));
    }

    public void putCharsParam(String paramName, char[] paramValue) {
        params.put(paramName.toCharArray(), new SecureText(paramValue));
    }

    public void send() {
        paramsBody = new SecureText(new char[0]);
        // Each entry becomes name=value& with a trailing '&': a=1 and b=2 give "a=1&b=2&" in map
        // order, and no parameters give an empty body.
        for (Map.Entry<char[], SecureText> entry : params.entrySet()) {
            paramsBody.append(entry.getKey());
            paramsBody.append(new char[]{'='});
            paramsBody.append(entry.getValue().getChars());
            paramsBody.append(new char[]{'&'});
        }
        // fetch a fresh nonce first; its callback sends this request afterwards
        if (nonceRequest != null && needsNonce) {
            nonceRequest.send();
            return;
        }
        RequestTask task = new RequestTask(this);
        task.execute();
    }

    void execute2() {
        // Puts the Conscrypt provider at position 1 on every call, ahead of the platform
        // providers.
        java.security.Security.insertProviderAt(org.conscrypt.Conscrypt.newProvider(), 1);
        success = false;
        HttpURLConnection urlConnection = null;
        try {
            // With no active network it waits 6 seconds once and then tries anyway.
            if (connectivity.getActiveNetworkInfo() == null) {
                AppLogger.logInfo("no internet, waiting 6 seconds");
                Thread.sleep(6000);
            }
            // GET puts the body after '?' in the URL, so with no parameters the URL ends in "?";
            // POST sends it as the request body.
            URL destination = new URL(url + (method.equals("GET") ? "?" + new String(paramsBody.toBytes()) : ""));
            if (url.contains("https")) {
                urlConnection = (HttpsURLConnection) destination.openConnection();
                SecurityInit.init();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TlsSocketFactory());
            }
            else {
                urlConnection = (HttpURLConnection) destination.openConnection();
            }
            urlConnection.setRequestMethod(method);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("Auth-Token", authToken);
            urlConnection.setRequestProperty("Customerno", Integer.toString(customerId));
            urlConnection.setRequestProperty("Username", SecureStorage.charsToString(username.getChars()).trim());
            urlConnection.setRequestProperty("Client-Version", "4.4.9");
            String credentials;
            // Ordinary logins send the password hash combined with the nonce; the single-sign-on
            // branch below uses shPassword instead; when neither condition holds, no Credentials
            // header is sent.
            if (! needsNonce && nonce != null && (Login.ssoServiceUrl.isEmpty() || Login.ssoServiceUrl.equals("null") || (! Login.allowMobileSso && Login.sessionSecret.isEmpty()))) {
                credentialKey = new SecureText(password.hash(new char[0]));
                encryptedCredentials = new SecureText(credentialKey.hash(nonce.toCharArray()));
                credentials = new String(encryptedCredentials.getChars()).trim();
                urlConnection.setRequestProperty("Credentials", credentials);
            }
            else if (nonce != null && ! Login.ssoServiceUrl.isEmpty() && ! Login.ssoServiceUrl.equals("null") && Login.allowMobileSso && ! Login.sessionSecret.isEmpty()) {
                // credentialKey points at shPassword itself, so clearSecrets() later clears
                // shPassword through it.
                credentialKey = shPassword;
                encryptedCredentials = new SecureText(credentialKey.hash(nonce.toCharArray()));
                credentials = new String(encryptedCredentials.getChars()).trim();
                urlConnection.setRequestProperty("Credentials", credentials);
            }
            if (method.equals("POST")) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = urlConnection.getOutputStream();
                output.write(paramsBody.toBytes());
                output.flush();
                output.close();
            }
            responseCode = urlConnection.getResponseCode();
            InputStream stream = null;
            StringBuilder content = new StringBuilder();
            // Codes of 400 and above read the error stream, gunzipping it when needed, store the
            // text as errorMessage and clear the shared nonce so the next request fetches a new
            // one.
            if (responseCode >= 400) {
                stream = urlConnection.getErrorStream();
                if (stream != null && urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equals("gzip")) {
                    stream = new GZIPInputStream(stream);
                }
                content.append(readText(stream));
                errorMessage = content.toString();
                nonce = "";
            }
            else {
                // Binary bodies are buffered whole and passed to onData; if onData throws, the
                // code becomes -1. The return skips JSON parsing and leaves errorMessage
                // unchanged.
                if ("application/octet-stream".equals(urlConnection.getContentType())) {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytes;
                    while ((bytes = in.read(buffer)) != - 1) {
                        out.write(buffer, 0, bytes);
                    }
                    try {
                        callback.onData(out, responseCode);
                        success = true;
                    }
                    catch (Exception e) {
                        success = false;
                        responseCode = - 1;
                    }
                    return;
                }
                else if (urlConnection.getContentLength() != 0) {
                    stream = urlConnection.getInputStream();
                    if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equals("gzip")) {
                        stream = new GZIPInputStream(stream);
                    }
                    content.append(readText(stream));
                }
                else {
                    content.append(urlConnection.getResponseMessage());
                    return;
                }
            }
            // A non-JSON body leaves success false, so onResponse reports an error.
            if (content.length() > 0) {
                if ("application/json".equals(urlConnection.getContentType())) {
                    JSONObject json = new JSONObject(content.toString());
                    // The JSON status replaces the HTTP code, and a missing status, error or
                    // success field throws JSONException, which sets the code to -1.
                    responseCode = json.getInt("status");
                    errorMessage = json.getString("error");
                    success = json.getBoolean("success");
                    if (! noNonce) {
                        nonce = json.optString("nonce", null);
                    }
                    // Updated even when noNonce kept the old nonce.
                    nonceTimestamp = System.currentTimeMillis();
                    // The body is tried as an object, then an array, then a string, then a number.
                    responseBody = json.optJSONObject("body");
                    if (responseBody == null)
                        responseBody = json.optJSONArray("body");
                    if (responseBody == null)
                        responseBody = json.optString("body");
                    if (responseBody == null)
                        responseBody = json.optDouble("body");
                    // onData runs here on the background thread, and only for a clean success;
                    // onSuccess comes later on the UI thread through onResponse.
                    if (success && responseCode < 400 && (errorMessage == null || errorMessage.isEmpty())) {
                        callback.onData(responseBody, responseCode);
                    }
                }
            }
        }
        catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            errorMessage = e.getMessage();
            AppLogger.writeLog("Request failed: " + e.getMessage(), AppLogger.LEVEL_ERROR);
            // 1000 marks an I/O failure, and because it is at least 500 onResponse retries it.
            responseCode = 1000;
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        catch (JSONException | InterruptedException e) {
            AppLogger.writeLog("Request failed: " + e.getMessage(), AppLogger.LEVEL_ERROR);
            errorMessage = e.getMessage();
            // -1 is below 500, so these failures go to onError without a retry.
            responseCode = - 1;
        }
    }

    /** The whole body as UTF-8 text, trimmed, or "" when there is no stream. */
    private static String readText(InputStream stream) throws IOException {
        // A null stream gives ""; the buffer is zeroed after each chunk is copied out.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8000];
        int bytes;
        while (stream != null && (bytes = stream.read(buffer)) != - 1) {
            body.write(buffer, 0, bytes);
            java.util.Arrays.fill(buffer, (byte) 0);
        }
        return body.toString("UTF-8").trim();
    }

    /**
     * Runs on the UI thread after execute2(). It reports success only when success is true and
     * there is no error text; otherwise it retries or calls onError. Secrets are cleared
     * afterwards, except when a retry is scheduled.
     */
    void onResponse() {
        try {
            if (callback == null)
                throw new RuntimeException("no callback found for request: " + url);
            if (! success || ! (errorMessage == null || errorMessage.isEmpty())) {
                if (success && responseCode != - 1 && responseCode < 400) {
                    AppLogger.writeLog("Failed successfully!", AppLogger.LEVEL_WARNING);
                }
                else if (++ retryCount < 5 && responseCode >= 500) {
                    if (callback.onRetry(responseCode, retryCount)) {
                        AppLogger.writeLog(String.format("retrying... attempt: %s  code: %s  url: %s", retryCount, responseCode, url), AppLogger.LEVEL_WARNING);
                        errorMessage = "";
                        responseCode = 0;
                        responseBody = null;
                        success = false;
                        // Clearing the shared nonce and setting needsNonce forces a new nonce
                        // handshake before the resend.
                        nonce = "";
                        needsNonce = true;
                        // The Handler binds to the UI thread's looper; after 3333 ms it sends the
                        // nonce request, whose success re-sends this request with its parameters
                        // rebuilt.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                HttpRequest r = nonceRequest == null ? HttpRequest.this : nonceRequest;
                                r.send();
                            }
                        }, 3333);
                        // Returning here skips clearSecrets(), so the credentials and parameters
                        // are still there for the resend.
                        return;
                    }
                }
                else {
                    AppLogger.writeLog(String.format("failed. attempt: %s  code: %s  url: %s", retryCount, responseCode, url), AppLogger.LEVEL_ERROR);
                }
                callback.onError(errorMessage, responseCode);
            }
            else {
                callback.onSuccess(responseBody, responseCode);
            }
        }
        catch (JSONException e) {
            // A JSONException thrown by onSuccess still clears the secrets before it is rethrown
            // unchecked.
            clearSecrets();
            throw new RuntimeException(e);
        }
        clearSecrets();
    }

    /**
     * Needs send() to have run, because paramsBody is created there; shPassword is cleared only
     * through credentialKey when the single-sign-on branch set it.
     */
    void clearSecrets() {
        paramsBody.clear();
        if (username != null) {
            username.clear();
        }
        if (password != null) {
            password.clear();
        }
        if (credentialKey != null) {
            credentialKey.clear();
        }
        if (encryptedCredentials != null) {
            encryptedCredentials.clear();
        }
        for (Map.Entry<char[], SecureText> entry : params.entrySet()) {
            entry.getValue().clear();
        }
    }

    public HttpRequest.Callback getCallback() {
        return callback;
    }

    /**
     * onData runs on the background thread inside execute2(); the other methods run on the UI
     * thread. Returning false from onRetry stops the retries.
     */
    public interface Callback {
        void onSuccess(Object json, int responseCode) throws JSONException;

        void onError(String error, int responseCode);

        public void onData(Object body, int responseCode);

        boolean onRetry(int code, int tryNumber);
    }

    /**
     * A callback that does nothing by default and always allows a retry, so subclasses override
     * only what they need.
     */
    public static abstract class DefaultCallback implements HttpRequest.Callback {
        @Override
        public void onSuccess(Object json, int responseCode) throws JSONException {
        }

        @Override
        public void onError(String error, int responseCode) {
        }

        @Override
        public void onData(Object body, int responseCode) {

        }

        @Override
        public boolean onRetry(int code, int tryNumber) {
            return true;
        }
    }

}
