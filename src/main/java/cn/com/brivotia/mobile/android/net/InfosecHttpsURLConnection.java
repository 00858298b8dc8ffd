/*
 * Wraps a platform HttpsURLConnection and forwards each overridden call to it, so the request,
 * headers, streams and TLS state all live on the delegate while this object stands in for it under
 * the caller's URL. setTrustCert pulls the base64 bodies out of PEM text, has TLSUtils build a
 * socket factory from them and installs that factory and TLSUtils' default hostname verifier on
 * the delegate. A URLConnection method that is not overridden here, such as
 * setChunkedStreamingMode or getDoInput, acts on this object's own inherited fields and does not
 * reach the delegate.
 */
package cn.com.brivotia.mobile.android.net;

import cn.com.bouncycastle.tls.TLSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * An https connection whose trusted certificates can be given as PEM text (setTrustCert). The
 * exchange itself is done by the platform connection it wraps.
 */
public class InfosecHttpsURLConnection extends HttpsURLConnection {
    /**
     * The connection that does the actual exchange; every override below reads from or writes to
     * it.
     */
    private final HttpsURLConnection delegate;

    public InfosecHttpsURLConnection(URL url, HttpsURLConnection delegate) {
        // This only sets this object's inherited URL; the delegate keeps its own, which reads
        // through getURL would not see.
        super(url);
        this.delegate = delegate;
    }

    /** Trusts only the certificates of the PEM text (one or more CERTIFICATE blocks). */
    public void setTrustCert(String pem) {
        // Base64 bodies of each complete CERTIFICATE block, in the order they appear in the text.
        List<String> certs = new ArrayList<>();
        // Null outside a block and a builder inside one, so text between blocks is skipped.
        StringBuilder body = null;
        // Splitting on "\n" leaves a trailing '\r' on CRLF text; startsWith still matches the
        // markers and trim strips it from body lines.
        for (String line : pem.split("\n")) {
            // A BEGIN line starts a fresh body, so a block with no END is dropped when the next
            // BEGIN arrives or the text ends.
            if (line.startsWith("-----BEGIN CERTIFICATE-----")) {
                body = new StringBuilder();
            } else if (line.startsWith("-----END CERTIFICATE-----") && body != null) {
                // Only reached with an open block; an END line without a preceding BEGIN is
                // ignored.
                certs.add(body.toString());
                body = null;
            } else if (body != null) {
                // For "-----BEGIN CERTIFICATE-----\nMIIB\nAbCd\n-----END CERTIFICATE-----", certs
                // ends up as ["MIIBAbCd"].
                body.append(line.trim());
            }
        }
        try {
            // When the text holds no complete block, an empty array is handed to TLSUtils
            // unchanged.
            delegate.setSSLSocketFactory(TLSUtils.createSSLSocketFactory("TLS", certs.toArray(new String[0])));
        } catch (GeneralSecurityException | IOException e) {
            // Checked failures from building the factory become unchecked here, with the cause
            // kept.
            throw new IllegalArgumentException("证书设置失败", e);
        }
        // Only reached after the factory was installed, so a failure leaves both the delegate's
        // factory and its verifier as they were.
        delegate.setHostnameVerifier(TLSUtils.createDefaultHostNameVerifier());
    }

    @Override public void connect() throws IOException { delegate.connect(); }
    @Override public void disconnect() { delegate.disconnect(); }
    @Override public boolean usingProxy() { return delegate.usingProxy(); }
    @Override public String getCipherSuite() { return delegate.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return delegate.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return delegate.getServerCertificates(); }
    @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return delegate.getPeerPrincipal(); }
    /**
     * This and setHostnameVerifier forward too, so a later call replaces what setTrustCert
     * installed, and vice versa.
     */
    @Override public void setSSLSocketFactory(SSLSocketFactory sf) { delegate.setSSLSocketFactory(sf); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return delegate.getSSLSocketFactory(); }
    @Override public void setHostnameVerifier(HostnameVerifier v) { delegate.setHostnameVerifier(v); }
    @Override public HostnameVerifier getHostnameVerifier() { return delegate.getHostnameVerifier(); }
    @Override public void setRequestMethod(String method) throws ProtocolException { delegate.setRequestMethod(method); }
    @Override public String getRequestMethod() { return delegate.getRequestMethod(); }
    @Override public int getResponseCode() throws IOException { return delegate.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return delegate.getResponseMessage(); }
    @Override public InputStream getInputStream() throws IOException { return delegate.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return delegate.getOutputStream(); }
    @Override public InputStream getErrorStream() { return delegate.getErrorStream(); }
    @Override public void setDoInput(boolean b) { delegate.setDoInput(b); }
    @Override public void setDoOutput(boolean b) { delegate.setDoOutput(b); }
    @Override public boolean getDoOutput() { return delegate.getDoOutput(); }
    @Override public void setUseCaches(boolean b) { delegate.setUseCaches(b); }
    @Override public void setConnectTimeout(int timeout) { delegate.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return delegate.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { delegate.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return delegate.getReadTimeout(); }
    @Override public void setInstanceFollowRedirects(boolean b) { delegate.setInstanceFollowRedirects(b); }
    @Override public void setFixedLengthStreamingMode(long length) { delegate.setFixedLengthStreamingMode(length); }
    @Override public void setRequestProperty(String key, String value) { delegate.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { delegate.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return delegate.getRequestProperty(key); }
    @Override public Map<String, List<String>> getHeaderFields() { return delegate.getHeaderFields(); }
    @Override public String getHeaderField(String name) { return delegate.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return delegate.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return delegate.getHeaderFieldKey(n); }
    @Override public int getContentLength() { return delegate.getContentLength(); }
    @Override public long getContentLengthLong() { return delegate.getContentLengthLong(); }
    @Override public String getContentType() { return delegate.getContentType(); }
    @Override public String getContentEncoding() { return delegate.getContentEncoding(); }
}
