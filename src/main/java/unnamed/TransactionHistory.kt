/*
 * Immutable transaction record holding order, balance, serial, tag, title, footer and reference
 * fields as Strings. Prices and balances are not parsed here, so callers convert them before doing
 * arithmetic.
 */
package unnamed

/**
 * All fields are constructor parameters with no defaults, so every one, value1 through value10
 * included, must be supplied in this order.
 */
data class TransactionHistory(val orderNumber: String, val status: String, val date: String, val phone: String, val operator: String, val code: String, val targetPhone: String, val price: String, val openingBalance: String, val closingBalance: String, val serialNumber: String,val id:String,val value1:String,val value2:String,val value3:String,val value4:String,val value5:String,val value6:String,val value7:String,val value8:String,val value9:String,val value10:String,
                               val tag:String, val admin:String,val secondTag:String,val title:String,val footer:String, val reference: String)
