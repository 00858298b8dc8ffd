package cn.com.brivotia.mobile.tls;

import java.security.Provider;
import java.security.Security;

/**
 * Start-up of the SDK's TLS support: registers the "ISECBC" security provider, whose X.509
 * certificate factory (BouncyCastle's) also reads SM2/SM3-signed certificates.
 */
public class TLSAndroidUtils {
    public static final String PROVIDER = "ISECBC";

    /** Registers the provider once and returns the TLS support's version. */
    public static synchronized String version() {
        if (Security.getProvider(PROVIDER) == null) {
            Provider provider = new Provider(PROVIDER, "1.0", "X.509 certificates backed by BouncyCastle") {
            };
            provider.put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
            Security.addProvider(provider);
        }
        return "1.0";
    }
}
