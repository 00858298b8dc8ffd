/*
 * Adds each plugin to the engine's plugin registry in a fixed order. Each addition has its own try
 * block, so a plugin whose construction or registration throws is logged and skipped while the
 * rest still register. The method returns nothing, so such a failure shows only in the error log
 * under this tag.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers every Flutter plugin of the app with the engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        // A failure here is caught just below and does not stop the next three registrations.
        try {
            flutterEngine.getPlugins().add(new com.example.monaco_editor.MonacoEditorPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin monaco_editor, com.example.monaco_editor.MonacoEditorPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.example.rithmic.RithmicPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin rithmic, com.example.rithmic.RithmicPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.meldatra.app_push.AppPushPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin app_push, com.meldatra.app_push.AppPushPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.meldatra.app_future_login.FutureLoginPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin app_future_login, com.meldatra.app_future_login.FutureLoginPlugin", e);
        }
    }
}
