/*
 * Host stand-in: the parts of the Android host that Robolectric does not act out by itself, in
 * Robolectric's own terms. Wi-Fi scan results that show the stand-in modules' access points, the
 * answer to ApConnector's network request (onAvailable with a network whose sockets and name
 * lookups work here, after pointing the access-point setting `fenvefen.ap` at the joined module on
 * 127.0.0.1; onUnavailable for an unknown SSID or a wrong AP password), NSD discovery that resolves
 * a module's host name to its stand-in and keeps a list of the discoveries still running, the
 * keystore provider that Vault needs and granted scan permissions. Installed only by the start
 * command and the tests; src/test/resources/robolectric.properties names the shadows below.
 */
package info.fenvefen.prov.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.SocketFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNsdManager

/** What the host shows the app: access points in range and modules on the LAN. */
object HostStandIn {

    /** An access point in range, served by [module]. */
    class AccessPoint(val ssid: String, val bssid: String, val module: ModuleStandIn, val rssi: Int = -50)

    /** Access points in range. */
    val accessPoints = CopyOnWriteArrayList<AccessPoint>()

    /** Modules on the LAN, found by NSD under their current host name. */
    val lan = CopyOnWriteArrayList<ModuleStandIn>()

    /** Network requests that were answered with a joined access point. */
    internal val joined = CopyOnWriteArrayList<ConnectivityManager.NetworkCallback>()

    /** NSD discoveries that were started and not yet stopped. */
    val discovering = CopyOnWriteArrayList<NsdManager.DiscoveryListener>()

    /** The network handed to a joined request. */
    val network: Network = ShadowNetwork.newInstance(7)

    private val main get() = Handler(Looper.getMainLooper())

    /**
     * Starts from a clean host: the keystore provider, scan permissions granted unless
     * [grantScan] is false, nothing in range, nothing on the LAN.
     */
    fun install(grantScan: Boolean = true) {
        AndroidKeyStoreStandIn.install()
        accessPoints.clear()
        lan.clear()
        joined.clear()
        discovering.clear()
        System.clearProperty("fenvefen.ap")
        if (grantScan) grantScan()
        publish()
    }

    /** Grants the permissions ModuleScanner asks for. */
    fun grantScan() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    }

    /** Puts [ap] in range. */
    fun show(vararg ap: AccessPoint) {
        accessPoints += ap
        publish()
    }

    /** Takes every access point of [module] out of range and drops the joined network. */
    fun hide(module: ModuleStandIn) {
        accessPoints.removeAll { it.module === module }
        publish()
        joined.forEach { cb -> main.post { cb.onLost(network) } }
    }

    private fun app(): Application = RuntimeEnvironment.getApplication()

    private fun publish() {
        val wifi = app().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(
            accessPoints.map { ap ->
                ScanResult().apply {
                    @Suppress("DEPRECATION")
                    SSID = ap.ssid
                    BSSID = ap.bssid
                    level = ap.rssi
                    frequency = 2412
                    timestamp = SystemClock.elapsedRealtime() * 1000
                }
            },
        )
    }

    /** Answers a network request for an access point, as the system would after trying it. */
    internal fun answer(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback) {
        val spec = request.networkSpecifier as? WifiNetworkSpecifier
        val ssid = spec?.ssidPatternMatcher?.path
        val psk = spec?.wifiConfiguration?.preSharedKey?.removeSurrounding("\"")
        val ap = accessPoints.firstOrNull { it.ssid == ssid }
        if (ap != null && ap.module.state.apPass == psk) {
            System.setProperty("fenvefen.ap", "127.0.0.1:${ap.module.port}")
            joined += cb
            main.post { cb.onAvailable(network) }
        } else {
            main.post { cb.onUnavailable() }
        }
    }

    /** Resolves a LAN module by its host name, or null. */
    internal fun resolve(name: String): ModuleStandIn? = lan.firstOrNull { it.state.host.equals(name, ignoreCase = true) }
}

/** ConnectivityManager whose network requests are answered by [HostStandIn]. */
@Implements(ConnectivityManager::class)
class ShadowHostConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        HostStandIn.answer(request, cb)
    }

    @Implementation
    override fun unregisterNetworkCallback(cb: ConnectivityManager.NetworkCallback) {
        HostStandIn.joined.remove(cb)
        super.unregisterNetworkCallback(cb)
    }
}

/** A network whose sockets and name lookups are the host's own. */
@Implements(Network::class)
class ShadowHostNetwork : ShadowNetwork() {
    @Implementation
    override fun getSocketFactory(): SocketFactory = SocketFactory.getDefault()

    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

/** NSD that finds the LAN modules of [HostStandIn] by host name and resolves them to 127.0.0.1. */
@Implements(NsdManager::class)
class ShadowHostNsdManager : ShadowNsdManager() {
    private val main get() = Handler(Looper.getMainLooper())

    @Implementation
    override fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
        HostStandIn.discovering += listener
        main.post {
            listener.onDiscoveryStarted(type)
            HostStandIn.lan.forEach { m ->
                listener.onServiceFound(NsdServiceInfo().apply { serviceName = m.state.host; serviceType = type })
            }
        }
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val module = HostStandIn.resolve(info.serviceName)
        main.post {
            if (module == null) {
                listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
            } else {
                @Suppress("DEPRECATION")
                listener.onServiceResolved(NsdServiceInfo().apply {
                    serviceName = info.serviceName
                    host = InetAddress.getByName("127.0.0.1")
                    port = module.port
                })
            }
        }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        require(HostStandIn.discovering.remove(listener)) { "listener not registered" }
        main.post { listener.onDiscoveryStopped("") }
    }
}
