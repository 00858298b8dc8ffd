/*
 * Drives a loading and error UI by posting message codes to KhyHandle's shared Handler, lets
 * certain SSL errors continue only for one pinned certificate, blocks file URLs containing "..",
 * and answers one script request from the app's assets. The pageLoaded flag makes onPageFinished
 * send -101 and clear history once per navigation. Navigation, SSL errors and load errors reset
 * it. historyClearPending makes doUpdateVisitedHistory clear history once and is then reset. Error
 * callbacks blank the page and send -102.
 */
package com.meldatra.app_future_login;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.utils.WriteLogFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class WebViewClientImpl extends WebViewClient {

    /**
     * Used to open assets and show toasts.
     */
    private Context context;
    private boolean pageLoaded = false;   //翻页延迟标志
    private boolean historyClearPending = false;  //清除翻页记录延迟标志

    //证书pinning用
    private boolean isPinnedCertificate(SslCertificate cert) {
        // The expected SHA-256 digest, 32 bytes, of the certificate's full encoded form, compared
        // byte for byte.
        byte[] rawCertBytesPinning = {
                0x23,0x4C,0x6E,(byte)0x87,(byte)0xBC,(byte)0x98,(byte)0xF4,0x54,
                0x27,0x77,(byte)0xC9,0x65,0x5F,(byte)0xF8,(byte)0xA6,0x09,
                0x24,(byte)0x94,0x05,(byte)0xC7,0x4C,(byte)0x9E,(byte)0xED,(byte)0xB7,
                0x5B,(byte)0xDB,0x12,0x40,0x20,(byte)0xD7,0x00,0x6D
        };
        // The certificate's encoded bytes are read from the Bundle that saveState writes under
        // "x509-certificate"; if they are absent the certificate does not match.
        Bundle bundle = SslCertificate.saveState(cert);
        byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes == null) {
            return false;
        } else {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The whole encoded certificate is hashed rather than just its public key, so any
                // reissued certificate produces a different digest and fails the pin.
                X509Certificate x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] certDigestBytes =  sha256.digest(x509.getEncoded());
                return Arrays.equals(certDigestBytes, rawCertBytesPinning);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public WebViewClientImpl(Context context) {
        this.context = context;
        this.pageLoaded = false;  //加载页延迟标志初始化
        this.historyClearPending = false;  //清除翻页记录延迟标志初始化
    }


    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

        // History is cleared only after the base handling has run, and the flag is reset so this
        // happens once.
        super.doUpdateVisitedHistory(view, url, isReload);
        if(this.historyClearPending){

            Log.e("tag","清缓存:"+url+"    isReload:"+isReload);

            view.clearHistory();

            this.historyClearPending = false;  //清除翻页记录延迟标志初始化

        }
    }

    //页面加载完毕
    @Override
    public void onPageFinished(WebView view, String url) {

        // Only the first finished load after a reset sends -101 and clears the back/forward list;
        // further finishes do nothing until a navigation or error resets the flag.
        if( ! this.pageLoaded){

            KhyHandle.getKhyHandle().sendEmptyMessage(-101);

            this.pageLoaded = true;  //加载页延迟标志

            view.clearHistory();

        }
    }


    //页面开始加载
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);

    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        WriteLogFile.witeLog("网络异常，页面加载错误");

        // Legacy overload that WebView calls below Android 6.0; the request-based overload below
        // handles newer versions.
        Log.e("Cfmmc", "旧版failingUrl=" + failingUrl);

        //弹窗出错界面
        Handler handle = KhyHandle.getKhyHandle();

        //加载白屏
        view.loadUrl("about:blank");
        handle.sendEmptyMessage(-102);

        this.pageLoaded = false;
    }


    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 通过判断认证失败的类型做出解决的动作

        this.pageLoaded = false;     //翻页时 延迟隐藏当前loding

        // Only these four error types can continue, and only when the pin matches; other types
        // reach the default branch, which makes no call on the handler.
        switch (error.getPrimaryError()) {
            case SslError.SSL_DATE_INVALID: // 证书日期无效
            case SslError.SSL_EXPIRED: // 对方证书已过期
            case SslError.SSL_INVALID: // 证书无效
            case SslError.SSL_UNTRUSTED: // 对方证书是不可信任的
                // 证书与固定的指纹一致时才继续加载
                if (this.isPinnedCertificate(error.getCertificate())) {
                    // 证书pinning验证
                    handler.proceed();

                }
                break;
            default:
                break;
        }

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = "";
        // WebResourceRequest.getUrl exists from Android 5.0; below that url stays "", neither
        // check matches, and super handles the request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            url = request.getUrl().toString();
        }

        //识别file://// 本机文件安全问题
        if(url.toLowerCase().contains("file:///") && url.contains("..")){
            WriteLogFile.witeLog("存在访问file安全问题");
            // 弹出页面加载错误弹框
            KhyHandle.getKhyHandle().sendEmptyMessage(-102);
            // An empty response in place of the file, so the WebView does not load it.
            return new WebResourceResponse("text/plain", "UTF-8", null);
        }

        //用本地资源替换远程脚本
        if(url.equals("https://app5.cfmmc.com/static/js/app.f0e628d75b0cff73dbf9.js")){
            try {
                return new  WebResourceResponse("application/x-javascript", "UTF-8", context.getAssets().open("index.js"));
            } catch (IOException e) {
                e.printStackTrace();
                return super.shouldInterceptRequest(view, request);
            }

        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Resetting the flag lets the next finished page send -101 again. Below Android 8.0 the
        // URL is loaded here and true is returned; from 8.0 false lets WebView load it.
        this.pageLoaded = false; // 翻页时 隐藏当前loading
        //兼容8.0以前的webview
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            view.loadUrl(url);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The default implementation forwards to the string overload above, so the same flag reset
        // and version handling apply.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){

        WriteLogFile.witeLog("网络异常，页面加载错误");

        // The flag is reset even for subresource errors, which return early below without blanking
        // the page.
        this.pageLoaded = false;      //翻页 延迟loading标志

        //弹窗出错界面
        Handler handle = KhyHandle.getKhyHandle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // A connection failure shows a toast; only a main-frame error then loads the blank
            // page and sends -102.
            if (error.getErrorCode() == ERROR_CONNECT) {
                Toast.makeText(context, "网络连接异常！", Toast.LENGTH_SHORT).show();
            }
            if (!request.isForMainFrame()) {
                return;
            }
        }

        //加载白屏
        view.loadUrl("about:blank");
        handle.sendEmptyMessage(-102);

    }

}
