package fi.selbenix.common

/**
 * Log writes through android.util.Log; the message is built only when it is written.
 */
object Log {
    private const val TAG = "selbenix"

    fun warn(message: () -> String) {
        android.util.Log.w(TAG, message())
    }
}
