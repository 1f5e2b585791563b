package com.eltetor.mobileadssdk.internal

/** What the full-screen ad reports through AdEventTracker. */
enum class AdEventType {
    AD_OPENED,
    AD_IMPRESSION,
    AD_VIDEO_STARTED,
    AD_VIDEO_COMPLETED,
    AD_CLICKED,
    AD_USER_REWARDED,
    AD_CLOSED,
    AD_SHOW_FAILED,
}

/** Saved with toString() and read back with valueOf(), so toString() is not overridden. */
enum class AdPresentationType { VIDEO, VPAID, SIMID }

enum class AdState { LOADING, LOADED, SHOWING }

/**
 * Decides the close timing and whether a completed video earns the reward.
 */
enum class AdType { INTERSTITIAL, REWARDED }

/** VAST error codes, filled into the [ERRORCODE] macro. */
enum class ErrorType(val code: Int) {
    /**
     * Each code is sent as the VAST error number in the macro.
     */
    MEDIA_FILE_DISPLAY_ERROR(405),
    VPAID_ERROR(901),
}
