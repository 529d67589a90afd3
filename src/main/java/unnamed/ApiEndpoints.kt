package unnamed

/**
 * Holds, in a companion object, the server base address, request path names and XMPP preference
 * keys.
 */
interface ApiEndpoints {
  companion object Endpoints {
    private var baseUrl = "http://203.0.113.10:3000/2131624044"

    /**
     * Every path below is built by joining this prefix to a suffix. For example, the login path is
     * the prefix followed by "login".
     */
    var pathPrefix = "BISMILLAHKEYON"
    /**
     * The joined strings are computed once, when the companion object is first initialized.
     * Assigning a new pathPrefix later does not change any path already built.
     */
    var loginPath = "${pathPrefix}login"
    var verifyPath = "${pathPrefix}verifikasi"
    var resendPath = "${pathPrefix}kirimlagi"
    var registerPath = "${pathPrefix}daftar"

    var configPath = "${pathPrefix}config"
    var centerPath = "${pathPrefix}center"
    var menuPath = "${pathPrefix}menu"
    var operatorPath = "${pathPrefix}operator"
    var resetAllPath = "${pathPrefix}resetall"
    var resetHardPath = "${pathPrefix}resethard"
    var latestInfoPath = "${pathPrefix}infoterkini"

    /* akun */
    var accountInfoPath = "${pathPrefix}infoakun"
    var unregisteredPath = "${pathPrefix}noterdaftar"
    var unregistered2Path = "${pathPrefix}noterdaftar2"
    var setPasswordPath = "${pathPrefix}setpwd"
    var downlinePath = "${pathPrefix}listdownline"

    /* mutasi */
    var myMutationPath = "${pathPrefix}mutasiku"
    var downlineMutationPath = "${pathPrefix}mutasidl"

    /* deposit */
    var depositTicketPath = "${pathPrefix}tiketdeposit"
    var myDepositPath = "${pathPrefix}depku"
    var downlineDepositPath = "${pathPrefix}depdl"

    /* transaction */
    var myTrxPath = "${pathPrefix}trxku"
    var downlineTrxPath = "${pathPrefix}trxdownline"
    var myNotificationPath = "${pathPrefix}mynotifikasi"

    /* product price */
    var pertamaxPath = "${pathPrefix}pertamax"
    var maxTurboPath = "${pathPrefix}maxturbo"
    var productPricePath = "${pathPrefix}hargaproduk"
    var checkAllPath = "${pathPrefix}cekall"
    var printAllPath = "${pathPrefix}cetakall"

    /**
     * These three keys have no prefix.
     */
    var xmppJidKey = "xmpp_jid"
    var xmppPasswordKey = "xmpp_password"
    var xmppLoggedInKey = "xmpp_logged_in"

  }
}
