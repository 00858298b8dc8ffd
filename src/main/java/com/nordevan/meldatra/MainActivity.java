/*
 * Launch activity of the Flutter app. On creation it passes a fingerprint string to SignCheck and
 * shows its error tips when check() fails, runs the debuggable check, then stores itself in Sdk.
 */
package com.nordevan.meldatra;

import android.content.Intent;
import android.os.Bundle;

import com.nordevan.meldatra.debugger.DebuggerUtils;
import com.nordevan.meldatra.sign.SignCheck;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class MainActivity extends FlutterFragmentActivity {

    private void singCheck() {
        SignCheck signCheck = new SignCheck(this, "E3:C4:04:83:F6:19:8F:3F:85:2F:97:0E:0C:6C:48:58:0B:63:4A:A3");

        if (!signCheck.check()) {
            signCheck.showCheckErrorTips();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Replacing the intent before super.onCreate means the Flutter superclass and any later
        // getIntent() call see an empty Intent, not the launching one.
        setIntent(new Intent());
        super.onCreate(savedInstanceState);
        singCheck();
        DebuggerUtils.checkDebuggableInNotDebugModel(getApplicationContext());
        Sdk.initContext(this);
    }
}
