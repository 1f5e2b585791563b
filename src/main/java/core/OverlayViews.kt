/*
 * Builds the controls drawn over a fullscreen video ad and the web-backed views that show its icon
 * and end card. Small private helpers turn dp into pixels, make flat coloured backgrounds, and
 * give each label the same look and corner placement. The close/countdown pair and the mute button
 * are plain views whose state the caller drives through their show and set methods. ResourceView
 * loads a URL in a WebView, takes all touches for itself, and reports taps and main-page load
 * errors through two lambdas. CompanionView and IconView only adapt those lambdas to listener
 * interfaces and choose size and placement.
 */
package core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.eltetor.mobileadssdk.internal.CloseClickListener
import com.eltetor.mobileadssdk.internal.CompanionErrorListener
import com.eltetor.mobileadssdk.internal.IconClickCallback
import com.eltetor.mobileadssdk.internal.IconClickListener
import com.eltetor.mobileadssdk.internal.IconErrorCallback
import com.eltetor.mobileadssdk.internal.MuteButtonClickListener
import com.eltetor.mobileadssdk.internal.VastIcon
import resources.R

/**
 * Converts dp to whole pixels by truncation; at density 2.75, dp(16) is 44.0, giving 44, and dp(8)
 * is 22.
 */
private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

/** A placeholder shape: one solid colour, round or with rounded corners. */
private fun Context.solidShape(colorRes: Int, isRound: Boolean) = GradientDrawable().apply {
    shape = if (isRound) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
    // Only rectangles get the 8 dp corner radius, since an oval needs none.
    if (!isRound) cornerRadius = dp(8).toFloat()
    setColor(getColor(colorRes))
}

/** White centred text on a placeholder shape, at least 40 dp square. */
private fun TextView.overlayStyle() {
    setTextColor(context.getColor(R.color.ads_sdk_text))
    gravity = Gravity.CENTER
    minWidth = context.dp(40)
    minHeight = context.dp(40)
    setPadding(context.dp(12), context.dp(8), context.dp(12), context.dp(8))
}

private fun Context.overlayLabel() = TextView(this).apply { overlayStyle() }

/** Placement in a corner of the ad screen, 16 dp in. */
private fun Context.cornerParams(gravity: Int) =
    FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, gravity).apply { setMargins(dp(16), dp(16), dp(16), dp(16)) }

/** Top-end corner: the seconds left until the ad can be closed, then the close button. */
class CloseAndCountdownView(context: Context, closeClickListener: CloseClickListener) : FrameLayout(context) {
    /**
     * Both children start GONE, so the corner shows nothing until showCountdown or showCloseButton
     * is called.
     */
    private val countdown = context.overlayLabel().apply {
        background = context.solidShape(R.color.ads_sdk_countdown, isRound = true)
        visibility = GONE
    }
    private val closeButton = context.overlayLabel().apply {
        text = context.getString(R.string.ads_sdk_close)
        background = context.solidShape(R.color.ads_sdk_close, isRound = false)
        setOnClickListener(closeClickListener)
        visibility = GONE
    }

    init {
        layoutParams = context.cornerParams(Gravity.TOP or Gravity.END)
        addView(countdown)
        addView(closeButton)
    }

    /**
     * Each call replaces the number shown, so the caller drives the count. Showing the countdown
     * also hides the close button, which keeps at most one of the two visible.
     */
    fun showCountdown(seconds: Long) {
        countdown.text = seconds.toString()
        countdown.visibility = VISIBLE
        closeButton.visibility = GONE
    }

    fun showCloseButton() {
        countdown.visibility = GONE
        closeButton.visibility = VISIBLE
    }
}

/** Bottom-start corner: a button whose word and colour show whether the sound is on. */
@SuppressLint("ViewConstructor", "AppCompatCustomView")
class MuteButtonView(context: Context, id: Int, muteButtonClickListener: MuteButtonClickListener) : TextView(context) {
    init {
        this.id = id
        overlayStyle()
        layoutParams = context.cornerParams(Gravity.BOTTOM or Gravity.START)
        setOnClickListener(muteButtonClickListener)
        // Starts in the unmuted look, so the label first offers to mute.
        setMuted(false)
    }

    /**
     * The text names the action a tap would take: when muted it shows the unmute string on the
     * sound-off colour, and otherwise the mute string on the sound-on colour.
     */
    fun setMuted(isMuted: Boolean) {
        text = context.getString(if (isMuted) R.string.ads_sdk_unmute else R.string.ads_sdk_mute)
        background = context.solidShape(if (isMuted) R.color.ads_sdk_sound_off else R.color.ads_sdk_sound_on, isRound = false)
    }
}

/** Shows a creative resource (an image or page URL) on a solid backdrop; taps and load errors go out. */
@SuppressLint("ViewConstructor")
open class ResourceView(
    context: Context,
    resourceUrl: String,
    backgroundColorRes: Int,
    private val onTap: (Point) -> Unit,
    onError: (View, String?) -> Unit,
) : FrameLayout(context) {
    init {
        background = context.solidShape(backgroundColorRes, isRound = false)
        addView(WebView(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only a failure of the page itself is reported; errors on images or scripts
                    // the page pulls in are ignored. The description passed on may be null.
                    if (request.isForMainFrame) onError(this@ResourceView, error.description?.toString())
                }
            }
            loadUrl(resourceUrl)
        }, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Every touch is taken from the WebView, so the page never scrolls or follows its own links,
     * and all input goes to onTouchEvent below.
     */
    override fun onInterceptTouchEvent(event: MotionEvent) = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming here. Only the lift reports a tap, at its position in this view's pixels.
        if (event.action == MotionEvent.ACTION_UP) {
            onTap(Point(event.x.toInt(), event.y.toInt()))
        }
        return true
    }
}

/** The end card, over the whole screen once the video is closed. */
class CompanionView(
    context: Context,
    companionId: String,
    iconClickListener: IconClickListener,
    errorListener: CompanionErrorListener,
) : ResourceView(context, companionId, R.color.ads_sdk_companion, iconClickListener::onClick, { _, message -> errorListener.onCompanionError(message) }) {
    // Fills the parent. A tap goes to the icon click listener, and a load error reaches
    // onCompanionError with only its message, the view dropped.
    init {
        layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
    }
}

/** The industry icon, at its VAST size in the top-start corner. */
@SuppressLint("ViewConstructor")
class IconView(
    context: Context,
    id: Int,
    icon: VastIcon,
    iconClickCallback: IconClickCallback,
    iconErrorCallback: IconErrorCallback,
) : ResourceView(context, icon.resource, R.color.ads_sdk_icon, iconClickCallback::onClick, iconErrorCallback::onIconError) {
    init {
        this.id = id
        // The VAST width and height are taken as dp, so a 60×40 icon at density 2 is 120×80
        // pixels, still 16 dp in from the corner.
        layoutParams = context.cornerParams(Gravity.TOP or Gravity.START)
            .apply { width = context.dp(icon.width); height = context.dp(icon.height) }
    }
}
