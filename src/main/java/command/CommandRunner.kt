package command

/** Starts each command of the list in order, without waiting for one to finish before the next. */
class CommandRunner(private val commands: ArrayList<Command>) {

    fun execute() {
        // An exception from one command stops the rest of the list.
        for (command in commands) {
            command.execute()
        }
    }
}
