/*
 * Drives the account-opening page CfmmcMainActivity and its KhyHandle under Robolectric. setUp
 * clears the KhyHandle singleton and launches the page with broker, URL, channel and IPv6 extras,
 * so each test gets a handle tied to a fresh page. The tests send negative message codes from -100
 * to -105 to the handle and call the WebViewClientImpl callbacks directly. After each step they
 * idle the main looper so the queued handler work runs before the test checks the result. The
 * checks cover the loading view versus the WebView, cookies, the error and certificate dialogs,
 * the javascript: callbacks, the photo bridge and the SSL decision.
 */
package com.wellebex.khylib.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity;
import com.meldatra.app_future_login.WebViewClientImpl;
import com.wellebex.khylib.view.LLoading;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {
    private static final String URL = "https://app5bus.cfmmc.com/khapp/index.html?brokerId=0001";
    private CfmmcMainActivity activity;
    private KhyHandle handle;

    @Before
    public void setUp() {
        // Clearing the static instance first means getKhyHandle after the launch returns the
        // handle set up for this activity, not one left over from an earlier test.
        KhyHandle.instance = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CfmmcMainActivity.class)
                .putExtra("brokerId", "0001").putExtra("cfmmcUrl", URL)
                .putExtra("channel", "app").putExtra("isIPV6", "false");
        // setup() takes the activity through create, start and resume before the handle is
        // fetched.
        activity = Robolectric.buildActivity(CfmmcMainActivity.class, intent).setup().get();
        handle = KhyHandle.getKhyHandle();
    }

    @Test
    public void pageHostsThePhotoSheet() {
        // PhotoManagerEx keeps the page activity in a static field. The sheet is shown as a
        // fragment, so pending transactions are run before it is looked up by class name.
        assertSame(activity, com.meldatra.app_future_login.PhotoManagerEx.activity);
        com.meldatra.app_future_login.PhotoManagerEx.getInstance().photoSelectDialog("cfmmc", 1);
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag(
                com.meldatra.app_future_login.PhotoBottomDialog.class.getName()).isAdded());
    }

    @Test
    public void pageGalleryCallEndsInThePageCallback() throws Exception {
        idle();
        // Granting READ_MEDIA_IMAGES lets libPicture go straight to the picker instead of asking
        // for permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        WebView webView = activity.getWebView();
        // Page code reaches the photo helpers through the JavaScript interface registered under
        // the name "cfmmcPhoto".
        CfmmcMainActivity.PagePhotos page = (CfmmcMainActivity.PagePhotos) shadowOf(webView).getJavascriptInterface("cfmmcPhoto");
        java.io.File jpeg = new java.io.File(activity.getCacheDir(), "picked.jpg");
        // A real 40x30 JPEG on disk lets the returned Base64 be decoded and its width checked.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        page.libPicture("onPicked");
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // Answers the started picker intent with the JPEG's file URI as the result data.
        shadow.receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        idle();
        String url = shadowOf(webView).getLastLoadedUrl();
        // The result is delivered by loading a javascript: URL of the form onPicked('81',{json}).
        assertTrue(url, url.startsWith("javascript:onPicked('81',"));
        // substring(25) skips the 25 characters of "javascript:onPicked('81'," and the end index
        // drops the closing parenthesis, leaving the JSON. Its "result" field holds the Base64
        // JPEG.
        byte[] picture = android.util.Base64.decode(new JSONObject(url.substring(25, url.length() - 1)).getString("result"), 0);
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
        // A cancelled pick gives the page "-1".
        page.libPicture("onPicked");
        // A cancelled pick returns no data intent.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("javascript:onPicked('81',{\"result\":\"-1\"})", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Runs every task queued on the main looper, including Handler messages, so the effects of
     * sent messages can be checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the message text of the most recently shown AlertDialog.
     */
    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageOpensWithLoadingViewThenShowsThePage() {
        idle();
        // -100 showed the loading view, -104 stored the broker cookie and loaded the page.
        RelativeLayout container = handle.container;
        // While the page loads, the container holds only the loading view.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof LLoading);
        assertTrue(handle.loadingShown);
        WebView webView = activity.getWebView();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The broker cookie is set on the page URL without its query string.
        assertEquals("brokerId=0001",
                CookieManager.getInstance().getCookie("https://app5bus.cfmmc.com/khapp/index.html"));
        assertEquals("app", handle.getChannel());
        // The page finishes: -101 once, then -100 swaps the loading view for the WebView.
        WebViewClientImpl client = (WebViewClientImpl) shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, URL);
        idle();
        assertSame(webView, container.getChildAt(0));
        assertFalse(handle.loadingShown);
        // Clearing the flag and finishing the page again shows that a second onPageFinished does
        // not send -101 again.
        handle.pageFinished = false;
        client.onPageFinished(webView, URL);
        idle();
        assertFalse("no second -101", handle.pageFinished);
    }

    @Test
    public void handleMessageOrderDialogsCookiesAndScripts() throws Exception {
        idle();
        // -101 before -100: the WebView is shown at once, never the loading view.
        WebView other = new WebView(activity);
        // setWebView swaps in another WebView and URL. The later cookie, reload and script calls
        // act on this pair.
        handle.setWebView(other, "https://example.test/page?x=1&y=2");
        handle.sendEmptyMessage(-101);
        idle();
        assertTrue(handle.pageFinished);
        assertFalse(handle.loadingShown);
        handle.sendEmptyMessage(-100);
        idle();
        assertSame(other, handle.container.getChildAt(0));
        // -104: every earlier cookie is dropped; the cookie goes to the url without its query.
        Message msg = handle.obtainMessage(-104);
        msg.getData().putString("cookies", "sid=42");
        handle.sendMessage(msg);
        idle();
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://example.test/page"));
        // The broker cookie stored at launch is gone after this -104.
        assertNull(CookieManager.getInstance().getCookie("https://app5bus.cfmmc.com/khapp/index.html"));
        // After setting the cookie, -104 loads the full URL, query included.
        assertEquals("https://example.test/page?x=1&y=2", shadowOf(other).getLastLoadedUrl());
        // -102 and -105 dialogs.
        handle.sendEmptyMessage(-102);
        idle();
        assertEquals("页面加载错误，请检查网络重试", latestDialogMessage());
        handle.sendEmptyMessage(-105);
        idle();
        assertTrue(latestDialogMessage().startsWith("服务器证书错误或已过期"));
        // JavaScript calls.
        handle.callJSFunc("refresh()");
        idle();
        // callJSFunc runs a script by loading it with a "javascript:" prefix.
        assertEquals("javascript:refresh()", shadowOf(other).getLastLoadedUrl());
        handle.callJsonJSFunc("cb", new JSONObject(Collections.singletonMap("a", 1)));
        idle();
        // callJsonJSFunc wraps the JSON in a call of the named function, with '81' as its first
        // argument.
        assertEquals("javascript:cb('81',{\"a\":1})", shadowOf(other).getLastLoadedUrl());
    }

    /**
     * A minimal main-frame GET request carrying only a URL, enough to feed shouldInterceptRequest.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }

            public boolean isForMainFrame() { return true; }

            public boolean isRedirect() { return false; }

            public boolean hasGesture() { return false; }

            public String getMethod() { return "GET"; }

            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Records proceed() instead of resuming a load, so the test can see whether the client
     * accepted the certificate.
     */
    static class RecordingSslHandler extends SslErrorHandler {
        boolean proceeded;

        @Override
        public void proceed() { proceeded = true; }
    }

    /**
     * Makes a fresh self-signed RSA certificate, valid for one day, that cannot equal any
     * certificate the client compares against.
     */
    private static X509Certificate selfSigned() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        X500Name name = new X500Name("CN=not.pinned.test");
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    @Test
    public void webViewClientErrorsInterceptsAndPinning() throws Exception {
        idle();
        WebView webView = activity.getWebView();
        WebViewClientImpl client = (WebViewClientImpl) shadowOf(webView).getWebViewClient();
        // The dialog count is taken first, so the later checks can count exactly one new dialog
        // per refusal.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A load error blanks the page and shows the -102 dialog.
        client.onReceivedError(webView, -2, "host lookup", URL);
        idle();
        // A load error replaces the page with about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals("页面加载错误，请检查网络重试", latestDialogMessage());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // A file:/// address that climbs with ".." is refused with the dialog; others go on.
        assertNull(client.shouldInterceptRequest(webView, request("file:///android_asset/../data/x")).getData());
        idle();
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        // A null response lets the WebView load the request normally, and no dialog is added.
        assertNull(client.shouldInterceptRequest(webView, request("https://app5bus.cfmmc.com/a.js")));
        idle();
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        // An untrusted certificate that is not the pinned one is not accepted.
        RecordingSslHandler ssl = new RecordingSslHandler();
        client.onReceivedSslError(webView, ssl,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(selfSigned()), URL));
        // proceed() was never called, so the load stays stopped.
        assertFalse(ssl.proceeded);
    }
}
