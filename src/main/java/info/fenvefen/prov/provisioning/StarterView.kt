package info.fenvefen.prov.provisioning

/** Which starter screen the wizard shows. */
enum class StarterView { CARD, SETUP, DONE }
