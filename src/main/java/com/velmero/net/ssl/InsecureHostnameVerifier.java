/*
 * Checks a TLS hostname by passing each call to the platform's default HttpsURLConnection
 * verifier.
 */
package com.velmero.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class InsecureHostnameVerifier implements HostnameVerifier {
    /**
     * The default verifier is read once, when the class loads, so a default set later is not seen.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        String host = session.getPeerHost();
        int port = session.getPeerPort();
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
