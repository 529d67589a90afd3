package unnamed

class RegistrationInfo(val koders: String,
                       val nohp: String,
                       val pin: String,
                       val ximei: String)
