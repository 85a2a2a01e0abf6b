/*
 * Body side for paired joints; toString gives the capitalized words used in RangeOfMotion titles.
 */
package ai.belvitec.core

enum class Side() {
    LEFT,
    RIGHT;

    override fun toString(): String {
        return when (this) {
            LEFT -> {
                "Left"
            }
            RIGHT -> {
                "Right"
            }
        }
    }
}
