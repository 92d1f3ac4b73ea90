/*
 * Stand-in for androidx.core.telecom.CallControlResult (androidx.core:core-telecom, which no
 * registry serves): the outcome of a CallControlScope command.
 */
package androidx.core.telecom

/** Success, or an Error carrying the reason the command was refused. */
sealed class CallControlResult {
    object Success : CallControlResult() {
        override fun toString() = "Success"
    }

    class Error(val errorCode: Int) : CallControlResult() {
        override fun toString() = "Error(errorCode=$errorCode)"
    }
}
