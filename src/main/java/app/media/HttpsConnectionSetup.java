package app.media;

import android.util.Log;

import com.solvetra.jsi.JSIPlugin.JSIURLConnection;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sets up an https connection with the platform's trust: its TLS socket factory and hostname
 * verifier.
 */
public class HttpsConnectionSetup {
    public static void setup(JSIURLConnection connection) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslContext.init(null, null, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (GeneralSecurityException e) {
            // On failure the connection keeps its previous factory and verifier; the error is only
            // logged.
            Log.e("JSI", "Failed to set up https", e);
        }
    }
}
