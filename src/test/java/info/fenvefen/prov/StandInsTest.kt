/*
 * The start's pieces meet: the host joins the door stand-in's access point for ApConnector, and
 * the app's own DeviceApi and CommandSocket reach the module through the access-point setting.
 */
package info.fenvefen.prov

import org.robolectric.RuntimeEnvironment
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.stubs.HostStandIn
import info.fenvefen.prov.stubs.ModuleStandIn
import info.fenvefen.prov.wifi.ApConnector
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    private val door = ModuleStandIn("door", "door-1").start()

    @After
    fun stop() = door.stop()

    @Test
    fun accessPointReachesTheModule() = runBlocking {
        HostStandIn.install()
        HostStandIn.show(HostStandIn.AccessPoint("SORANGE123", "aa:bb:cc:00:00:01", door))
        val connector = ApConnector(RuntimeEnvironment.getApplication())
        val joined = async { connector.connect("SORANGE123", "aa:bb:cc:00:00:01") }
        while (!joined.isCompleted) { ShadowLooper.idleMainLooper(); delay(10) }
        val network = (joined.await() as ApConnector.Result.Connected).network
        val state = DeviceApi(DeviceApi.apUrl(), DeviceCredentials(), network).getAll().getOrThrow()
        assertEquals(door.state.id, state.id)
        val socket = CommandSocket(CommandSocket.apUrl(), DeviceCredentials(), network)
        assertTrue(socket.send("opdoor").isSuccess)
        socket.close()
    }
}
