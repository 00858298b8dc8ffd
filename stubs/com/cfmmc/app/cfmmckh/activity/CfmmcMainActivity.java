// Stand-in for the CFMMC account-opening SDK's CfmmcMainActivity: hosts the page named by the
// extras (brokerId, cfmmcUrl, channel, isIPV6) in a WebView with the app's WebViewClientImpl and
// KhyHandle. It shows the loading view (-100), then stores the broker cookie and loads the page
// (-104). It sets PhotoManagerEx on itself, so the page's photo calls start from this activity:
// the page calls them through the "cfmmcPhoto" JavaScript interface with the name of its callback,
// which receives {"result": ...} (Base64 JPEG or "-1", the QR text, the signature as Base64 PNG).
package com.cfmmc.app.cfmmckh.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cfmmc.app.cfmmckh.common.ManagerUtil;
import com.meldatra.app_future_login.PhotoManagerEx;
import com.meldatra.app_future_login.WebViewClientImpl;
import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.utils.ImageUtil;

import java.util.Collections;

import org.json.JSONObject;

public class CfmmcMainActivity extends AppCompatActivity {
    private WebView webView;
    /** The page's function that receives the pending photo, gallery, QR or signature result. */
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoManagerEx.initInstance(this);
        String brokerId = getIntent().getStringExtra("brokerId");
        String cfmmcUrl = getIntent().getStringExtra("cfmmcUrl");
        RelativeLayout container = new RelativeLayout(this);
        setContentView(container);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClientImpl(this));
        webView.addJavascriptInterface(new PagePhotos(), "cfmmcPhoto");
        PhotoManagerEx.getInstance().setWritePadResult(
                signature -> answer(ImageUtil.toBase64(signature, Bitmap.CompressFormat.PNG, 100)));
        ManagerUtil.setPage(webView);

        KhyHandle handle = KhyHandle.getKhyHandle();
        handle.setActivity(this);
        handle.setLayout(container);
        handle.setWebView(webView, cfmmcUrl);
        handle.setChannel(getIntent().getStringExtra("channel"));
        handle.sendEmptyMessage(-100);
        Message cookies = handle.obtainMessage(-104);
        cookies.getData().putString("cookies", "brokerId=" + brokerId);
        handle.sendMessage(cookies);
    }

    /** The page's photo calls; each runs on the main thread and keeps the page's callback name. */
    public class PagePhotos {
        @JavascriptInterface
        public void photoSelectDialog(String dirName, int type, String callback) {
            run(callback, () -> PhotoManagerEx.getInstance().photoSelectDialog(dirName, type));
        }

        @JavascriptInterface
        public void libPicture(String callback) {
            run(callback, () -> PhotoManagerEx.getInstance().libPicture());
        }

        @JavascriptInterface
        public void qrCode(String callback) {
            run(callback, () -> PhotoManagerEx.getInstance().qrCode());
        }

        private void run(String callback, Runnable call) {
            runOnUiThread(() -> {
                CfmmcMainActivity.this.callback = callback;
                call.run();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoManagerEx photos = PhotoManagerEx.getInstance();
        if (requestCode == 9990 || requestCode == 9991) {
            answer(photos.getImageResultByData(requestCode, resultCode, data, 1280, 1280, 80));
        } else if (requestCode == 9992) {
            answer(photos.getResultByData(requestCode, resultCode, data));
        }
    }

    private void answer(String result) {
        if (callback != null) {
            KhyHandle.getKhyHandle().callJsonJSFunc(callback, new JSONObject(Collections.singletonMap("result", result)));
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onDestroy() {
        ManagerUtil.setPage(null);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
