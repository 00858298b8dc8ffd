// Stand-in for the Flutter engine's BinaryMessenger. The Dart side is absent here, so this
// messenger keeps the channels that the plugins register and replays Dart's calls from a plain
// script (one call a line: channel, method, JSON arguments), printing each reply and each event.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Flutter declares BinaryMessenger as an interface of send and setMessageHandler; this class has
 * neither and only replays scripted calls into registered handlers.
 */
public class BinaryMessenger {
    private static final long REPLY_TIMEOUT_MS = 10000;

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PrintStream out = System.out;
    private List<String> lines = new ArrayList<>();
    private int next;
    private boolean finished = true;

    /** Replays the script's lines on the main thread, one after the reply to the one before. */
    public void replay(List<String> script, PrintStream printTo) {
        out = printTo;
        lines = script;
        next = 0;
        finished = false;
        main.post(this::step);
    }

    public boolean isFinished() {
        return finished;
    }

    private void step() {
        while (next < lines.size()) {
            String line = lines.get(next++).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            String channel = parts[0];
            String method = parts.length > 1 ? parts[1] : "";
            Object args;
            try {
                args = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            } catch (Exception e) {
                out.println(channel + " " + method + " -> bad arguments: " + e.getMessage());
                continue;
            }
            // A stream channel takes the method cancel to call onCancel and anything else to call
            // onListen.
            if (streamHandlers.containsKey(channel)) {
                listen(channel, method, args);
                continue;
            }
            MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
            if (handler == null) {
                out.println(channel + " " + method + " -> no channel");
                continue;
            }
            call(channel, handler, new MethodCall(method, args));
            return;
        }
        finished = true;
    }

    private void listen(String channel, String method, Object args) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if ("cancel".equals(method)) {
            handler.onCancel(args);
            out.println(channel + " cancel -> ok");
            return;
        }
        out.println(channel + " listen -> ok");
        handler.onListen(args, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                out.println("event " + channel + " " + toJson(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                out.println("event " + channel + " error " + code + ": " + message + " " + toJson(details));
            }

            @Override
            public void endOfStream() {
                out.println("event " + channel + " end of stream");
            }
        });
    }

    private void call(String channel, MethodChannel.MethodCallHandler handler, MethodCall call) {
        String head = channel + " " + call.method + " -> ";
        boolean[] done = {false};
        Runnable timeout = () -> reply(done, head + "no reply");
        // Flutter sets no such timeout; here a handler silent for ten seconds gets no reply and
        // the script continues.
        main.postDelayed(timeout, REPLY_TIMEOUT_MS);
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                main.removeCallbacks(timeout);
                reply(done, head + "success " + toJson(value));
            }

            @Override
            public void error(String code, String message, Object details) {
                main.removeCallbacks(timeout);
                reply(done, head + "error " + code + ": " + message + " " + toJson(details));
            }

            @Override
            public void notImplemented() {
                main.removeCallbacks(timeout);
                reply(done, head + "not implemented");
            }
        };
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            main.removeCallbacks(timeout);
            reply(done, head + "exception " + e);
        }
    }

    /**
     * A second reply is silently dropped here, whereas Flutter throws IllegalStateException for a
     * reply already submitted.
     */
    private synchronized void reply(boolean[] done, String text) {
        if (done[0]) return;
        done[0] = true;
        out.println(text);
        main.post(this::step);
    }

    static Object toJava(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        return json;
    }

    static String toJson(Object value) {
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(JSONObject.wrap(value));
    }
}
