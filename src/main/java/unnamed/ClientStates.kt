package unnamed

/** The states of the chat connection kept by RoosterConnectionService. */
object ClientStates {
    enum class ConnectionStatus { CONNECTING, CONNECTED, DISCONNECTED }
    enum class LoginState { LOGGED_IN }
}
