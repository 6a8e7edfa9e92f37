package info.fenvefen.prov.provisioning

/** Which page of the setup form is visible. */
enum class StarterStep { NETWORK, ACCOUNT, REVIEW }
