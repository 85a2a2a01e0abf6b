/*
 * Pairs a float value with a state string; equality compares both fields.
 */
package ai.belvitec.core

data class ResultValue (
        val value: Float,
        val state: String
        )
