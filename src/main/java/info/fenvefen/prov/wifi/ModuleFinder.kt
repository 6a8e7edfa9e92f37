/*
 * Looks up a named HTTP service on the local network by DNS-SD discovery and returns its address
 * and port. find starts discovery, keeps only services whose name matches, resolves the match and
 * resumes the waiting coroutine with the result. A failed discovery start or an expired timeout
 * yields null. A resolved match, and cancellation, including by the timeout, stop discovery.
 */
package info.fenvefen.prov.wifi

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ищет в локальной сети через NSD службу _http._tcp с именем hostName
 * и возвращает её адрес и порт.
 */
class ModuleFinder(context: Context) {

    /**
     * Fetched once and used for discovering, resolving and stopping.
     */
    private val nsd = context.applicationContext
        .getSystemService(Context.NSD_SERVICE) as NsdManager

    data class Resolved(val ip: String, val port: Int)

    /**
     * Returns null when timeoutMs passes without a result, because withTimeoutOrNull cancels the
     * inner wait.
     */
    suspend fun find(hostName: String, timeoutMs: Long = 5000): Resolved? =
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Resolved?> { cont ->
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onStartDiscoveryFailed(type: String, code: Int) {
                        Log.w(TAG, "поиск не запустился, код $code")
                        if (cont.isActive) cont.resume(null)
                    }

                    override fun onServiceFound(info: NsdServiceInfo) {
                        // Names differing only in letter case still match.
                        if (!info.serviceName.equals(hostName, ignoreCase = true)) return
                        val discovery = this
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(si: NsdServiceInfo, code: Int) {
                                Log.w(TAG, "имя нашлось, адрес не разрешился: код $code")
                            }

                            override fun onServiceResolved(si: NsdServiceInfo) {
                                // A resolved service without a host is skipped, and the wait goes
                                // on.
                                val ip = si.host?.hostAddress ?: return
                                // The isActive check keeps a later callback from resuming the
                                // continuation a second time.
                                if (cont.isActive) {
                                    cont.resume(Resolved(ip, si.port))
                                    runCatching { nsd.stopServiceDiscovery(discovery) }
                                }
                            }
                        })
                    }

                    override fun onServiceLost(info: NsdServiceInfo) {
                    }

                    override fun onDiscoveryStarted(type: String) {
                    }

                    override fun onDiscoveryStopped(type: String) {
                    }

                    override fun onStopDiscoveryFailed(type: String, code: Int) {
                    }
                }
                nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener)
                cont.invokeOnCancellation {
                    // runCatching keeps any exception from stopServiceDiscovery out of the
                    // cancellation handler.
                    runCatching { nsd.stopServiceDiscovery(listener) }
                }
            }
        }

    private companion object {

        const val TAG = "ModuleFinder"

        /**
         * Only services of this DNS-SD type reach onServiceFound.
         */
        const val SERVICE = "_http._tcp."
    }
}
