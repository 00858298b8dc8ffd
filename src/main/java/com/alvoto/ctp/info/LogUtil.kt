/*
 * Sends messages to the Android error log only while the private enabled flag is set.
 */
package com.alvoto.ctp.info

import android.util.Log

class LogUtil {
    companion object {
        private var enabled = false

        fun log(tag: String, msg: String) {
            if (enabled) {
                Log.e(tag, msg)
            }
        }
    }
}
