/*
 * Holds four float insets, one per edge; the data class supplies equality and copy.
 */
package ai.belvitec.core

data class RelativeEdgeInsets(
        val top: Float,
        val left: Float,
        val bottom: Float,
        val right: Float) {}
