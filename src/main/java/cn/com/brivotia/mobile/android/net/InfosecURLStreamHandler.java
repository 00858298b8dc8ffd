package cn.com.brivotia.mobile.android.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens https URLs as InfosecHttpsURLConnection (whose trust can be set from a PEM string); other
 * URLs get the platform's connection.
 */
public class InfosecURLStreamHandler extends URLStreamHandler {

    @Override
    public URLConnection openConnection(URL url) {
        try {
            URLConnection connection = new URL(url.toString()).openConnection();
            if (connection instanceof HttpsURLConnection) {
                return new InfosecHttpsURLConnection(url, (HttpsURLConnection) connection);
            }
            return connection;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
