/*
 * Plain holder for account passwords, a member id and one private field.
 */
package unnamed

class AccountCredentials(val password: String,
                         val memberId: String,
                         val secondaryPassword: String,
                         val transactionPassword: String,
                         private val noSmsCenter: String)
