/*
 * Joins a specific Wi-Fi access point through a network request, and suspends until the system
 * reports the network as available or unavailable. connect drops any earlier request, keeps its
 * single callback in the callback field and resumes the coroutine once. release unregisters that
 * callback. A loss after connecting reaches only onNetworkLost, so callers must call release when
 * done.
 */
package info.fenvefen.prov.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Подключается к Wi-Fi точке через [WifiNetworkSpecifier].
 * Сеть удерживается до [release].
 */
class ApConnector(
    context: Context,
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    /** Колбэк текущего запроса сети. */
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Вызывается, когда ОС сообщает о потере сети, запрошенной через [connect].
     * Следующий вызов [connect] или [release] снимает колбэк запроса.
     */
    var onNetworkLost: (() -> Unit)? = null

    sealed interface Result {
        data class Connected(
            val network: Network,
        ) : Result

        data class Failed(
            val reason: String,
        ) : Result
    }

    /**
     * Подключиться к точке [ssid] с паролем [password].
     * [bssid] — если задан, подключение только к этой точке.
     * [timeoutMs] — время ожидания подключения.
     */
    suspend fun connect(
        ssid: String,
        bssid: String?,
        password: String = DEFAULT_AP_PASSWORD,
        timeoutMs: Long = 30_000,
    ): Result {
        // WifiNetworkSpecifier exists only from Android 10, so older versions return Failed
        // without making a request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Result.Failed(
                "Android ${Build.VERSION.RELEASE}: automatic connection is not supported yet. " +
                    "Join the \"$ssid\" network manually in the WiFi settings and return to the app.",
            )
        }
        // Dropping the previous request first means a repeated connect never leaves an old
        // callback registered.
        release()

        // A null or blank bssid matches any access point with this SSID. Otherwise
        // MacAddress.fromString must parse it, and a malformed string throws before any request is
        // made.
        val specifier =
            WifiNetworkSpecifier
                .Builder()
                .setSsid(ssid)
                .apply { if (!bssid.isNullOrBlank()) setBssid(MacAddress.fromString(bssid)) }
                .setWpa2Passphrase(password)
                .build()

        // Removing the internet capability lets the request match an access point that offers no
        // internet connection.
        val request =
            NetworkRequest
                .Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()

        return suspendCancellableCoroutine { continuation ->
            val cb =
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.i(TAG, "подключились к $ssid")
                        // The isActive check makes resume run at most once, even if onAvailable
                        // fires again or the wait was already cancelled.
                        if (continuation.isActive) continuation.resume(Result.Connected(network))
                    }

                    override fun onUnavailable() {
                        if (continuation.isActive) {
                            continuation.resume(
                                Result.Failed("Could not connect to \"$ssid\": no response or wrong password"),
                            )
                        }
                    }

                    // onLost does not resume the coroutine, and the callback stays registered
                    // until release.
                    override fun onLost(network: Network) {
                        Log.w(TAG, "связь с $ssid потеряна")
                        onNetworkLost?.invoke()
                    }
                }
            callback = cb
            // If no matching network appears within timeoutMs, the system calls onUnavailable.
            // With the default of 30_000, the wait ends after about 30 seconds.
            connectivityManager.requestNetwork(request, cb, timeoutMs.toInt())
            continuation.invokeOnCancellation { release() }
        }
    }

    /** Разорвать подключение. */
    fun release() {
        // runCatching keeps a failing unregister from propagating, and the field is cleared either
        // way, so release can be called repeatedly.
        callback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        callback = null
    }

    companion object {
        private const val TAG = "ApConnector"

        /** Пароль точки по умолчанию. */
        const val DEFAULT_AP_PASSWORD = "12345678"
    }
}
