/*
 * Immutable record of one downline transaction, every field a String.
 */
package unnamed

/**
 * Data class equality compares all fields, including both balances.
 */
data class DownlineTransactionHistory(val orderNumber: String, val downline: String, val status: String, val date: String, val phone: String, val operator: String, val code: String, val targetPhone: String, val price: String, val openingBalance: String, val closingBalance: String, val serialNumber: String)
