/*
 * Stand-in for androidx.core.telecom.CallException (androidx.core:core-telecom, which no registry
 * serves): a call that Telecom would not add or carry on, with a numeric code.
 */
package androidx.core.telecom

/** Thrown with the code of the reason the call failed. */
class CallException(val code: Int) : RuntimeException("Telecom call error $code") {
    companion object {
        /** No phone account is registered for the call, or Telecom's call limit is reached. */
        const val ERROR_CALL_NOT_PERMITTED_AT_PRESENT_TIME = 5
    }
}
