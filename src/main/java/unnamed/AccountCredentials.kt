package unnamed

class AccountCredentials(val pwd: String,
                         val idj: String,
                         val pwdj: String,
                         val pwdisi: String,
                         private val jidcenter: String)
