package com.fenrivel.base.commands.controllers

import android.app.Activity
import android.content.res.AssetManager
import command.Command
import logging.Logger2
import storage.FileManager
import java.io.File

/** Unpacks the web app bundled in the assets' `www` folder into [FileManager]'s web root. */
class ExtractBundleCommand(private val activity: Activity, private val onDone: () -> Unit) : Command {

    override fun execute() {
        val root = File(FileManager(activity).webRoot)
        copy(activity.assets, BUNDLE, root)
        Logger2.log(activity, "Bundle extracted to $root")
        // The copy runs synchronously on the calling thread, so onDone runs only after every file
        // is written.
        onDone()
    }

    /** Copies the asset file or folder [path] to [target]; an asset folder lists its entries. */
    private fun copy(assets: AssetManager, path: String, target: File) {
        val entries = assets.list(path).orEmpty()
        // AssetManager lists a file as having no entries, so an empty result is copied as a file.
        if (entries.isEmpty()) {
            target.parentFile?.mkdirs()
            // outputStream truncates, so an existing file is overwritten.
            assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
        } else {
            target.mkdirs()
            for (entry in entries) {
                // Recurses with the asset path and target path kept in step.
                copy(assets, "$path/$entry", File(target, entry))
            }
        }
    }

    private companion object {
        const val BUNDLE = "www"
    }
}
