/*
 * Named section with a mutable enabled flag starting true.
 */
package unnamed

/**
 * Not a data class, so equal names still compare unequal.
 */
class Section(val name: String) {
    var enabled: Boolean = true
}
