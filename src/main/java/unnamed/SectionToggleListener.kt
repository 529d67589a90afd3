/*
 * Listener that is told which section was toggled and its new state.
 */
package unnamed

interface SectionToggleListener {
    /**
     * The enabled flag is passed in separately from the section's own field.
     */
    fun onSectionToggled(section: Section, enabled: Boolean)
}
