package info.fenvefen.prov.provisioning

import info.fenvefen.prov.starter.BoardInfo
import info.fenvefen.prov.starter.StarterPrefs

/** The whole starter-wizard UI frame. */
data class StarterUi(
    val board: BoardInfo? = null,
    val view: StarterView = StarterView.CARD,
    val step: StarterStep = StarterStep.NETWORK,
    val form: StarterForm = StarterForm(),
    /** Progress text while a call is running. Null = idle. */
    val progress: String? = null,
    val done: StarterDone? = null,
    /** The board's firmware update state. */
    val ota: OtaState? = null,
    /** The website base address. */
    val site: String = StarterPrefs.DEFAULT_SITE,
)
