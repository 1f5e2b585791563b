package command

/** One step of a screen's start-up or splash work, run by [CommandRunner]. */
interface Command {
    /**
     * Called on the runner's thread. Any asynchronous work it starts is not awaited.
     */
    fun execute()
}
