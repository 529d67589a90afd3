/*
 * Callback for section and row changes, each with its own method.
 */
package unnamed

interface SectionCallback {
    /**
     * The empty default body means implementers only need to override onRowChanged.
     */
    fun onSectionChanged(section: Section) {}
    fun onRowChanged(row: MenuItem2)
}
