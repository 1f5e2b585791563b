package handlers

/** A login redirect's error, sent to the page as `{"error": ...}`. */
data class AuthError(val error: String)
