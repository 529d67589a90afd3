/*
 * Immutable reseller summary row where deposit, debt and points stay Strings.
 */
package unnamed

/**
 * Amounts are not parsed here, so callers convert before doing arithmetic.
 */
data class ResellerDownloadList(val orderNumber: String, val resellerCode: String, val resellerName: String, val deposit: String,  val rebate: String, val debt: String, val points: String, val downlineCount: String)
