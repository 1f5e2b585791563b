package com.fenrivel.utils.helpers

object VersionUtils {

    /**
     * The version code of a version name "major.minor.patch": major * 10000 + minor * 100 + patch
     * ("2.11.76" → 21176); 0 for a blank or malformed name.
     */
    @JvmStatic
    fun toVersionCode(versionName: String?): Int {
        val parts = versionName?.trim()?.split('.') ?: return 0
        // More than three parts is malformed. Fewer parts are padded with 0, so "2.11" gives
        // 21100. Any part that is not a number gives 0.
        if (parts.size > 3) return 0
        var code = 0
        for (i in 0 until 3) {
            val part = if (i < parts.size) parts[i].toIntOrNull() ?: return 0 else 0
            code = code * 100 + part
        }
        return code
    }
}
