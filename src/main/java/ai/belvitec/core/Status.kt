/*
 * Sealed status: Success carries an fps Int, and the other two cases are singleton objects.
 */
package ai.belvitec.core

sealed class Status() {
    data class Success(val fps: Int) : Status()
    object NoPersonFound : Status()
    object SdkValidationError : Status()
}
