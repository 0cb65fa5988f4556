/*
 * Checks Google Play for a newer version of the app and starts an immediate or flexible in-app
 * update flow. The choice depends on how many days the installed version is behind and on the
 * config. checkForUpdates asks AppUpdateManager for update info asynchronously, and its
 * main-thread callback passes the info to startUpdateIfAvailable, which picks an update type and
 * calls startUpdate. When a flexible flow is accepted, monitorFlexibleUpdate follows the download
 * and, once it finishes, a snackbar offers to complete the install. onDestroy uses the isDestroyed
 * flag and the stored listener to stop later callbacks from acting on the finished activity.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import java.util.Date

/**
 * InAppUpdater is responsible for checking updates from Google Play and starting the update flow.
 */
internal class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
    private val localeContext: LocaleContext,
) {

    private val appUpdateManager: AppUpdateManager
    /**
     * Set only when a flexible flow starts, and checkForUpdates skips all work for 20 hours after
     * it; immediate flows leave it unchanged.
     */
    private var lastFlexibleUpdateShown: Date? = null
    /**
     * Set by onDestroy and never cleared; once it is true, startUpdate and
     * showUpdateCompletedNotification return early, because Play tasks can complete after the
     * activity is gone.
     */
    private var isDestroyed = false
    /**
     * Holds the listener from the latest monitorFlexibleUpdate call so that onDestroy can
     * unregister it if no terminal status arrived first.
     */
    private var installListener: InstallStateUpdatedListener? = null

    init {
        appUpdateManager = AppUpdateManagerFactory.create(activity)
    }

    fun onDestroy() {
        this.isDestroyed = true
        installListener?.let { appUpdateManager.unregisterListener(it) }
    }

    fun checkForUpdates() {
        if (lastFlexibleUpdateShown != null) {
            // 20 hours is 72,000,000 ms, so a flexible prompt shown at 08:00 blocks checks until
            // 04:00 the next day.
            if ((Date().time - lastFlexibleUpdateShown!!.time) < 20L * 60L * 60L * 1000L) {
                return
            }
        }

        if (!config.isEnabled) {
            return
        }

        // Only success is handled, so a failed query ends the check with no further action.
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { appUpdateInfo ->
                startUpdateIfAvailable(appUpdateInfo = appUpdateInfo)
            }
    }

    private fun startUpdateIfAvailable(appUpdateInfo: AppUpdateInfo) {
        when (appUpdateInfo.updateAvailability()) {
            UpdateAvailability.UNKNOWN, UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                // Nothing to update
            }
            UpdateAvailability.UPDATE_AVAILABLE -> {
                // A null staleness counts as 0 days, so it passes only thresholds of 0 or below.
                val stalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: 0
                val immediateUpdatesAllowed: Boolean =
                    stalenessDays >= config.immediateUpdateThreshold
                val flexibleUpdatesAllowed: Boolean =
                    stalenessDays >= config.flexibleUpdateThreshold

                // Immediate wins when its threshold is met, falling back to flexible if Play
                // disallows immediate. For example, with thresholds immediate 7 and flexible 2, a
                // staleness of 3 selects FLEXIBLE, 1 selects nothing and 10 selects IMMEDIATE if
                // allowed.
                val updateOptions: AppUpdateOptions? = if (immediateUpdatesAllowed) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())) {
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    } else if (appUpdateInfo.isUpdateTypeAllowed(
                            AppUpdateOptions.newBuilder(
                                AppUpdateType.FLEXIBLE
                            ).build()
                        )
                    ) {
                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                    } else {
                        null
                    }
                } else if (flexibleUpdatesAllowed) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())) {
                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                    } else {
                        null
                    }
                } else {
                    null
                }

                if (updateOptions != null) {
                    startUpdate(
                        appUpdateInfo = appUpdateInfo,
                        appUpdateOptions = updateOptions,
                    )
                }
            }
            // An immediate update the app already started is still running, so it is resumed as
            // IMMEDIATE without any threshold or permission checks.
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                startUpdate(
                    appUpdateInfo = appUpdateInfo,
                    appUpdateOptions = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                )
            }
            else -> {
                fi.selbenix.common.Log.warn {
                    "Unknown update availability: ${appUpdateInfo.updateAvailability()}"
                }
            }
        }
    }

    private fun startUpdate(
        appUpdateInfo: AppUpdateInfo,
        appUpdateOptions: AppUpdateOptions,
    ) {
        if (isDestroyed) {
            return
        }

        // The timestamp is taken before the flow launches, so the 20-hour pause applies even if
        // the user declines the prompt.
        if (appUpdateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
            lastFlexibleUpdateShown = Date()
        }

        appUpdateManager.startUpdateFlow(
            appUpdateInfo,
            activity,
            appUpdateOptions,
        )
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { result ->
                if (appUpdateOptions.appUpdateType() == AppUpdateType.FLEXIBLE && result == Activity.RESULT_OK) {
                    monitorFlexibleUpdate()
                }
            }
    }

    /**
     * Each call registers a new listener and replaces the stored reference, so onDestroy
     * unregisters only the most recent one.
     */
    fun monitorFlexibleUpdate() {
        // Declared before assignment so the lambda can unregister itself; the listener stays
        // registered until a terminal status or DOWNLOADED arrives, or onDestroy.
        var listener: InstallStateUpdatedListener? = null

        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // This runs before the unregister check below, so the DOWNLOADED event still shows
                // the snackbar even though it also ends listening.
                showUpdateCompletedNotification()
            }

            // Unregister the listener when the update is downloaded, installed, failed or canceled
            if (state.installStatus() == InstallStatus.INSTALLED || state.installStatus() == InstallStatus.FAILED || state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.DOWNLOADED) {
                if (listener != null) {
                    appUpdateManager.unregisterListener(listener)
                }
            }
        }

        appUpdateManager.registerListener(listener)
        // This reference stays set after the lambda unregisters itself.
        installListener = listener
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) {
            return
        }

        // LENGTH_INDEFINITE keeps the prompt on screen, since the downloaded update is not
        // installed until completeUpdate is called.
        val snackbar: Snackbar = Snackbar.make(
            snackbarView,
            localeContext.getString(R.string.ui_app_update_snackbar_title),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(
            localeContext.getString(R.string.ui_app_update_snackbar_button)
        ) {
            // Asks Play to install the downloaded flexible update.
            appUpdateManager.completeUpdate()
        }
        snackbar.setActionTextColor(
            ResourcesCompat.getColor(
                activity.resources,
                R.color.m_app_update_button_color,
                /* theme= */ null
            )
        )
        snackbar.show()
    }
}
