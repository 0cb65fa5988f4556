package fi.selbenix.common

/**
 * Log writes through android.util.Log.
 */
object Log {
    private const val TAG = "selbenix"

    /**
     * The lambda is always invoked here; no check decides whether warnings get logged.
     */
    fun warn(message: () -> String) {
        android.util.Log.w(TAG, message())
    }
}
