package session

/**
 * The signed-in session the page hands over: the profile name that voice chat uses as its
 * identity, and the access token sent to the game server.
 */
object UserSessionHolder {

    class Profile(private val name: String?) {
        fun name(): String? = name
    }

    class Session(private val profile: Profile?, private val accessToken: String?) {
        fun profile(): Profile? = profile
        fun accessToken(): String? = accessToken
    }

    /**
     * Volatile, so a session set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var session: Session? = null

    @JvmStatic
    fun session(): Session? = session

    @JvmStatic
    fun accessToken(): String? = session?.accessToken()

    /** Sets the signed-in session; a null name and token sign out. */
    @JvmStatic
    fun set(profileName: String?, accessToken: String?) {
        // Only both values null signs out. A name without a token, or a token without a name,
        // still makes a session.
        session = if (profileName == null && accessToken == null) null else Session(Profile(profileName), accessToken)
    }
}
