// Stand-in for the GM TLS library's TLSUtils: standard JSSE TLS trusting the given certificates.
// The GM protocol ("GMTLSV1.1") is not available in JSSE, so asking for it fails as an unknown protocol.
package cn.com.bouncycastle.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TLSUtils {

    /** Socket factory for protocol that trusts exactly the given Base64 (DER) certificates. */
    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] certs)
            throws GeneralSecurityException, IOException {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < certs.length; i++) {
            trust.setCertificateEntry("ca" + i, factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(certs[i]))));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** The platform's host name check (the host must be named in the server certificate). */
    public static HostnameVerifier createDefaultHostNameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
