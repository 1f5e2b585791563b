package com.fenrivel.base.fragments

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import resources.R

/** The page's showOnboarding: a short welcome that closes with its button; the page hears when it is dismissed. */
class OnboardingDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_onboarding)
        // Closing goes through dismiss(), so the button and the back press both reach listeners
        // for the dismissal.
        findViewById<Button>(R.id.onboarding_close).setOnClickListener { dismiss() }
    }
}
