// Stand-in for the CFMMC account-opening SDK's CfmmcMainActivity: hosts the page named by the
// extras (brokerId, cfmmcUrl, channel, isIPV6) in a WebView with the app's WebViewClientImpl and
// KhyHandle. It shows the loading view (-100), then stores the broker cookie and loads the page
// (-104). It sets PhotoManagerEx on itself, so the page's photo calls start from this activity.
package com.cfmmc.app.cfmmckh.activity;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cfmmc.app.cfmmckh.common.ManagerUtil;
import com.meldatra.app_future_login.PhotoManagerEx;
import com.meldatra.app_future_login.WebViewClientImpl;
import com.wellebex.khylib.handle.KhyHandle;

public class CfmmcMainActivity extends AppCompatActivity {
    private WebView webView;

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
