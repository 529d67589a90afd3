/*
 * Immutable title-and-content pair compared by value as a data class.
 */
package unnamed

data class LatestInfo(val title:String, val content:String)
