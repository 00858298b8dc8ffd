// Stand-in for Flutter's FlutterFragmentActivity: creates the engine, registers the app's plugins
// through GeneratedPluginRegistrant, attaches them to this activity and forwards permission
// results. With the system property flutter.script set to a file, the engine's messenger replays
// that script of Dart calls once the activity is created.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;
    private ActivityPluginBinding activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        activityBinding = flutterEngine.attachToActivity(this);
        String script = System.getProperty("flutter.script", "");
        if (!script.isEmpty()) {
            try {
                flutterEngine.getBinaryMessenger().replay(Files.readAllLines(Paths.get(script)), System.out);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read script " + script, e);
            }
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
