package com.fenrivel.external.ads.core

/**
 * Why an ad failed to load or show, as app.ads reports it.
 */
enum class AdsErrorStatus {
    /**
     * GenericError covers any failure that is neither a missing ad nor a lost connection.
     */
    GenericError,
    NoAdsToShow,
    NoConnection,
}
