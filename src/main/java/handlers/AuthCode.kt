package handlers

/** A login redirect's authorisation code, sent to the page as `{"code": ...}`. */
data class AuthCode(val code: String)
