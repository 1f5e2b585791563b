/*
 * Gives today's date as text, formatted with a new formatter on each call in the device's default
 * time zone.
 */
package com.fenrivel.utils.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHelper {

    /** Today's date as `yyyy-MM-dd`. */
    @JvmStatic
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
