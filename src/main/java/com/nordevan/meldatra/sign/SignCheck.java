/*
 * check reads the app's first signing certificate through PackageManager, hashes it with SHA-1,
 * formats it as upper-case hex pairs joined by colons and compares the result, ignoring case, with
 * the fingerprint given at construction. showCheckErrorTips is a separate step for the caller to
 * take when check returns false.
 */
package com.nordevan.meldatra.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import com.nordevan.meldatra.R;

import java.security.MessageDigest;

/**
 * Compares the SHA-1 fingerprint of the installed app's signing certificate ("AA:BB:...") with
 * the one the app was released with.
 */
public class SignCheck {
    private final Context context;
    /**
     * Expected fingerprint; check trims it before comparing, so surrounding whitespace does not
     * matter, and it must not be null.
     */
    private final String realCer;

    public SignCheck(Context context, String realCer) {
        this.context = context;
        this.realCer = realCer;
    }

    /** The colon-separated SHA-1 fingerprint of the first signing certificate, or null. */
    public String getCertificateSHA1Fingerprint() {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // With no signatures there is no fingerprint, and check then returns false.
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // A SHA-1 digest is 20 bytes, giving 20 hex pairs and 19 colons, 59 characters in all.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                // Masking with 0xFF makes a byte of -1 print as "FF" rather than a sign-extended
                // value.
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean check() {
        String fingerprint = getCertificateSHA1Fingerprint();
        return fingerprint != null && fingerprint.equalsIgnoreCase(realCer.trim());
    }

    /** Tells the user the package is not genuine; confirming closes the app. */
    public void showCheckErrorTips() {
        // Not cancelable, so Back or an outside tap cannot dismiss it; only the button closes it.
        new AlertDialog.Builder(context)
                .setTitle(R.string.sign_check_title)
                .setMessage(R.string.sign_check_message)
                .setCancelable(false)
                .setPositiveButton(R.string.sign_check_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    // finishAffinity runs only when the context is an Activity; otherwise the
                    // process kill alone ends the app.
                    if (context instanceof Activity) {
                        ((Activity) context).finishAffinity();
                    }
                    Process.killProcess(Process.myPid());
                })
                .show();
    }
}
