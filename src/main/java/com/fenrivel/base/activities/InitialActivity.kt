/*
 * Runs the app's launch sequence as a chain of commands, each built in its own CommandRunner and
 * handed callbacks that start the next step. From onCreate, the InitUpdateCommand callback leads
 * to checkInternetConnection and then load, which holds two branches: logo, then splash, then
 * UIActivity; and a delayed branch into compareVersions or extractBundleContent, ending in
 * prepareEnvironment marking settings ready. checkUpdates can hand control to the Play in-app
 * update flow under request code 9002, and onActivityResult restarts the chain from the internet
 * check when that flow returns without RESULT_OK.
 */
package com.fenrivel.base.activities

import resources.R

import command.CommandRunner

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.fenrivel.base.commands.controllers.CheckInternetCommand
import com.fenrivel.base.commands.controllers.CheckUpdateCommand
import com.fenrivel.base.commands.controllers.DelayedLoadCommand
import com.fenrivel.base.commands.controllers.DestroyCommand
import com.fenrivel.base.commands.controllers.ExtractBundleCommand
import com.fenrivel.base.commands.controllers.InitUpdateCommand
import com.fenrivel.base.commands.controllers.LogoScreenCommand
import com.fenrivel.base.commands.controllers.PrepareEnvironmentCommand
import com.fenrivel.base.commands.controllers.ShowSplashCommand
import com.fenrivel.base.commands.controllers.StartupCommand
import com.fenrivel.utils.helpers.AnalyticsTracker
import com.fenrivel.utils.helpers.SettingsManager
import com.fenrivel.utils.helpers.StoreRedirector
import com.fenrivel.utils.helpers.VersionUtils
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import logging.Logger2

import device.ProxyConfigurator
import screen.ScreenManagement

import config.RemoteConfig

class InitialActivity : AppCompatActivity() {

    private val tag = "InitialActivity"
    /**
     * Assigned in onCreate and refreshed again in onResume; onCreate always runs first, so the
     * lateinit is set by the time onResume reads it.
     */
    private lateinit var screenManagement: ScreenManagement
    /**
     * Shared by onResume and checkUpdates, both of which query update info and may start the
     * immediate update flow.
     */
    private lateinit var appUpdateManager: AppUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Setting the initial view of the app
        setContentView(R.layout.activity_initial)

        // Runs before ScreenManagement and any command is created.
        setupProxy()

        //Setting the ScreenManagement
        screenManagement = ScreenManagement(this)
        // refresh is called before setup here, and refresh alone again on every resume.
        screenManagement.refresh()
        screenManagement.setup()

        appUpdateManager = AppUpdateManagerFactory.create(this)

        // The InitUpdateCommand callback is the only entry into the launch chain from onCreate;
        // StartupCommand is given no continuation.
        val commandRunner = CommandRunner(
                arrayListOf(
                    StartupCommand(this),
                    InitUpdateCommand(this) {
                        checkInternetConnection()
                    }
                )
        )
        commandRunner.execute()

