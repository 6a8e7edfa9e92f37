package info.fenvefen.prov.device

import android.net.Network
import info.fenvefen.prov.starter.BoardInfo
import info.fenvefen.prov.starter.BoardParser
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.Dns
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * HTTP API of the module: `GET /all`, `GET /Rnetwork`, `GET /Rlog`,
 * `GET /Rlogsys`, `GET /reboot[?hard=1]`, `GET /api/board`,
 * `POST /update?md5=` (firmware image upload).
 *
 * [network] — if given, all traffic is forced through this Android network.
 * Otherwise the default network is used.
 */
class DeviceApi(
    private val baseUrl: String,
    private val credentials: DeviceCredentials,
    network: Network? = null,
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .apply {
            if (network != null) {
                // Bind the socket to that network and resolve DNS on it — so
                // the request does not go out over the default network.
                socketFactory(network.socketFactory)
                dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        network.getAllByName(hostname).toList()
                })
            }
        }
        .build()

    private val authHeader = Credentials.basic(credentials.user, credentials.password)

    /** Client for firmware uploads, with longer write and read timeouts. */
    private val uploadClient: OkHttpClient by lazy {
        client.newBuilder()
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
    }

    /** The device's base URL; request paths are appended to it. */
    val address: String get() = baseUrl

    /** Full device state from /all. */
    suspend fun getAll(): Result<ModuleState> =
        request("/all").mapCatching { AllParser.parse(it) }

    /** Raw /Rnetwork response. */
    suspend fun getNetworkRaw(): Result<String> = request("/Rnetwork")

    /** System log from /Rlogsys. */
    suspend fun getSystemLog(): Result<List<LogEntry>> =
        request("/Rlogsys").mapCatching { AllParser.parseLog(it) }

    /** Event log from /Rlog. */
    suspend fun getEventLog(): Result<List<LogEntry>> =
        request("/Rlog").mapCatching { AllParser.parseLog(it) }

    /** Reboots the module; [hard] requests a hard reboot. */
    suspend fun reboot(hard: Boolean): Result<String> =
        request(if (hard) "/reboot?hard=1" else "/reboot")

    /** Module identity from /api/board. */
    suspend fun getBoard(): Result<BoardInfo> = request("/api/board").mapCatching {
        BoardParser.parse(it)
    }

    /**
     * OTA: upload a firmware image as multipart POST /update?md5=, reporting
     * progress after each written chunk. Uses the upload client with longer
     * timeouts.
     */
    suspend fun uploadFirmware(
        fileName: String,
        bytes: ByteArray,
        md5: String,
        onProgress: (sent: Long, total: Long) -> Unit,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val fileBody = ProgressBody(bytes, "application/octet-stream".toMediaType(), onProgress)
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("", fileName, fileBody)
                .build()
            val req = Request.Builder()
                .url("$address/update?md5=$md5")
                .header("Authorization", authHeader)
                .post(body)
                .build()
            uploadClient.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty().trim()
                when {
                    resp.code == 401 -> error("Wrong login or password (401)")
                    resp.code == 403 && text.contains("change_password") ->
                        error("The module still has its factory password — firmware update is locked until the password is changed (run Setup).")
                    !resp.isSuccessful ->
                        error("The module refused the image: ${text.ifEmpty { "HTTP ${resp.code}" }}")
                }
                text
            }
        }
    }

    private suspend fun request(path: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .header("Authorization", authHeader)
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                when {
                    resp.code == 401 -> error("Wrong login or password (401)")
                    !resp.isSuccessful -> error("HTTP ${resp.code}")
                    text.isBlank() -> error("Empty response from the module")
                    else -> text
                }
            }
        }.recoverCatching { e ->
            if (e.message?.contains("EPERM") == true) {
                error("The phone is no longer connected to the module's access point — reconnect")
            } else {
                throw e
            }
        }
    }

    /** Request body that writes [bytes] in chunks and reports progress. */
    private class ProgressBody(
        private val bytes: ByteArray,
        private val type: MediaType,
        private val onProgress: (Long, Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = bytes.size.toLong()
        override fun writeTo(sink: BufferedSink) {
            var done = 0L
            val total = bytes.size.toLong()
            var off = 0
            while (off < bytes.size) {
                val n = minOf(CHUNK, bytes.size - off)
                sink.write(bytes, off, n)
                off += n
                done += n
                onProgress(done, total)
            }
        }

        private companion object {
            /** Upload chunk size; progress is reported after each chunk. */
            const val CHUNK = 8 * 1024
        }
    }

    companion object {
        const val AP_HOST = ""
        /**
         * The access point's `host:port`: 192.168.0.1 on a phone; the system property `fenvefen.ap`
         * points it elsewhere (runs here point it at a stand-in on 127.0.0.1).
         */
        fun apAddress(port: Int = 80): String = System.getProperty("fenvefen.ap") ?: "192.168.0.1:$port"
        fun apUrl(port: Int = 80) = "http://${apAddress(port)}"
    }
}
