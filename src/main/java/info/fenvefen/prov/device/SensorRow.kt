package info.fenvefen.prov.device

/** One sensor row in display-ready form. */
data class SensorRow(
    val index: Int,
    val id: String,
    val title: String,
    val place: String,
    val temperature: String,
    val min: String,
    val max: String,
    val alarm: Boolean,
    val lost: Boolean,
    val foreign: Boolean,
)
