/*
 * Maps three visibility states to integer codes; unknown codes fall back to Hidden, and both
 * visible states count as visible.
 */
package visibility

enum class Visibility(val value: Int) {
    Hidden(0), VisibleWithDelay(1), VisibleImmediately(2);

    val isVisible get() = this == VisibleWithDelay || this == VisibleImmediately

    companion object {
        fun fromValue(value: Int) = values().find { it.value == value } ?: Hidden
    }
}
