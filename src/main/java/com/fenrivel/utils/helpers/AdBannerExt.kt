package com.fenrivel.utils.helpers

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.AdProvider
import com.fenrivel.external.ads.core.AdsErrorStatus

/**
 * Places the provider's banner (created on first use from its bannerAdUnitId and bannerSize) in the
 * web view's parent at the given vertical gravity, and moves the web view's edge there clear of it.
 * The callback gets null once the banner is loaded (at once when it was loaded before), or the
 * failure.
 */
fun Activity.showAdBanner(webView: View, adProvider: AdProvider, position: Int, callback: ((AdsErrorStatus?) -> Unit)?) {
    // There is one banner per provider. It is created and loaded once, then reused across shows
    // until hideAdBanner destroys it.
    var banner = adProvider.bannerView
    if (banner == null) {
        // Only a new banner reports its load. The adapters turn the callback into the success and
        // failure listeners, and a null callback passes null for both.
        banner = adProvider.bannerAds.createBannerView(adProvider.bannerAdUnitId, this, adProvider.bannerSize,
            callback?.let { { _: String -> it(null) } }, callback?.let { { status: AdsErrorStatus -> it(status) } }, adProvider)
        adProvider.bannerView = banner
    } else {
        callback?.invoke(null)
    }
    (banner.parent as? ViewGroup)?.removeView(banner)

    // The banner was detached just above, because addView throws for a view that already has a
    // parent. Its earlier FrameLayout params are reused.
    val params = banner.layoutParams as? FrameLayout.LayoutParams
        ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // Only the vertical part of position is used, and the banner is always centred across. For
    // example, BOTTOM | START gives BOTTOM | CENTER_HORIZONTAL.
    params.gravity = (position and Gravity.VERTICAL_GRAVITY_MASK) or Gravity.CENTER_HORIZONTAL
    (webView.parent as ViewGroup).addView(banner, params)

    // The banner is measured now, with no size limit, so the margin is known before the first
    // layout pass.
    val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    banner.measure(ViewGroup.getChildMeasureSpec(unspecified, 0, params.width), ViewGroup.getChildMeasureSpec(unspecified, 0, params.height))
    // Infix "and" binds tighter than ==, so this compares the masked bits. Any vertical gravity
    // but TOP, CENTER_VERTICAL included, clears the bottom edge.
    val top = position and Gravity.VERTICAL_GRAVITY_MASK == Gravity.TOP
    setWebViewMargins(webView, if (top) banner.measuredHeight else 0, if (top) 0 else banner.measuredHeight)
}

/**
 * Takes the banner away and gives the web view its full height back. With destroy false the banner is
 * kept for the next showAdBanner; with true the next one creates and loads a new banner.
 */
fun Activity.hideAdBanner(webView: View, adProvider: AdProvider, destroy: Boolean, callback: (() -> Unit)?) {
    adProvider.bannerView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    if (destroy) {
        adProvider.bannerView = null
    }
    setWebViewMargins(webView, 0, 0)
    callback?.invoke()
}

private fun setWebViewMargins(webView: View, top: Int, bottom: Int) {
    // The web view's params must be MarginLayoutParams, or the cast throws. Setting them back
    // requests a new layout.
    val margins = webView.layoutParams as ViewGroup.MarginLayoutParams
    margins.topMargin = top
    margins.bottomMargin = bottom
    webView.layoutParams = margins
}
