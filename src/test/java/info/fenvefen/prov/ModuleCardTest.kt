/*
 * The door and thermo cards and the module settings they open, driven through the view
 * model as the app joins a module over its access point, against the module stand-ins; then the
 * rules they rest on: refusals by the module, no acknowledgement, form validation.
 */
package info.fenvefen.prov

import android.os.Looper
import android.os.VibratorManager
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.device.ModuleKind
import info.fenvefen.prov.provisioning.CredentialsForm
import info.fenvefen.prov.provisioning.DelaysForm
import info.fenvefen.prov.provisioning.InputRow
import info.fenvefen.prov.provisioning.NetworkForm
import info.fenvefen.prov.provisioning.OutputRow
import info.fenvefen.prov.provisioning.PinForm
import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.provisioning.Stage
import info.fenvefen.prov.stubs.HostStandIn
import info.fenvefen.prov.stubs.HostStandIn.AccessPoint
import info.fenvefen.prov.stubs.ModuleStandIn
import info.fenvefen.prov.wifi.FoundModule
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleCardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val modules = mutableListOf<ModuleStandIn>()

    @After
    fun stop() = modules.forEach { it.stop() }

    /** Puts [module]'s access point in range and joins it as the connect dialog does, up to the card. */
    private fun join(vm: ProvisioningViewModel, module: ModuleStandIn) {
        val bssid = "a4:cf:12:00:00:0${modules.size}"
        HostStandIn.show(AccessPoint(module.state.apName, bssid, module))
        vm.openConnect(FoundModule(module.state.apName, bssid, -50, false, 0))
        vm.connect()
        awaitUntil("the card of ${module.state.host}") {
            vm.state.value.stage == Stage.CARD && vm.state.value.linkAlive && !vm.state.value.busy
        }
    }

    /** A started stand-in module of [kind]. */
    private fun module(kind: String, host: String) = ModuleStandIn(kind, host).start().also { modules += it }

    /** A fresh host and view model on the card of a new module of [kind]. */
    private fun cardOf(kind: String, host: String): Pair<ProvisioningViewModel, ModuleStandIn> {
        HostStandIn.install()
        val vm = ProvisioningViewModel(app)
        val module = module(kind, host)
        join(vm, module)
        return vm to module
    }

    /** Waits until [module] has restarted [n] times in all and listens again. */
    private fun restarted(module: ModuleStandIn, n: Int) {
        awaitUntil("restart $n") { module.state.restarts == n }
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(25)
        }
    }

    /** How long the last vibration ran (0 = none). */
    private fun vibrated(): Long = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds

    @Test
    fun doorCardFollowsTheModuleOpensAndSilences() {
        val (vm, door) = cardOf("door", "door-1")
        val s = vm.state
        assertEquals(ModuleKind.DOOR, s.value.module?.kind)
        // An unlock the app did not ask for (a card at the reader) reaches the card, without the haptic.
        door.state.lock = true
        door.pushState("lock")
        awaitUntil("the unlock delta") { s.value.module?.lock == true }
        door.state.lock = false
        door.pushState("lock")
        awaitUntil("the relock delta") { s.value.module?.lock == false }
        assertEquals(0L, vibrated())

        vm.openDoor()
        awaitUntil("the door unlocked") { s.value.module?.lock == true && !s.value.busy }
        assertNull(s.value.message)
        assertEquals(60L, vibrated())

        door.state.siren = true
        door.pushState("siren")
        awaitUntil("the siren on the card") { s.value.module?.siren == true }
        vm.silenceSiren()
        awaitUntil("the siren off") { s.value.message == "Siren off" && s.value.module?.siren == false }
        assertFalse(door.state.siren)

        // A change the module does not push arrives with the next snapshot (asked for every 5 s).
        door.state.fire = true
        awaitUntil("the fire alarm by snapshot") { s.value.module?.fire == true }

        // 12 s without a frame: the link shows dead.
        door.stop()
        awaitUntil("the link dead", 30_000) { !s.value.linkAlive }
    }

    @Test
    fun thermoCardListsSensorsAndSavesAnEdit() {
        val (vm, hub) = cardOf("termo", "thermo-1")
        val sensors = vm.state.value.module!!.sensors
        assertEquals(listOf("Freezer", "Fridge"), sensors.map { it.title })
        vm.updateSensor(sensors[0].id, "Deep freezer", "Cellar", "-30", "-18", "0.5")
        awaitUntil("the new title after the reload") {
            vm.state.value.module?.sensors?.first()?.title == "Deep freezer" && !vm.state.value.busy
        }
        with(hub.state.sensors[0]) {
            assertEquals("Cellar", place)
            assertEquals(-30.0, min, 0.0)
            assertEquals(0.5, comp, 0.0)
        }
    }

    @Test
    fun settingsOpenFromTheCardApplyAndComeBack() {
        val (vm, door) = cardOf("door", "door-1")
        val s = vm.state
        // Door timers: the current values, applied at once.
        vm.openDelays()
        awaitUntil("the timers") { !s.value.busy }
        assertEquals(DelaysForm("6", "10"), s.value.delaysForm)
        vm.updateDelaysForm(DelaysForm("8", "20"))
        vm.applyDelays()
        awaitUntil("the timers saved") { s.value.message == "Timing saved" && s.value.stage == Stage.CARD }
        assertEquals(8 to 20, door.state.tdoor to door.state.tbuzzer)

        vm.blink()
        awaitUntil("the blink") { s.value.message == "LED switched on" }
        assertEquals(1, door.state.blinks)
        vm.applyTime()
        awaitUntil("the clock read back") { s.value.module?.timeOk == true && s.value.message == null && !s.value.busy }

        vm.openLog()
        awaitUntil("the log") { !s.value.busy }
        assertEquals(Stage.LOG, s.value.stage)
        assertTrue(s.value.systemLog.any { it.text == "time set from the app" })
        vm.backToCard()
        assertEquals(Stage.CARD, s.value.stage)

        vm.reboot(true)
        awaitUntil("the hard restart") { s.value.message?.startsWith("No watchdog chip") == true }
        restarted(door, 1)

        vm.openPins()
        assertEquals(Stage.PINS, s.value.stage)
        val pins = s.value.pinForm
        assertEquals("50", pins.inputs[1].holdText)
        vm.updatePinForm(pins.withInput(1, pins.inputs[1].copy(holdText = "120")))
        vm.applyPins()
        awaitUntil("the pin map saved") { s.value.message == "Pin map saved. The module is restarting." }
        assertEquals(Stage.CARD, s.value.stage)
        assertEquals(120, door.state.inputs[1].hold)
        restarted(door, 2)

        vm.openNetwork()
        assertEquals(door.port.toString(), s.value.networkForm.port)
        vm.updateNetworkForm(s.value.networkForm.copy(netmode = 0, ssid = "HomeNet", password = "home-pass"))
        vm.applyNetwork()
        awaitUntil("the network sent") { s.value.message == "Network settings sent. The module is restarting." }
        assertEquals(0 to "HomeNet", door.state.netmode to door.state.ssid)
        restarted(door, 3)

        vm.openCredentials()
        assertEquals("door-1", s.value.credentialsForm.host)
        vm.updateCredentialsForm(s.value.credentialsForm.copy(host = "door-2"))
        vm.applyHost()
        awaitUntil("the name sent") { s.value.message == "New name sent. The module is restarting." }
        assertEquals("door-2", door.state.host)
        restarted(door, 4)
        vm.openCredentials()
        vm.updateCredentialsForm(CredentialsForm("door-2", "keeper", "keeper", "keeper-pass", "keeper-pass"))
        vm.applyCredentials()
        awaitUntil("the login sent") { s.value.message == "Login and password sent. The module is restarting." }
        assertEquals("keeper" to "keeper-pass", door.state.user to door.state.pass)

        vm.disconnect()
        assertEquals(Stage.SEARCH, s.value.stage)
        assertNull(s.value.module)
    }

    @Test
    fun refusalsAndSilenceReachTheUser() {
        val (vm, door) = cardOf("door", "door-1")
        val s = vm.state
        door.state.lockdown = true
        vm.openDoor()
        awaitUntil("the lockdown refusal") { s.value.message?.startsWith("The door is under lockdown") == true }
        assertFalse(door.state.lock)
        door.state.hasLed = false
        vm.blink()
        awaitUntil("no LED") { s.value.message == "This board has no LED to blink." }
        door.stop()
        vm.openDoor()
        awaitUntil("no acknowledgement") { s.value.message == "No acknowledgement — check the door before trying again." }
        vm.disconnect()

        val hub = module("termo", "thermo-1")
        join(vm, hub)
        vm.openPins()
        assertEquals("This firmware does not report its pin map — update the module first.", s.value.message)
        val id = s.value.module!!.sensors[0].id
        vm.updateSensor(id, "Freezer", "Store", "-10", "-20", "0")
        awaitUntil("limits refused") { s.value.message == "The module did not accept the sensor" }
        assertEquals(-25.0, hub.state.sensors[0].min, 0.0)
        hub.stop()
        vm.updateNetworkForm(NetworkForm(port = hub.port.toString()))
        vm.applyNetwork()
        awaitUntil("no acknowledgement") { s.value.message?.startsWith("No acknowledgement received. The command may") == true }
        assertEquals(Stage.CARD, s.value.stage)
    }

    @Test
    fun aSocketReopenedAfterCloseStaysTheOneInUse() {
        HostStandIn.install()
        val door = module("door", "door-1")
        val ws = CommandSocket("ws://127.0.0.1:${door.port}/ws", DeviceCredentials())
        var snapshots = 0
        var deltas = 0
        ws.onSnapshot = { snapshots++ }
        ws.onDelta = { deltas++ }
        ws.requestState()
        awaitUntil("the first socket's snapshot") { snapshots == 1 }
        ws.close()
        ws.requestState()
        awaitUntil("the second socket's snapshot") { snapshots == 2 }
        // The first socket's close ends after the second one opened.
        Thread.sleep(1000)
        ws.requestState()
        awaitUntil("a third snapshot") { snapshots == 3 }
        door.pushState("lock")
        awaitUntil("the lock delta") { deltas > 0 }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("frames from one socket", 1, deltas)
        ws.close()
    }

    @Test
    fun formsRefuseBadInputWithTheirMessage() {
        HostStandIn.install()
        val vm = ProvisioningViewModel(app)
        fun network(form: NetworkForm): String? = vm.run { updateNetworkForm(form); applyNetwork(); state.value.message }
        fun host(form: CredentialsForm): String? = vm.run { updateCredentialsForm(form); applyHost(); state.value.message }
        fun login(form: CredentialsForm): String? = vm.run { updateCredentialsForm(form); applyCredentials(); state.value.message }
        fun pins(form: PinForm): String? = vm.run { updatePinForm(form); applyPins(); state.value.message }
        fun delays(form: DelaysForm): String? = vm.run { updateDelaysForm(form); applyDelays(); state.value.message }

        assertEquals("Port must be a number between 1 and 65535", network(NetworkForm(port = "0")))
        assertEquals("This module has no wired interface — mode unavailable", network(NetworkForm(netmode = 1)))
        assertEquals("Enter the WiFi network name", network(NetworkForm(netmode = 0)))
        assertEquals("Invalid gateway format", network(NetworkForm(staticAddress = true, ip = "10.0.0.5", gw = "10.0.0")))
        assertEquals("Name must be 1 to 32 characters", host(CredentialsForm(host = "x".repeat(33))))
        assertEquals("Name: printable ASCII only — this is also the access point SSID", host(CredentialsForm(host = "Dörr")))
        assertEquals("Logins do not match", login(CredentialsForm("", "keeper", "keeper2", "keeper-pass", "keeper-pass")))
        assertEquals("Password must be 6 to 32 characters", login(CredentialsForm("", "keeper", "keeper", "abc", "abc")))
        val lock = OutputRow(0, "Lock", "4", true, false)
        val exit = InputRow(0, "Exit button", "12", false, true, "50")
        assertEquals("Lock: GPIO 7 is the flash SPI bus", pins(PinForm(listOf(lock.copy(pin = "7")), listOf(exit))))
        assertEquals("GPIO 4 is assigned twice: Lock, Exit button", pins(PinForm(listOf(lock), listOf(exit.copy(pin = "4")))))
        assertEquals("Exit button: hold time must be 10…5000 ms", pins(PinForm(listOf(lock), listOf(exit.copy(holdText = "5")))))
        assertEquals("Door-open alarm delay must be 5 to 250 seconds", delays(DelaysForm("6", "3")))
    }
}