        //Disabling the window animations
        window.setWindowAnimations(0)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs on every destroy, including the one that follows finish in openMainScreen.
        val commandRunner = CommandRunner(
                arrayListOf(
                    DestroyCommand(this)
                )
        )
        commandRunner.execute()
    }

    override fun onResume() {
        super.onResume()
        screenManagement.refresh()
        // Update info is queried again on every resume, so an update that finished downloading, or
        // an immediate update left running in the background, is picked up here.
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    // If an update is downloaded but not installed, complete the update.
                    appUpdateManager.completeUpdate()
                    Logger2.log(
                        context = this,
                        message = "Update is downloaded but not installed, user is notified to complete the update",
                        networkId = true
                    )
                }
                // This check is separate from the DOWNLOADED check above, not an else branch, so
                // both can act on the same result.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update.
                    Logger2.log(
                        context = this,
                        message = "In-app update is already running, resuming the update.",
                        networkId = true
                    )
                    try {
                        // Reuses request code 9002, so a non-OK result from this resumed flow also
                        // reaches onActivityResult and restarts the chain from
                        // checkInternetConnection.
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            this,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                            9002
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        // A failure to resume is only printed; nothing further in the chain is
                        // started from here.
                        e.printStackTrace()
                    }
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 9002 is handled, and only when the result is not RESULT_OK. For
        // example, RESULT_CANCELED is logged and restarts at the internet check, while RESULT_OK
        // leaves nothing to do here.
        if (requestCode == 9002 && resultCode != Activity.RESULT_OK) {
            Logger2.log(
                context = this,
                message = "Update flow failed! Result code: $resultCode",
                networkId = true)
            checkInternetConnection()
        }
    }

    /**
     * Runs the version check command
     */
    private fun compareVersions() {
        // CheckUpdateCommand gets two continuations: the first goes to the Play update logic in
        // checkUpdates, the second goes straight to extracting the bundle.
        val commandRunner = CommandRunner(
                arrayListOf(
                    CheckUpdateCommand(this, {
                        startUpdateCheck()
                    }, {
                        extractBundleContent()
                    })
                )
        )
        commandRunner.execute()
    }

    private fun extractBundleContent() {
        val commandRunner = CommandRunner(
                arrayListOf(
                    ExtractBundleCommand(this, {
                        prepareEnvironment()
                    })
                )
        )
        commandRunner.execute()
    }

    private fun checkInternetConnection() {
        // This is also where the chain restarts after a failed update flow, so it can run more
        // than once for one activity instance.
        val commandRunner = CommandRunner(
                arrayListOf(
                    CheckInternetCommand(this, {
                        load()
                    })
                )
        )
        commandRunner.execute()
    }

    /**
     * Runs the logo screen command together with the delayed load command,
     * which continues with [compareVersions] or [extractBundleContent].
     */
    private fun load() {
        // Both commands share one list; the LogoScreenCommand callback records the logo in
        // analytics and leads through the splash screen to UIActivity.
        val commandRunner = CommandRunner(
                arrayListOf(
                    LogoScreenCommand(this) {
                        AnalyticsTracker.trackLogoShown()
                        showSplashScreen()
                    },
                    DelayedLoadCommand(resources.getInteger(R.integer.splashMinimumSeconds).toLong(), {
                        compareVersions()
                    }, {
                        extractBundleContent()
                    })
                )
        )
        commandRunner.execute()
    }

    /**
     * Runs the environment preparation command
     */
    private fun prepareEnvironment() {

        val commandRunner = CommandRunner(
                arrayListOf(
                    PrepareEnvironmentCommand(this) {
                        // Marking settings ready is the last step of the bundle branch; nothing
                        // further is chained from it.
                        SettingsManager.getInstance().markReady(true)
                    }
                )
        )
        commandRunner.execute()
    }

    /**
     * Display splash or logo screen, if needed
     */
    private fun showSplashScreen() {
        val commandRunner = CommandRunner(
            arrayListOf(
                ShowSplashCommand(this, this) {
                    openMainScreen()
                }
            )
        )
        commandRunner.execute()
    }

    /**
     * Opens the main application screen
     */
    private fun openMainScreen() {
        // Extras from the intent that launched this activity are copied on, so they reach
        // UIActivity.
        val mainScreenIntent = Intent(this@InitialActivity, UIActivity::class.java)
        intent.extras?.let { mainScreenIntent.putExtras(it) }
        // The default launch animation is suppressed, and the explicit transition is set right
        // after startActivity, as overridePendingTransition requires.
        mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(mainScreenIntent)

        //Animation to the mainscreen load
        overridePendingTransition(R.anim.gradient, R.anim.layout_fill)

        // Finishing removes this activity, so back from UIActivity does not return here.
        finish()
    }

    /**
     * Back presses are ignored, so the launch sequence cannot be left by pressing back.
     */
    override fun onBackPressed() { }

    /**
     * Starts the update check
     */
    private fun startUpdateCheck() {
        checkUpdates()
    }

    /**
     * Checks for updates in the app
     */
    private fun checkUpdates() {
        // Update checks run only in production builds; elsewhere, and wherever no update flow
        // starts, the chain goes on with the bundle.
        if (resources.getBoolean(R.bool.isProduction)) {
            // Read before the Play query so the listener can compare the remote-config version
            // with the version Play offers.
            val remoteVersion = RemoteConfig.getInstance().config().getString("app_version")

            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            Logger2.log(
                                context = this,
                                message = "Immediate update is available with version: ${appUpdateInfo.availableVersionCode()}",
                                networkId = true
                            )
                            // If the remote-config version converts to a higher code than Play
                            // offers, for example 120 against 118, the user is sent to the store.
                            // Equal or lower codes start the immediate in-app flow instead.
                            if (VersionUtils.toVersionCode(remoteVersion) > appUpdateInfo.availableVersionCode()) {
                                Logger2.log(
                                    context = this,
                                    message = "Remote version higher than available version from AppUpdateManger API. Redirect... ",
                                    networkId = true
                                )
                                // No continuation follows the redirect; the chain does not go on
                                // to the bundle from this branch.
                                StoreRedirector.redirectToStore(this)
                            } else {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        this,
                                        AppUpdateOptions.newBuilder(
                                            AppUpdateType.IMMEDIATE).build(),
                                        9002
                                    )
                                } catch (e: IntentSender.SendIntentException) {
                                    e.printStackTrace()
                                    // If the flow cannot be launched, the chain falls back to the
                                    // bundle so startup carries on.
                                    extractBundleContent()
                                }
                            }
                        } else extractBundleContent()
                    } else extractBundleContent()
                }
                .addOnFailureListener { extractBundleContent() }
        } else extractBundleContent()
    }

    private fun setupProxy() {
        try {
            val host = System.getProperty("http.proxyHost")
            val proxyConfiguration = ProxyConfigurator()
            // configure is called only when the JVM property http.proxyHost is non-null and
            // non-empty; any exception is printed and swallowed so onCreate carries on.
            if (!host.isNullOrEmpty()) {
                proxyConfiguration.configure(applicationContext)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
