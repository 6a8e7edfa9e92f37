package info.fenvefen.prov.device

/** The module did not acknowledge a command. */
class NoAckException(val action: String) :
    Exception("The module did not acknowledge \"$action\" — check its state via /all")
