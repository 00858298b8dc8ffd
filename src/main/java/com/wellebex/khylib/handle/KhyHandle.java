/*
 * Keeps a single Handler that drives one WebView page: it queues JavaScript calls onto the
 * handler's thread, and in handleMessage it reacts to negative message codes by showing dialogs,
 * setting cookies and loading the page, or switching the container between a loading view and the
 * WebView. pageFinished and loadingShown link messages -101 and -100, so the WebView is shown by
 * whichever of the two arrives second. setWebView resets both flags and the url, so it must run
 * before -104 or -100 is sent. setLayout and setActivity must also be called first, because -100
 * and the dialogs use container and activity without null checks.
 */
package com.wellebex.khylib.handle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellebex.khylib.utils.EncodingUtils;
import com.wellebex.khylib.view.LLoading;

import org.json.JSONObject;

/**
 * The no-argument Handler constructor binds to the Looper of the thread that calls it, so the
 * first getKhyHandle call decides which thread runs every posted call and message.
 */
public class KhyHandle extends Handler {
    public static KhyHandle instance;

    public RelativeLayout container;
    public WebView webView;
    public Activity activity;

    public boolean pageFinished = false;
    public boolean loadingShown = false;
    public String url;
    public String appVersion;
    public String channel;

    public static KhyHandle getKhyHandle() {
        if (instance == null) {
            instance = new KhyHandle();
        }
        return instance;
    }

    /**
     * Resets both page flags, so a reused singleton does not reuse the state of the previous page;
     * initUrl is the address that -104 later loads and takes its cookie URL from.
     */
    public void setWebView(WebView webView, String initUrl) {
        this.webView = webView;
        pageFinished = false;
        loadingShown = false;
        url = initUrl;
    }

    public void setSslErrorHandler(SslErrorHandler sslErrorHandler) {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The script is posted through the static instance rather than this, so getKhyHandle must
     * already have been called; a failure in loadUrl is only printed.
     */
    public void callJSFunc(String funcName) {
        final StringBuffer js = new StringBuffer("javascript:").append(funcName);
        instance.post(new Runnable() {
            public void run() {
                try {
                    webView.loadUrl(js.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void callPostJSFunc(String funcName) {
        final StringBuffer js = new StringBuffer("javascript:").append(funcName);
        instance.post(new Runnable() {
            public void run() {
                try {
                    // The script is submitted through postUrl with an empty UTF-8 body instead of
                    // loadUrl.
                    webView.postUrl(js.toString(), EncodingUtils.getBytes("", "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // This runs at once on the calling thread, so the history is cleared before the queued
        // postUrl executes.
        webView.clearHistory();
    }

    public void callJsonJSFunc(final String funcName, final JSONObject json) {
        instance.post(new Runnable() {
            public void run() {
                try {
                    // With funcName "cb" and json {"a":1}, the WebView runs
                    // javascript:cb('81',{"a":1}); a null json becomes the text null.
                    webView.loadUrl("javascript:" + funcName + "('81'," + String.valueOf(json) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setLayout(RelativeLayout container) {
        this.container = container;
    }

    @Override
    public void handleMessage(Message msg) {
        AlertDialog.Builder dialog;
        switch (msg.what) {
            case -105: // SSL证书错误
                dialog = new AlertDialog.Builder(activity);
                dialog.setMessage("服务器证书错误或已过期，请联系开户机构确认，是否忽略此问题继续开户（建议咨询开户机构意见）？");
                dialog.setTitle("警告");
                dialog.setNegativeButton("退出",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                dialog.create().show();
                break;

            // Expects the cookie string under the "cookies" key of the message's Bundle, and url
            // must already be set by setWebView.
            case -104: // 设置cookie并加载页面
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {//低于5.0版本的
                    // Below API 21 the sync manager has to be created before the sync call further
                    // down can use getInstance.
                    CookieSyncManager.createInstance(activity);
                }


                CookieManager cookieManager = CookieManager.getInstance();
                Bundle bundle = msg.getData();
                String cookies = bundle.getString("cookies");
                // The cookie is bound to the address without its query, so "a/b?x=1" gives "a/b";
                // with no "?" the whole url is used.
                String[] aUrl = url.split("\\?");
                String cookiUrl = aUrl[0];
                if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {//高于5.0版本的
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                cookieManager.setAcceptCookie(true);
                // All earlier cookies are removed first, so afterwards the store holds only the
                // cookies from this message.
                cookieManager.removeAllCookie();  //清空所有的cookie
                cookieManager.setCookie(cookiUrl, cookies);
                if (currentapiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                }
                // The page loads only after the cookie is stored, so its first request already
                // carries the cookie.
                webView.loadUrl(url);
                break;

            case -103:
                String failingUrl = "";
                if (webView != null) {
                    failingUrl = webView.getUrl();
                }
                break;
            case -102: // 页面加载错误
                dialog = new AlertDialog.Builder(activity);
                dialog.setMessage("页面加载错误，请检查网络重试");
                dialog.setTitle("提示");
                dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.create().show();
                break;
            case -101: // 页面加载完成
                Log.d("handle", "页面加载完成");
                // If the loading view is already on screen, -100 is sent again so the finished
                // page replaces it; otherwise the next -100 shows the WebView directly.
                pageFinished = true;


                if (loadingShown) {
                    sendEmptyMessage(-100);
                }
                break;

            case -100: // 显示页面或加载动画
                // Whatever the container held before, the loading view or the WebView, is removed,
                // so it only ever holds one of them.
                container.removeAllViews();
                if (pageFinished) {
                    container.addView(webView);
                    loadingShown = false;
                } else {

                    WindowManager wm = activity.getWindowManager();
                    int devicesw = wm.getDefaultDisplay().getWidth();
                    int devicesh = wm.getDefaultDisplay().getHeight();

                    // The loading view is sized to the whole display, measured in pixels through
                    // the deprecated Display getters.
                    LLoading loadv = new LLoading(activity, devicesw, devicesh);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(devicesw, devicesh);
                    loadv.setLayoutParams(params);
                    container.addView(loadv);

                    // This flag tells a later -101 that the loading view has to be swapped out.
                    loadingShown = true;
                }
                break;
            default:
                break;
        }
    }


    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
