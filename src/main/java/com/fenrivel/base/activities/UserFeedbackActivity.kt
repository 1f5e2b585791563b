/*
 * Shows a feedback form bound to UserFeedbackViewModel and keeps the screen in immersive
 * fullscreen. Submit calls sendFeedback and then, like close, starts a new InitialActivity and
 * finishes this one. hideKeyboard and onWindowFocusChanged both apply systemUiFlags, restoring
 * fullscreen after the keyboard or another window has shown the system bars.
 */
package com.fenrivel.base.activities

import resources.R

import databinding.FeedbackBinding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders

import com.fenrivel.base.viewmodel.UserFeedbackViewModel

class UserFeedbackActivity : AppCompatActivity() {
    private lateinit var viewModel: UserFeedbackViewModel
    lateinit var binding: FeedbackBinding
    /**
     * The LAYOUT flags keep content laid out as if the bars were hidden, and IMMERSIVE_STICKY lets
     * swiped-in bars hide again on their own.
     */
    private var systemUiFlags = (
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(UserFeedbackViewModel::class.java)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_feedback)
        // Setting the lifecycle owner lets LiveData bound in the layout update the views.
        binding.setLifecycleOwner(this)

        binding.setViewModel(viewModel)
        binding.submitButton.setOnClickListener {
            viewModel.sendFeedback()
            returnToInitialActivity()
        }

        binding.closeButton.setOnClickListener {
            returnToInitialActivity()
        }

        // The keyboard is hidden only when a field loses focus.
        binding.messageInput.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view)
            }
        }
        binding.contactInput.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view)
            }
        }

        // Only two flags are set at creation; the full systemUiFlags set, including immersive
        // sticky, is applied once the window gains focus.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Navigates back to the Initial Activity
     */
    private fun returnToInitialActivity() {
        // A fresh InitialActivity is started rather than returning to an existing one, so its
        // onCreate launch chain runs again.
        startActivity(Intent(this, InitialActivity::class.java))
        finish()
    }

    /**
     * Hide the keyboard
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)

        window.decorView.systemUiVisibility = systemUiFlags
    }

    /**
     * Reapplies the system UI flags when the window regains focus
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = systemUiFlags
        }
    }

}
