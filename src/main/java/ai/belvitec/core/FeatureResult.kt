package ai.belvitec.core

/**
 * The value of a feature together with its string form.
 */
data class FeatureResult (
    val value: Float,
    val stringValue: String,
)
