package info.fenvefen.prov.starter

/** Kind of glaze a board reports. */
enum class GlazeKind { NONE, ETHERNET, LTE, UNKNOWN }
