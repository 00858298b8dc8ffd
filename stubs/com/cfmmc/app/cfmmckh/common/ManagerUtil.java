// Stand-in for the CFMMC account-opening SDK's ManagerUtil: the broker look-up answers, as the
// server would, on a background thread from the data file of brokers (brokers.txt beside this
// file, or the file named by -Dcfmmc.brokers); reloadPage reloads the open page.
package com.cfmmc.app.cfmmckh.common;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class ManagerUtil {
    public static final String DEFAULT_BROKERS = "stubs/com/cfmmc/app/cfmmckh/common/brokers.txt";
    private static WeakReference<WebView> page = new WeakReference<>(null);

    private ManagerUtil() {
    }

    public static void getCfmmcUrl(final String server, final String brokerId, final String ip,
                                   final HttpCallback callback) {
        Thread thread = new Thread(() -> {
            Map<String, Object> answer;
            try {
                answer = lookUp(server, brokerId);
            } catch (Exception e) {
                callback.fail(e.toString());
                return;
            }
            callback.success(answer);
        }, "cfmmc-lookup");
        // The callbacks may loop on this thread forever (Looper.loop), so it must not hold the VM.
        thread.setDaemon(true);
        thread.start();
    }

    private static Map<String, Object> lookUp(String server, String brokerId) throws Exception {
        File file = new File(System.getProperty("cfmmc.brokers", DEFAULT_BROKERS));
        Map<String, Object> answer = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|");
            if (line.startsWith("#") || f.length < 4 || !f[0].equals(brokerId)) {
                continue;
            }
            answer.put("flag", f[1]);
            answer.put("url", server + f[2] + "?brokerId=" + brokerId);
            answer.put("isIPV6", f[3]);
            answer.put("sysStatus", "0");
            answer.put("sysInfo", "成功");
            return answer;
        }
        answer.put("sysStatus", "1");
        answer.put("sysInfo", "未找到期货公司：" + brokerId);
        return answer;
    }

    /** Called by the page's activity so that reloadPage can find it. */
    public static void setPage(WebView webView) {
        page = new WeakReference<>(webView);
    }

    /** Reloads the open account-opening page, if any, on the main thread. */
    public static void reloadPage() {
        final WebView webView = page.get();
        if (webView != null) {
            new Handler(Looper.getMainLooper()).post(webView::reload);
        }
    }
}
