/*
 * Holds the registration fields as strings.
 */
package unnamed

class RegistrationInfo(val accountCode: String,
                       val phoneNumber: String,
                       val pin: String,
                       val imei: String)
