/*
 * Runs synchronously and calls exactly one of its two callbacks.
 */
package com.fenrivel.base.commands.controllers

import android.app.Activity
import androidx.core.content.pm.PackageInfoCompat
import com.fenrivel.utils.helpers.VersionUtils
import command.Command
import config.RemoteConfig

/**
 * Compares the installed version with the remote config's `app_version`: newer remote version →
 * [onUpdateNeeded], else [onUpToDate].
 */
class CheckUpdateCommand(
    private val activity: Activity,
    private val onUpdateNeeded: () -> Unit,
    private val onUpToDate: () -> Unit
) : Command {

    override fun execute() {
        // The remote app_version string is turned into a number that is compared with the
        // installed long version code.
        val remote = VersionUtils.toVersionCode(RemoteConfig.getInstance().config().getString("app_version"))
        val installed = PackageInfoCompat.getLongVersionCode(
            activity.packageManager.getPackageInfo(activity.packageName, 0))
        // The comparison is strict, so a remote code equal to or below the installed one goes to
        // onUpToDate.
        if (remote > installed) onUpdateNeeded() else onUpToDate()
    }
}
