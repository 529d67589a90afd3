/*
 * Notification record whose type is an Int while other fields are Strings.
 */
package unnamed

/**
 * Equality covers id plus every other field, not id alone.
 */
data class Notification(val id: String, val message: String, val date: String, val status: String, val type: Int)
