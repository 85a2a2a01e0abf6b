/*
 * Holds relative sizes, a base color and a corner radius for drawing, and picks a color for a
 * value from optional range overrides.
 */
package ai.belvitec.core

import android.graphics.Color

data class Style(
    val relativeFontSize: Float = 1.0f,
    val relativeArcSize: Float = 1.0f,
    val relativeLineWidth: Float = 1.0f,
    val color: Color = Color.valueOf(0xFFFFFFFF.toInt()),
    val cornerRadius: Float = 0f,
    val conditionalColors: List<ConditionalColor>? = null,
) {
    data class ConditionalColor(
        val min: Float?,
        val max: Float?,
        val color: Color
    )
    /**
     * Every entry is checked in order, so a later match replaces an earlier one. Bounds are
     * inclusive, and an entry with no bounds never matches. With [0,10] then min 5, m=7 takes the
     * second color and m=3 the first.
     */
    fun getColor(m: Float): Color {
        var color = this.color
        conditionalColors?.forEach {
            if (it.min != null && it.max != null) {
                if (it.min <= m && it.max >= m)
                    color = it.color
            } else if (it.min != null) {
                if (it.min <= m)
                    color = it.color
            } else if (it.max != null) {
                if (it.max >= m)
                    color = it.color
            }
        }
        return color
    }
}
