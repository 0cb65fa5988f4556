/*
 * Builds one InAppUpdater in onCreate from this activity, an enabled config with an immediate
 * threshold of 7 days and a flexible threshold of 2, the content root as the snackbar's parent and
 * a LocaleContext. It then calls checkForUpdates on every resume and hands onDestroy to the
 * updater before the activity itself is torn down.
 */
package fi.selbenix.maggio.library.standalone

import android.app.Activity
import android.os.Bundle
import android.view.View

import fi.selbenix.maggio.library.InAppUpdater
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * The app's start: checks for updates from Google Play whenever it resumes.
 */
class MainActivity : Activity() {

    private lateinit var inAppUpdater: InAppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inAppUpdater = InAppUpdater(
            activity = this,
            config = InAppUpdateConfig(
                isEnabled = true,
                immediateUpdateThreshold = 7,
                flexibleUpdateThreshold = 2,
            ),
            snackbarView = requireViewById<View>(android.R.id.content),
            localeContext = LocaleContext(this),
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so coming back to the activity checks again.
        inAppUpdater.checkForUpdates()
    }

    override fun onDestroy() {
        inAppUpdater.onDestroy()
        super.onDestroy()
    }
}
