/*
 * Lists nearby Wi-Fi access points whose SSID starts with a known module prefix and turns each one
 * into a FoundModule with its signal level, age and a factory-default flag. observe wraps this in
 * a flow fed by two paths: a poll loop that requests a scan and reads the cache every interval,
 * and a broadcast receiver that reads again whenever the system reports fresh results. Both paths
 * go through currentResults, which returns an empty list until every permission from
 * requiredPermissions is granted. The receiver and the loop exist only while the flow is being
 * collected.
 */
package info.fenvefen.prov.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import info.fenvefen.prov.starter.looksStarterAp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose

/**
 * Poll-based Wi-Fi scanner.
 *
 * Reads currently visible Wi-Fi APs, keeps the ones whose SSID prefix we
 * recognise, and marks each result with whether its SSID is a factory-default one.
 */
class ModuleScanner(private val context: Context) {

    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Runtime-permission list required for the current API level. */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            )
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only when every permission in the list is granted; one missing permission makes
     * currentResults return an empty list.
     */
    fun hasScanPermission(): Boolean = requiredPermissions().all { p ->
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
    }

    fun isWifiEnabled(): Boolean = wifiManager.isWifiEnabled

    /**
     * Continuously re-scan and emit the filtered list. Cancel the collector to
     * stop. Scans are requested every [pollMs]; cached results are emitted when
     * a scan request is rejected.
     */
    fun observe(pollMs: Long = 4_000L): Flow<List<FoundModule>> = callbackFlow {
        // Emits as soon as the system finishes a scan, so results can arrive between polls.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                trySend(currentResults())
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Runs in the flow's producer scope; awaitClose cancels it when the collector stops.
        val job = launch {
            while (isActive) {
                @Suppress("DEPRECATION")
                val ok = wifiManager.startScan()
                // A rejected request still falls through to the send below, so collectors keep
                // getting cached results at the poll rate.
                if (!ok) Log.d(TAG, "startScan() отклонён троттлингом, читаем кэш")
                // trySend never suspends, so a full buffer drops this list instead of stalling the
                // loop.
                trySend(currentResults())
                delay(pollMs)
            }
        }
        awaitClose {
            job.cancel()
            // runCatching swallows any exception from unregistering, so closing the flow does not
            // throw.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    @Suppress("DEPRECATION")
    fun currentResults(): List<FoundModule> {
        if (!hasScanPermission()) return emptyList()
        // elapsedRealtime is in milliseconds since boot; multiplying by 1000 puts it in
        // microseconds, the unit the comment below gives for ScanResult.timestamp.
        val nowMicros = SystemClock.elapsedRealtime() * 1000
        // After filtering, distinctBy keeps the first entry for each BSSID, and the list is then
        // ordered strongest signal first, e.g. -40 before -70.
        return wifiManager.scanResults
            .mapNotNull { r ->
                val ssid = r.SSID ?: ""
                if (!matches(ssid)) return@mapNotNull null
                // FENVEFEN-* SSIDs are kept only when they look like a starter AP.
                if (ssid.startsWith("FENVEFEN-") && !looksStarterAp(ssid)) {
                    return@mapNotNull null
                }
                // ScanResult.timestamp is in microseconds since boot.
                val age = ((nowMicros - r.timestamp) / 1_000_000).coerceAtLeast(0)
                // The age is whole seconds: now 10,000,000 µs and timestamp 7,500,000 µs give
                // 2,500,000 / 1,000,000 = 2. A timestamp later than now gives 0.
                FoundModule(
                    ssid = ssid,
                    bssid = r.BSSID ?: "",
                    rssi = r.level,
                    looksFactory = FACTORY_PATTERNS.any { it.matches(ssid) },
                    ageSec = age,
                )
            }
            .distinctBy { it.bssid }
            .sortedByDescending { it.rssi }
    }

    /**
     * A case-sensitive prefix test, so "Sm" admits any SSID that begins with those two letters.
     */
    private fun matches(ssid: String) = prefixes.any { ssid.startsWith(it) }

    /**
     * prefixes is a single list shared by every scanner, so replacing it changes what all
     * instances report on their next read. The factory patterns are anchored: SORANGE123 matches,
     * but SORANGE1234 and SORANGE123x do not.
     */
    companion object {
        private const val TAG = "ModuleScanner"

        // SSID prefixes of the modules this scanner reports.
        var prefixes: List<String> = listOf(
            "SORANGE",
            "SGRAY",
            "STELLA",
            "Sm",
            "FENVEFEN-",
        )

        // SSIDs a module carries in its factory-default state.
        private val FACTORY_PATTERNS = listOf(
            Regex("^SORANGE\\d{3}\$"),
            Regex("^SORANGE_\\d{1,4}\$"),
            Regex("^SGRAY\\d{3}\$"),
            Regex("^STELLA\$"),
            Regex("^Sm\\d{3}\$"),
        )
    }
}
