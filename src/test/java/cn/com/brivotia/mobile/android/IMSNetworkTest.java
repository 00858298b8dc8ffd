package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.brivotia.mobile.android.net.CustomJsonObjectRequest;
import cn.com.brivotia.mobile.android.net.NetworkInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The IMS network layer against an http and an https server on loopback, with a run-made certificate. */
@RunWith(RobolectricTestRunner.class)
public class IMSNetworkTest {
    private HttpServer http;
    private HttpsServer https;
    /**
     * The server certificate as PEM text, passed to the clients so they can reach the self-signed
     * HTTPS server.
     */
    private String pem;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A 256-bit EC key pair; since issuer and subject are the same name, it signs its own
        // certificate.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        // Valid from a minute ago to a day ahead, so a slight clock difference cannot make the
        // certificate not yet valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000), name, kp.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        // PEM layout: the DER bytes in Base64, broken every 64 characters by CRLF, between header
        // and footer lines.
        pem = "-----BEGIN CERTIFICATE-----\r\n" + Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(cert.getEncoded())
                + "\r\n-----END CERTIFICATE-----\r\n";
        // Loading with null creates an empty in-memory store; the key password only has to match
        // between setKeyEntry and the key manager's init.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", kp.getPrivate(), "p".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "p".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port; host() reads the chosen one back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", handler());
            // A cached pool lets concurrent requests be answered in parallel rather than one at a
            // time.
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
    }

    @After
    public void tearDown() {
        http.stop(0);
        https.stop(0);
        // IMSSdk keeps this flag statically, and init in some tests leaves it on; clearing it
        // stops appIndex from leaking into the next test's requests.
        IMSSdk.isAppIndex = false;
    }

    /** Echoes method, query and body as JSON; /ims/err is a 500, /ims/text not JSON, /ims/file 5000 bytes. */
    private static HttpHandler handler() {
        return ex -> {
            String path = ex.getRequestURI().getPath();
            // The whole body is read as UTF-8 before answering, whatever the path.
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            int code = 200;
            byte[] out;
            if (path.endsWith("/err")) {
                code = 500;
                out = "{}".getBytes();
            } else if (path.endsWith("/text")) {
                out = "not json".getBytes();
            } else if (path.endsWith("/blank")) {
                out = "{\"a\":1}\n\n{junk".getBytes();
            } else if (path.endsWith("/file")) {
                out = new byte[5000];
                java.util.Arrays.fill(out, (byte) 'x');
            } else if (path.endsWith("/upload")) {
                out = ("got:" + body).getBytes("UTF-8");
            } else {
                // Tests read either "query" or "body" from this echo to see where the parameters
                // travelled.
                out = String.format("{\"method\":\"%s\",\"query\":\"%s\",\"body\":\"%s\"}", ex.getRequestMethod(),
                        ex.getRequestURI().getRawQuery(), body).getBytes("UTF-8");
            }
            // A fixed length makes the server send Content-Length rather than a chunked body.
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        };
    }

    private String host(boolean secure) {
        return "127.0.0.1:" + (secure ? https : http).getAddress().getPort();
    }

    /** Collects what a callback receives, running the main looper until it arrives. */
    private static class Got extends NetworkInterface.NetworkCallback<JSONObject>
            implements NetworkInterface.NetworkDownloadCallback, NetworkInterface.NetworkUploadCallback {
        final List<String> events = new ArrayList<>();
        Object value;
        String error;
        boolean done;

        /**
         * Set only by the JSON callback, to check that results reach the main thread.
         */
        boolean onMain;

        @Override public void onSucceed(JSONObject o) { value = o; onMain = Looper.myLooper() == Looper.getMainLooper(); done = true; }
        @Override public void onSucceed(File f) { value = f; done = true; }
        @Override public void onSucceed(String s) { value = s; done = true; }
        @Override public void onFailed(String e) { error = e; done = true; }
        @Override public void onStart() { events.add("start"); }
        @Override public void onProgress(int current, int total) { events.add("progress"); }

        /**
         * Must run on the main thread: it idles the main looper every 10 ms until a callback sets
         * done, and fails the assertion after 20 seconds.
         */
        Got await() throws InterruptedException {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            long end = System.currentTimeMillis() + 20_000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("callback not reached", done);
            return this;
        }
    }

    /**
     * LinkedHashMap keeps key order, and the space in "a b" tests form encoding: it is expected as
     * "user=a+b&".
     */
    private static Map<String, String> params() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("user", "a b");
        return p;
    }

    /** GET and POST in both forms over http and https through IMSSdk, with appIndex; a 500 fails. */
    private void requests(boolean two) throws Exception {
        for (boolean secure : new boolean[]{false, true}) {
            // An empty or null PEM selects plain http, a PEM selects https, so each loop pass
            // covers one scheme.
            NetworkInterface net = two ? new IMSDefaultNetworkImpl2(context, host(secure), secure ? pem : "")
                    : new IMSDefaultNetworkImpl(context, host(secure), secure ? pem : null);
            // With app index "7", the expected texts show appIndex=7 appended after the caller's
            // parameters, each pair ending with &.
            IMSSdk.init(context, "ims", "7", net);
            Got got = new Got();
            IMSSdk.networkInterface.httpPost("/ims/user", params(), got);
            assertEquals("user=a+b&appIndex=7&", ((JSONObject) got.await().value).getString("body"));
            assertTrue(got.onMain);
            assertEquals("POST", IMSSdk.networkInterface.httpPost("/ims/user", params()).getString("method"));
            assertTrue(IMSSdk.networkInterface.httpPost("/ims/user", params()).getString("body").contains("appIndex=7"));
            got = new Got();
            net.doHTTPGet("/ims/user", params(), got);
            JSONObject get = net.doHTTPGet("/ims/user", params());
            // The Volley client's GET carries the parameters in the body while the other puts them
            // in the query, so the field read depends on the implementation.
            String sent = ((JSONObject) got.await().value).getString(two ? "body" : "query");
            assertEquals("user=a+b&appIndex=7&", sent);
            assertEquals("user=a+b&appIndex=7&", get.getString(two ? "body" : "query"));

            Got failed = new Got();
            net.doHTTPPost("/ims/err", params(), failed);
            // The two implementations word a 500 differently, and only the non-Volley one includes
            // the code.
            assertTrue(failed.await().error, failed.error.contains(two ? "服务器返回错误的响应" : "服务器返回错误的响应码:500"));
            // The blocking POST gives null for a server error instead of throwing.
            assertNull(net.httpPost("/ims/err", params()));
        }
    }

    @Test
    public void defaultNetworkRequests() throws Exception {
        requests(false);
        NetworkInterface net = new IMSDefaultNetworkImpl(context, host(false), null);
        try {
            net.doHTTPGet("/ims/err", new HashMap<>());
            fail();
        } catch (ExecutionException e) {
            // The non-Volley blocking GET throws ExecutionException whose cause message names the
            // status.
            assertTrue(e.getCause().getMessage().contains("500"));
        }
    }

    @Test
    public void volleyNetworkRequests() throws Exception {
        requests(true);
        NetworkInterface net = new IMSDefaultNetworkImpl2(context, host(false), null);
        // The Volley client's blocking GET gives null for a 500, unlike the other implementation.
        assertNull(net.doHTTPGet("/ims/err", new HashMap<>()));
        Got got = new Got();
        // A null parameter map makes this client fail with its encoding-error message.
        net.doHTTPPost("/ims/user", null, got);
        assertEquals("请求数据编码失败", got.await().error);
    }

    /** Blocking and callback download, upload with its map result, and a missing upload file. */
    @Test
    public void downloadAndUpload() throws Exception {
        File dir = new File(context.getCacheDir(), "dl");
        for (boolean two : new boolean[]{false, true}) {
            NetworkInterface net = two ? new IMSDefaultNetworkImpl2(context, host(true), pem)
                    : new IMSDefaultNetworkImpl(context, host(true), pem);
            File saved = new File(context.getCacheDir(), "saved" + two);
            // A blocking download to a full path returns true and writes all 5000 bytes; a 500
            // must throw ExecutionException.
            assertTrue(net.doDownload(net.getExactHost() + "/ims/file", saved.getPath()));
            assertEquals(5000, saved.length());
            try {
                net.doDownload(net.getExactHost() + "/ims/err", saved.getPath());
                fail();
            } catch (ExecutionException expected) {
            }

            Got got = new Got();
            // The callback form takes a file name and folder; the raw space in the query must not
            // break the request, and onStart must come before any progress.
            net.doDownload(net.getExactHost() + "/ims/file?name=a b", "f" + two, dir, got);
            assertEquals(5000, ((File) got.await().value).length());
            assertEquals("start", got.events.get(0));
            assertTrue(got.events.contains("progress"));
            got = new Got();
            net.doDownload(net.getExactHost() + "/ims/err", "g", dir, got);
            // Callback download errors begin with the status code and a colon.
            assertTrue(got.await().error.startsWith("500:"));

            got = new Got();
            net.doUpload(net.getExactHost() + "/ims/upload", "file", saved, params(), got);
            String data = (String) got.await().value;
            // The echoed multipart body must hold the parameter as a form-data part and the file
            // part named "file" with the file's name, followed by its x bytes.
            assertTrue(data.contains("name=\"user\"") && data.contains("a b") && data.contains("name=\"file\"; filename=\"saved" + two));
            assertTrue(data.contains("xxxxxxxxxx"));
            assertEquals("start", got.events.get(0));
            assertTrue(got.events.contains("progress"));
            got = new Got();
            // A missing file fails with its message after onStart and reports no progress.
            net.doUpload(net.getExactHost() + "/ims/upload", "file", new File(dir, "none"), params(), got);
            assertEquals("文件不存在，上传失败", got.await().error);
            assertEquals(List.of("start"), got.events);
        }
    }

    @Test
    public void customJsonRequestParseError() throws Exception {
        Got got = new Got();
        // /ims/text answers 200 with text that is not JSON, which the Volley client reports as a
        // parse failure.
        new IMSDefaultNetworkImpl2(context, host(false), null).doHTTPPost("/ims/text", params(), got);
        assertEquals("响应数据解析失败", got.await().error);
    }

    /** The params constructor sends the params as a POST body. */
    @Test
    public void customJsonRequestSendsParams() throws Exception {
        IMSDefaultNetworkImpl2 two = new IMSDefaultNetworkImpl2(context, host(false), null);
        Got got = new Got();
        // Queued directly on a fresh Volley queue, so the body holds only the caller's parameters,
        // with no appIndex.
        Volley.newRequestQueue(context).add(new CustomJsonObjectRequest("http://" + host(false) + "/ims/user", params(),
                two.new DefaultResponseListener(got), two.new DefaultErrorListener(got)));
        assertEquals("user=a+b&", ((JSONObject) got.await().value).getString("body"));
    }

    /** Certificate text with no block, or one that does not parse, fails the https requests with that cause. */
    @Test
    public void badCertificateFailsRequests() throws Exception {
        // One string with no certificate block and one whose block is not a valid certificate;
        // both must fail the https request.
        for (String cert : new String[]{"no blocks", "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n"}) {
            Got got = new Got();
            new IMSDefaultNetworkImpl(context, host(true), cert).doHTTPPost("/ims/user", params(), got);
            assertTrue(got.await().error, got.error.contains("证书设置失败"));
        }
    }

    /** With appIndex on, a null map is sent without a body in both POST forms. */
    @Test
    public void nullPostParametersWithAppIndex() throws Exception {
        NetworkInterface net = new IMSDefaultNetworkImpl(context, host(false), null);
        IMSSdk.init(context, "ims", "7", net);
        Got got = new Got();
        net.doHTTPPost("/ims/user", null, got);
        // With a null map the request reaches the server as a GET, in both the callback and the
        // blocking form.
        assertEquals("GET", ((JSONObject) got.await().value).getString("method"));
        assertEquals("GET", net.doHTTPPost("/ims/user", null).getString("method"));
    }

    /** The download task reports a malformed URL, and keeps escapes and repeated text of its query. */
    @Test
    public void downloadUrlHandling() throws Exception {
        NetworkInterface net = new IMSDefaultNetworkImpl(context, host(false), null);
        File dir = new File(context.getCacheDir(), "dl");
        Got got = new Got();
        net.doDownload("no url", "f", dir, got);
        // This is the java.net.MalformedURLException message for a string without a scheme.
        assertEquals("no protocol: no url", got.await().error);
        got = new Got();
        net.doDownload(net.getExactHost() + "/ims/user?q=a%20b&x=a b&yx=a b c", "q", dir, got);
        String text = new String(Files.readAllBytes(((File) got.await().value).toPath()), "UTF-8");
        // The already escaped %20 is kept, while literal spaces become + wherever they occur,
        // including the two in the last value.
        assertEquals("q=a%20b&x=a+b&yx=a+b+c", new JSONObject(text).getString("query"));
    }

    @Test
    public void filterCertsAndEncoders() throws Exception {
        IMSDefaultNetworkImpl net = new IMSDefaultNetworkImpl(context, host(false), null);
        // Each block's Base64 body comes back with line breaks and spaces removed, so "MIIB" and "
        // AQID" join into one string; text before the first block is ignored.
        assertArrayEquals(new String[]{"MIIBAQID", "QUJD"}, net.filterCerts(
                "junk\n-----BEGIN CERTIFICATE-----\nMIIB\r\n AQID\n-----END CERTIFICATE-----\r\n"
                        + "-----BEGIN CERTIFICATE-----\nQUJD\n-----END CERTIFICATE-----\n"));
        assertEquals(0, net.filterCerts("no blocks").length);
        Map<String, String> p = new LinkedHashMap<>();
        p.put("k y", "v&1");
        p.put("e", "");
        // Keys and values are form-encoded (space to +, & to %26), an empty value still gets its
        // =, and every pair ends with &; both the GET and POST encoders give the same text.
        assertEquals("k+y=v%261&e=&", net.encodeParametersForGet(p));
        assertEquals("k+y=v%261&e=&", new String(net.encodeParametersForPost(p, "UTF-8"), "UTF-8"));
    }

    /** Error classes map to messages; https only with a certificate; the reader stops at an empty line. */
    @Test
    public void rules() throws Exception {
        IMSDefaultNetworkImpl2 two = new IMSDefaultNetworkImpl2(context, host(false), null);
        // Each Volley error subclass maps to its own message; a plain VolleyError falls back to a
        // generic text with its message, printed as null when it has none.
        Object[][] cases = {{new ParseError(), "响应数据解析失败"}, {new AuthFailureError(), "网络请求认证失败"},
                {new ServerError(), "服务器返回错误的响应"}, {new RedirectError(), "请求被重定向"}, {new TimeoutError(), "请求超时"},
                {new NoConnectionError(), "无法连接到服务器"}, {new VolleyError("x"), "网络请求失败，原因:x"},
                {new VolleyError(), "网络请求失败，原因:null"}};
        for (Object[] c : cases) {
            Got got = new Got();
            two.new DefaultErrorListener(got).onErrorResponse((VolleyError) c[0]);
            assertEquals(c[1], got.error);
        }

        // The scheme follows the certificate argument: null or empty gives http, and a PEM gives
        // https.
        assertEquals("http://h", new IMSDefaultNetworkImpl(context, "h", "").getExactHost());
        assertEquals("http://h", new IMSDefaultNetworkImpl2(context, "h", null).getExactHost());
        assertEquals("https://h", new IMSDefaultNetworkImpl(context, "h", pem).getExactHost());
        assertEquals("https://h", new IMSDefaultNetworkImpl2(context, "h", pem).getExactHost());

        Got got = new Got();
        new IMSDefaultNetworkImpl(context, host(false), null).doHTTPGet("/ims/blank", new HashMap<>(), got);
        // The result holds only the JSON line, so the junk after the empty line never reaches the
        // parser.
        assertEquals("{\"a\":1}", got.await().value.toString());
    }
}
