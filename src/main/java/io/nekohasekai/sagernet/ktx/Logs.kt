/*
 * Logging that never writes secrets: every message goes through LogRedactor first.
 */
package io.nekohasekai.sagernet.ktx

import android.util.Log
import moe.landaro.nb4a.utils.LogRedactor

object Logs {
    private const val TAG = "SagerNet"

    fun w(t: Throwable) {
        Log.w(TAG, LogRedactor.redact(Log.getStackTraceString(t)))
    }
}
