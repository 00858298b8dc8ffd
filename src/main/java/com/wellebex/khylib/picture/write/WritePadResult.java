package com.wellebex.khylib.picture.write;

import android.graphics.Bitmap;

/**
 * Receives the signature drawn on a WritePadDialog when the user confirms it.
 */
public interface WritePadResult {
    void onWritePadResult(Bitmap signature);
}
