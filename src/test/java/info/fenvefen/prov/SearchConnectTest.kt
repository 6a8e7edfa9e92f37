/*
 * The scan permission and the search list, the site's modules, connecting over a
 * module's access point (dialog, automatic from the passport, access point lost) and over the LAN
 * from a saved record, against the stand-ins; then the connect branches that can fail for real.
 */
package info.fenvefen.prov

import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import info.fenvefen.prov.device.ModuleKind
import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.provisioning.Stage
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.security.Projects
import info.fenvefen.prov.stubs.HostStandIn
import info.fenvefen.prov.stubs.HostStandIn.AccessPoint
import info.fenvefen.prov.stubs.ModuleStandIn
import info.fenvefen.prov.wifi.FoundModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchConnectTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val door = ModuleStandIn("door", "door-1").start()
    private val bssid = "a4:cf:12:00:00:01"
    private val ap = FoundModule("SORANGE123", bssid, -45, false, 0)

    @After
    fun stop() = door.stop()

    /** The view model MainActivity's content uses. */
    private fun vm(screen: Screen) =
        ViewModelProvider(screen.activity as ComponentActivity)[ProvisioningViewModel::class.java]

    /** MainActivity past the welcome screen on a new site named Office. */
    private fun officeSite(): Screen =
        Screen.start().click("Get started").click("New site").type("Site name", "Office").click("Save site")

    /** A view model with the site Home open. */
    private fun vmOnSite(): ProvisioningViewModel {
        Projects.save(app, Projects.Project(id = "home", title = "Home"))
        return ProvisioningViewModel(app).apply { openProject("home") }
    }

    @Test
    fun permissionRefusedThenGrantedShowsTheAccessPoints() {
        HostStandIn.install(grantScan = false)
        HostStandIn.show(AccessPoint("SORANGE123", bssid, door))
        val screen = officeSite().click("Allow scanning")
        val asked = shadowOf(screen.activity).lastRequestedPermission
        screen.activity.onRequestPermissionsResult(
            asked.requestCode,
            asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        screen.waitFor("Without scanning access").waitFor("Allow scanning")
        HostStandIn.grantScan()
        screen.click("Allow scanning").waitFor("SORANGE123").waitFor("Factory settings")
        assertEquals(Stage.SEARCH, vm(screen).state.value.stage)
    }

    @Test
    fun siteModulesProbedRemovedAdded() {
        HostStandIn.install()
        HostStandIn.show(AccessPoint("SORANGE123", bssid, door))
        val screen = officeSite()
        val vm = vm(screen)
        // A module already on the site with a saved address: reopening the site probes it.
        val site = vm.state.value.project!!.id
        val record = Passports.Entry(bssid, "SORANGE123", site, host = "door-1", user = "admin", password = "123456")
        Passports.save(screen.activity, record.copy(ip = "127.0.0.1", port = door.port))
        screen.click("Home").click("Office").waitFor("in range · answers on the network")
        door.state.pass = "changed"
        screen.click("Check which answer")
        awaitUntil("the probe") { !vm.state.value.probing }
        assertTrue(screen.waitFor("in range").texts().none { "answers on the network" in it })
        screen.click("Remove").waitFor("Removed from the site").waitFor("None yet")
        assertEquals("", Passports.find(screen.activity, bssid)!!.projectId)
        screen.click("Add to site").waitFor("Added to Office").waitFor("in range")
        assertEquals(site, Passports.find(screen.activity, bssid)!!.projectId)
    }

    @Test
    fun connectOverTheAccessPointThenAgainFromThePassportThenLoseIt() {
        HostStandIn.install()
        HostStandIn.show(AccessPoint("SORANGE123", bssid, door))
        val screen = officeSite()
        val vm = vm(screen)
        // The dialog comes with the factory AP password filled in.
        screen.click("Connect").waitFor("Connect to SORANGE123").click("Connect")
        awaitUntil("the card") { vm.state.value.stage == Stage.CARD }
        assertEquals("12345678", Passports.find(screen.activity, bssid)!!.apPassword)
        // A restart is asked for and the card left at once.
        vm.reboot(false)
        awaitUntil("the restart") { door.state.restarts == 1 }
        // Back on search, the next connect goes straight in from the saved passport.
        vm.disconnect()
        screen.waitFor("Access points nearby").idle(1000)
        assertTrue(screen.texts().none { "Connect to SORANGE123" in it })
        // Cancelled once the phone has joined, it stays cancelled though the module answers.
        vm.openConnect(ap)
        shadowOf(Looper.getMainLooper()).idle()
        vm.disconnect()
        screen.idle(1000)
        assertEquals(Stage.SEARCH, vm.state.value.stage)
        screen.click("Connect")
        awaitUntil("the card again") { vm.state.value.stage == Stage.CARD && vm.state.value.module != null }
        // The restart left behind is not taken for this loss.
        HostStandIn.hide(door)
        screen.waitFor("Lost the connection to the module's access point")
        assertEquals(Stage.SEARCH, vm.state.value.stage)
    }

    @Test
    fun overTheLanBySavedNameThenBySavedAddress() {
        HostStandIn.install()
        // A module on the site's Wi-Fi with its own login.
        HostStandIn.lan += door
        door.state.netmode = 0
        door.state.ssid = "HomeNet"
        door.state.user = "tech"
        door.state.pass = "secret"
        val vm = vmOnSite()
        Passports.save(app, Passports.Entry(bssid, "SORANGE123", "home", host = "door-1", user = "tech", password = "secret"))
        vm.connectLan(bssid)
        awaitUntil("the card found by name") { vm.state.value.stage == Stage.CARD }
        assertEquals("127.0.0.1" to door.port, Passports.find(app, bssid)!!.let { it.ip to it.port })
        assertTrue("discovery stopped once found", HostStandIn.discovering.isEmpty())
        // Off the name lookup, the saved address is enough.
        vm.disconnect()
        HostStandIn.lan.clear()
        vm.connectLan(bssid)
        awaitUntil("the card at the saved address") { vm.state.value.stage == Stage.CARD }
        assertEquals("tech" to "secret", Passports.find(app, bssid)!!.let { it.user to it.password })
        // Cancelled on the connecting screen, it stays cancelled though the module answers.
        vm.disconnect()
        vm.connectLan(bssid)
        vm.disconnect()
        val end = System.currentTimeMillis() + 1000
        awaitUntil("a second") { System.currentTimeMillis() > end }
        assertEquals(Stage.SEARCH, vm.state.value.stage)
    }

    @Test
    fun aRecordOpenedFromACardLetsTheFirstModuleGo() {
        HostStandIn.install()
        HostStandIn.show(AccessPoint("SORANGE123", bssid, door))
        val hub = ModuleStandIn("termo", "thermo-1").start()
        val vm = vmOnSite()
        vm.openConnect(ap)
        vm.connect()
        awaitUntil("the door's card") { vm.state.value.stage == Stage.CARD && vm.state.value.module != null }
        val hubBssid = "a4:cf:12:00:00:02"
        Passports.save(app, Passports.Entry(hubBssid, "TERMO-2", "home", host = "thermo-1", user = "admin", password = "123456", ip = "127.0.0.1", port = hub.port))
        vm.openPassports()
        vm.connectLan(hubBssid)
        awaitUntil("the hub's card") { vm.state.value.stage == Stage.CARD && vm.state.value.module?.kind == ModuleKind.TERMO }
        // The door's access point going away ends nothing now.
        HostStandIn.hide(door)
        val end = System.currentTimeMillis() + 1000
        awaitUntil("a second") { System.currentTimeMillis() > end }
        assertEquals(Stage.CARD, vm.state.value.stage)
        hub.stop()
    }

    @Test
    fun incompleteOrFailedPassportOpensTheDialog() {
        HostStandIn.install()
        HostStandIn.show(AccessPoint("SORANGE123", bssid, door))
        val vm = vmOnSite()
        Passports.save(app, Passports.Entry(bssid, "SORANGE123", "home", apPassword = "12345678"))
        vm.openConnect(ap)
        assertEquals(ap, vm.state.value.pendingConnect)
        assertEquals(Stage.SEARCH, vm.state.value.stage)
        vm.cancelConnect()
        // A complete passport whose AP password the module no longer takes: one try, then the dialog.
        Passports.save(app, Passports.Entry(bssid, "SORANGE123", "home", apPassword = "old-pass", user = "admin", password = "123456"))
        vm.openConnect(ap)
        awaitUntil("back on search") { vm.state.value.stage == Stage.SEARCH && vm.state.value.message != null }
        assertTrue(vm.state.value.message!!.contains("wrong password"))
        vm.openConnect(ap)
        assertEquals(ap, vm.state.value.pendingConnect)
        assertEquals("old-pass", vm.state.value.connectForm.apPassword)
    }

    @Test
    fun lanRecordWithoutAddressOrName() {
        HostStandIn.install()
        val vm = vmOnSite()
        Passports.save(app, Passports.Entry(bssid, "SORANGE123", "home"))
        vm.connectLan(bssid)
        awaitUntil("the message") { vm.state.value.message != null }
        assertTrue(vm.state.value.message!!.startsWith("No way in over the network"))
        assertEquals(Stage.SEARCH, vm.state.value.stage)
        assertNull(vm.state.value.module)
    }
}
