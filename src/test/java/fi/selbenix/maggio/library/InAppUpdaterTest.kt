/*
 * Swaps AppUpdateManagerFactory.create for a shadow that returns a FakeAppUpdateManager kept in a
 * static field, so the InAppUpdater that MainActivity builds talks to the fake. start sets that
 * field before building the activity, lets setup run onCreate and onResume, and idles the main
 * looper so the check's callbacks run. Tests then play user and download events on the fake and
 * check which Play flow, snackbar or install screen it reports.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.os.Looper
import android.widget.TextView

import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType

import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.MainActivity
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Runs MainActivity, the app's start, against Play's own stand-in for the Play Store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InAppUpdaterTest.ShadowAppUpdateManagerFactory::class])
class InAppUpdaterTest {

    @Implements(AppUpdateManagerFactory::class)
    class ShadowAppUpdateManagerFactory {
        companion object {
            /**
             * Shared by every test in the class and overwritten by each start call; it must be set
             * before an activity is built, or create throws on the uninitialized property.
             */
            lateinit var appUpdateManager: FakeAppUpdateManager

            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager = appUpdateManager
        }
    }

    private lateinit var activity: ActivityController<MainActivity>

    /** Starts the app with an update of the given staleness (MainActivity's thresholds: 7 and 2). */
    private fun start(stalenessDays: Int, allowedType: Int? = null): FakeAppUpdateManager {
        val fake = FakeAppUpdateManager(RuntimeEnvironment.getApplication())
        // Without allowedType the fake keeps its default allowed types; passing one limits Play to
        // that type.
        if (allowedType == null) fake.setUpdateAvailable(2) else fake.setUpdateAvailable(2, allowedType)
        fake.setClientVersionStalenessDays(stalenessDays)
        ShadowAppUpdateManagerFactory.appUpdateManager = fake
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Until the main looper is idled, listeners posted to it have not run and no flow would
        // show yet.
        idle()
        return fake
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun snackbarText(id: Int) = activity.get().findViewById<TextView>(id)?.text?.toString()

    @Test
    fun `update check starts the flow that staleness and Play allow`() {
        // Staleness 7 reaches the immediate threshold of 7, so the immediate flow starts; 3 is
        // below 7 but at least 2, so the flexible dialog shows; 1 is below both, so nothing shows.
        start(stalenessDays = 7).let {
            assertTrue(it.isImmediateFlowVisible)
            assertFalse(it.isConfirmationDialogVisible)
        }
        start(stalenessDays = 3).let {
            assertFalse(it.isImmediateFlowVisible)
            assertTrue(it.isConfirmationDialogVisible)
        }
        start(stalenessDays = 1).let {
            assertFalse(it.isImmediateFlowVisible || it.isConfirmationDialogVisible)
        }
        // Staleness 7 would pick immediate, but Play allows only flexible, so the flexible dialog
        // shows instead.
        start(stalenessDays = 7, allowedType = AppUpdateType.FLEXIBLE).let {
            assertFalse(it.isImmediateFlowVisible)
            assertTrue(it.isConfirmationDialogVisible)
        }
    }

    @Test
    fun `no flow starts when disabled or within 20 hours of a flexible prompt`() {
        val fake = start(stalenessDays = 3)
        fake.userRejectsUpdate()
        // Resuming runs checkForUpdates again against the same fake; the flexible prompt was just
        // shown, so it must not open again.
        activity.pause().resume()
        idle()
        assertFalse(fake.isConfirmationDialogVisible)

        val app = activity.get()
        // A disabled config starts nothing even with thresholds of 0, which any staleness would
        // reach.
        InAppUpdater(app, InAppUpdateConfig(false, 0, 0), app.requireViewById(android.R.id.content), LocaleContext(app))
            .checkForUpdates()
        idle()
        assertFalse(fake.isImmediateFlowVisible || fake.isConfirmationDialogVisible)
    }

    @Test
    fun `downloaded flexible update shows a snackbar whose action installs it`() {
        val fake = start(stalenessDays = 3)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        idle()

        val app = activity.get()
        assertEquals(app.getString(R.string.ui_app_update_snackbar_title), snackbarText(com.google.android.material.R.id.snackbar_text))
        val action = app.requireViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(app.getString(R.string.ui_app_update_snackbar_button), action.text.toString())
        assertEquals(app.getColor(R.color.m_app_update_button_color), action.currentTextColor)
        // The fake shows its install splash screen only once the app asks it to complete the
        // update.
        action.performClick()
        idle()
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun `no snackbar shows once the activity is destroyed`() {
        val fake = start(stalenessDays = 3)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        activity.pause().stop().destroy()
        // The download finishes only after destroy, so any install-status callback arrives after
        // InAppUpdater.onDestroy has run.
        fake.downloadCompletes()
        idle()

        // findViewById gives null when no snackbar view exists, so snackbarText returns null.
        assertNull(snackbarText(com.google.android.material.R.id.snackbar_text))
    }
}
