package info.fenvefen.prov.device

/** A log entry; [unixTime] may be null. */
data class LogEntry(val num: Int, val text: String, val unixTime: Int?)
