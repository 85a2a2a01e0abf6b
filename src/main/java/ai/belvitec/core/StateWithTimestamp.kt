/*
 * Attaches a java.util.Date timestamp to a ResultValue; equality covers both fields.
 */
package ai.belvitec.core

import java.util.Date

data class StateWithTimestamp (
        val resultValue: ResultValue,
        val timestamp: Date)
