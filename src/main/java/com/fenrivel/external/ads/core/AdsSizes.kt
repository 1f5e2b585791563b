package com.fenrivel.external.ads.core

/**
 * Banner sizes: SMART is the adaptive full-width banner, MREC the 300x250 dp rectangle.
 */
enum class AdsSizes {
    /**
     * SMART's height follows the screen width, while MREC stays at 300x250 dp.
     */
    SMART,
    MREC,
}
