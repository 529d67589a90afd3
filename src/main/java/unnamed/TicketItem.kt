/*
 * Immutable ticket order record holding order and confirm dates as Strings.
 */
package unnamed

/**
 * Data class copy() lets callers change status while keeping other fields.
 */
data class TicketItem(val orderNumber: String, val orderDate: String, val confirmDate: String, val phone: String, val ticket: String, val status: String)
