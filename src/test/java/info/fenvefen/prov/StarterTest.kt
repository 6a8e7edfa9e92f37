/*
 * Starter boards through the view model as the app joins them, against the starter
 * stand-in: the card, the setup wizard and its apply sequence, the firmware upload and the docs
 * site; then the rules they rest on (each step's form check, the board label, a password the
 * module did not take).
 */
package info.fenvefen.prov

import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import info.fenvefen.prov.provisioning.NetworkForm
import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.provisioning.StarterDone
import info.fenvefen.prov.provisioning.StarterForm
import info.fenvefen.prov.provisioning.StarterStep
import info.fenvefen.prov.provisioning.StarterView
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.starter.BoardInfo
import info.fenvefen.prov.starter.Firmware
import info.fenvefen.prov.starter.StarterPrefs
import info.fenvefen.prov.stubs.HostStandIn
import info.fenvefen.prov.stubs.HostStandIn.AccessPoint
import info.fenvefen.prov.stubs.ModuleStandIn
import info.fenvefen.prov.wifi.FoundModule
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Application, the main Looper and the shadows these tests wait on or
 * drive by hand.
 */
@RunWith(RobolectricTestRunner::class)
class StarterTest {
    private val starter = ModuleStandIn("starter", "starter-1").start()
    /**
     * The same BSSID goes into the visible access point and into FoundModule, and Passports.find
     * looks the saved record up by it, so all three must agree.
     */
    private val bssid = "a4:cf:12:00:00:03"
    /**
     * A getter, so the application is fetched at each use rather than once when the test object is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = starter.stop()

    /** The host with the starter's access point in range. */
    private fun install() {
        // install() clears the access points, LAN modules, joined callbacks and the fenvefen.ap
        // setting first, so nothing from a previous test is still in range.
        HostStandIn.install()
        // The SSID is read from the module's own state; answer() matches a network request's SSID
        // against this entry and its PSK against the module's apPass.
        HostStandIn.show(AccessPoint(starter.state.apName, bssid, starter))
    }

    /** Joins the starter's access point through the connect dialog and waits for the card. */
    private fun connect(vm: ProvisioningViewModel, password: String = ModuleStandIn.FACTORY_PASS) {
        // The -50 here matches AccessPoint's default rssi.
        vm.openConnect(FoundModule(starter.state.apName, bssid, -50, true, 0))
        // The current form is copied so only its password field changes.
        vm.updateConnectForm(vm.state.value.connectForm.copy(password = password))
        vm.connect()
        // A non-null board report is the sign that the card loaded after the join.
        awaitUntil("the starter card") { vm.state.value.starter.board != null }
    }

    /**
     * Each call installs a fresh host and builds a new view model. The firmware test uses the
     * password argument after it changes the module's password.
     */
    private fun connected(password: String = ModuleStandIn.FACTORY_PASS): ProvisioningViewModel {
        install()
        return ProvisioningViewModel(app).also { connect(it, password) }
    }

    /**
     * Each edit starts from the form as it is now, so successive edits build on one another.
     */
    private fun ProvisioningViewModel.edit(change: (StarterForm) -> StarterForm) =
        starterFormChange(change(state.value.starter.form))

    /** An ESP32 application image of [size] bytes, stamped with [label] when given. */
    private fun image(label: String?, size: Int = 4096) = ByteArray(size) { (it % 251).toByte() }.also { b ->
        b[0] = Firmware.ESP_MAGIC
        // The label is written only when given, as ASCII from byte 1000.
        // "FENVEFEN_BOARD=s3_starter;" is 26 bytes, ending at 1026, which fits the default 4096.
        // image(null, 512) writes nothing past its end.
        label?.let { "FENVEFEN_BOARD=$it;".toByteArray().copyInto(b, 1000) }
    }

    /** [bytes] as a picked file the app can read. */
    private fun picked(bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, "sketch.bin").apply { writeBytes(bytes) })

    /**
     * Covers the Wi-Fi path: card refresh and rescan, each wizard step's check, the apply, then a
     * second apply once the access point is gone.
     */
    @Test
    fun cardThenSetupEndsWithTheModuleFoundOnTheLan() {
        val vm = connected()
        assertEquals("s3_starter", vm.state.value.starter.board?.board)
        // The heap is changed on the module so the refresh has a new value to report. Like every
        // module-state access here, it holds the state's lock.
        synchronized(starter.state) { starter.state.heap = 99_000 }
        vm.starterRefresh()
        // BoardInfo's heap is compared against a Long, hence 99_000L.
        awaitUntil("the board read again") { vm.state.value.starter.board?.heap == 99_000L }
        synchronized(starter.state) { starter.state.scan = mutableListOf("Lab-5G" to -40) }
        vm.starterRescan()
        // Rescan results land in module.scan, not in the starter state.
        awaitUntil("the networks read again") { vm.state.value.module?.scan?.map { it.ssid } == listOf("Lab-5G") }

        vm.starterOpenSetup()
        // Next on the network step with no SSID stays on that step and only sets the message.
        vm.starterNext()
        assertEquals("Enter the WiFi network name", vm.state.value.message)
        vm.edit { it.copy(net = it.net.copy(ssid = "Lab-5G", password = "lab-pass-1")) }
        vm.starterNext()
        // "bad name!" fails on its space and "!".
        vm.edit { it.copy(host = "bad name!") }
        vm.starterNext()
        // A failed check keeps the wizard on ACCOUNT.
        assertEquals(StarterStep.ACCOUNT, vm.state.value.starter.step)
        assertEquals("Module name: only Latin letters, digits, \"-\" and \"_\"", vm.state.value.message)
        vm.edit { it.copy(host = "lab-1", password = "secret-99", passwordConfirm = "secret-99") }
        vm.starterNext()
        assertEquals(StarterStep.REVIEW, vm.state.value.starter.step)

        // The module joins the LAN before the apply. NSD then finds it under host lab-1; resolve()
        // matches names ignoring case and gives its port.
        HostStandIn.lan += starter
        vm.starterNext()
        // The apply runs several commands and a reconnect, hence the 60 s limit.
        awaitUntil("the done screen", 60_000) { vm.state.value.starter.done != null }
        assertEquals(
            StarterDone("s3_starter", "lab-1", "127.0.0.1", starter.port, "Wi-Fi", doc = "/products/s3_starter"),
            vm.state.value.starter.done,
        )
        // The module holds the new password and host, netmode 0 (shown as "Wi-Fi" above) and the
        // chosen SSID.
        synchronized(starter.state) {
            assertEquals(listOf("secret-99", "lab-1", "0", "Lab-5G"), starter.state.run { listOf(pass, host, "$netmode", ssid) })
        }
        // The new password is saved under the BSSID, so later joins use it.
        assertEquals("secret-99", Passports.find(app, bssid)?.password)
        vm.starterCloseDone()
        assertEquals(StarterView.CARD, vm.state.value.starter.view)
        // On Wi-Fi its access point is gone; a second Setup renames it over the network.
        HostStandIn.hide(starter)
        vm.starterOpenSetup()
        vm.edit { it.copy(host = "lab-2") }
        // Apply works straight from the form, without stepping through Next.
        vm.starterApply()
        awaitUntil("the second done screen", 60_000) { vm.state.value.starter.done != null }
        assertEquals("lab-2" to "127.0.0.1", vm.state.value.starter.done!!.let { it.name to it.ip })
    }

    @Test
    fun anAccessPointOnlySetupEndsOnTheAccessPointsAddress() {
        val vm = connected()
        vm.starterOpenSetup()
        // Everything is set in one edit because starterApply skips the per-step Next checks.
        // netmode 2 is access point only.
        vm.edit { it.copy(net = it.net.copy(netmode = 2), host = "lab-3", password = "secret-99", passwordConfirm = "secret-99") }
        vm.starterApply()
        awaitUntil("the done screen", 60_000) { vm.state.value.starter.done != null }
        // Here the access point's address is the stand-in's, 127.0.0.1 (192.168.0.1 on a phone).
        val done = vm.state.value.starter.done!!
        assertEquals(listOf("127.0.0.1", "${starter.port}", "Access point only"), listOf(done.ip, "${done.port}", done.mode))
        // The card behind it has the renamed module's board report, past its factory password.
        vm.starterCloseDone()
        // Closing the done screen reloads the card. The name lab-3 shows that the report is the
        // new one.
        awaitUntil("the new board report") { vm.state.value.starter.board?.name == "lab-3" }
        assertEquals(false, vm.state.value.starter.board!!.passDefault)
        // The record keeps the module's web port through the password change.
        assertEquals(starter.port, Passports.find(app, bssid)!!.port)
    }

    @Test
    fun firmwareIsConfirmedThenUploadedWithItsMd5() {
        // The module's password is changed before joining, so the link uses "secret-99" from the
        // start.
        synchronized(starter.state) { starter.state.pass = "secret-99" }
        val vm = connected("secret-99")
        // A 256 KiB image labelled for this very board, so the check passes and asks only for
        // confirmation.
        val bytes = image("s3_starter", 256 * 1024)
        vm.starterFirmwarePicked(picked(bytes))
        awaitUntil("the confirmation") { vm.state.value.starter.ota?.confirm == true }
        // Cancel drops the pending upload entirely, not just its confirm flag.
        vm.starterFirmwareCancel()
        assertNull(vm.state.value.starter.ota)

        vm.starterFirmwarePicked(picked(bytes))
        awaitUntil("the confirmation") { vm.state.value.starter.ota?.confirm == true }
        // Progress arrives as main-looper tasks. The loop below runs them one at a time so no
        // update is coalesced before it is sampled.
        vm.starterFirmwareUpload()
        // One main-thread task at a time, so each progress update can be seen.
        val looper = shadowOf(Looper.getMainLooper())
        var sent = 0L
        val end = System.currentTimeMillis() + 15_000
        while (vm.state.value.message == null) {
            check(System.currentTimeMillis() < end) { "no upload result" }
            // When the looper is idle, a 2 ms sleep lets upload threads post more work. Otherwise
            // one task runs, then progress is read.
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
            // Progress is sampled only while running, keeping the highest byte count seen.
            vm.state.value.starter.ota?.takeIf { it.running }?.let { sent = maxOf(sent, it.sent) }
        }
        assertTrue(sent > 0)
        assertTrue(vm.state.value.message!!.startsWith("Firmware accepted"))
        assertNull(vm.state.value.starter.ota)
        // The digest is lowercase hex of the whole image. The module's recorded digest and size
        // must match, so every byte arrived and the sent MD5 agrees.
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        synchronized(starter.state) { assertEquals(md5 to bytes.size, starter.state.firmwareMd5 to starter.state.firmwareSize) }
    }

    @Test
    fun siteIsSetAndTheBoardDocsAndModulePagesOpen() {
        // The module is on a Wi-Fi network too, so its pages open at its address.
        synchronized(starter.state) { starter.state.netmode = 0; starter.state.ssid = "Lab-5G" }
        install()
        val screen = Screen.start().click("Get started")
        // The activity's ViewModelProvider returns the view model the screen renders, so joining
        // it updates what the screen shows.
        connect(ViewModelProvider(screen.activity as ComponentActivity)[ProvisioningViewModel::class.java])
        screen.click("Site: ${StarterPrefs.DEFAULT_SITE}").type("Documentation site", "docs.example.org/").click("Save")
        screen.waitFor("Site: https://docs.example.org")
        // nextStartedActivity takes each started intent off Robolectric's queue, so each click is
        // checked on its own.
        val opened = { shadowOf(app).nextStartedActivity?.dataString }
        screen.click("S3_STARTER documentation")
        // Site plus the board's doc path, the same "/products/s3_starter" as in StarterDone.
        assertEquals("https://docs.example.org/products/s3_starter", opened())
        // At the web port the module reports, which is the stand-in's own.
        screen.click("Module page")
        assertEquals("http://127.0.0.1:${starter.port}/", opened())
        screen.click("Check")
        // Check opens the module page with a "#check" fragment.
        assertEquals("http://127.0.0.1:${starter.port}/#check", opened())
    }

    @Test
    fun eachWizardStepChecksItsOwnFields() {
        val ok = StarterForm(NetworkForm(0, ssid = "Lab"), host = "lab-1", password = "secret-99", passwordConfirm = "secret-99")
        // With ?: the result is null only if both checks pass.
        assertNull(ok.validateNetwork(hasLan = false) ?: ok.validateAccount())
        // Step 1, the network.
        assertEquals("Port must be a number between 1 and 65535", ok.copy(net = ok.net.copy(port = "0")).validateNetwork(true))
        // Mode 1 (wired) is refused unless the board has a wired interface, and accepted when it
        // does.
        assertEquals("This module has no wired interface — mode unavailable", ok.copy(net = NetworkForm(1)).validateNetwork(false))
        assertNull(ok.copy(net = NetworkForm(1)).validateNetwork(true))
        // "10.0.0" has only three parts.
        assertEquals(
            "Invalid gateway format",
            ok.copy(net = ok.net.copy(staticAddress = true, ip = "10.0.0.5", gw = "10.0.0")).validateNetwork(false),
        )
        assertEquals("APN: Latin letters, digits and symbols, no spaces", ok.copy(lte = true, apn = "my apn").validateNetwork(false))
        // Step 2, name and password.
        assertEquals("Module name cannot start with \"-\"", ok.copy(host = "-lab").validateAccount())
        // 33 characters is one over the limit.
        assertEquals("Module name must be 1 to 32 characters", ok.copy(host = "x".repeat(33)).validateAccount())
        // "ab" is two characters, under the minimum of 4.
        assertEquals("Login must be 4 to 15 characters", ok.copy(user = "ab").validateAccount())
        assertEquals("This is the factory password — choose another one", ok.copy(password = "123456", passwordConfirm = "123456").validateAccount())
        assertEquals("Passwords do not match", ok.copy(passwordConfirm = "secret-98").validateAccount())
        // "secret9" has 7 characters, enough for the 6 to 32 rule but not for an access point
        // password once apSame is set.
        assertTrue(ok.copy(password = "secret9", passwordConfirm = "secret9", apSame = true).validateAccount()!!.startsWith("An access point password needs 8+"))
        // An empty password passes only when passwordRequired is false. By default it fails on
        // length.
        assertNull(ok.copy(password = "", passwordConfirm = "", passwordRequired = false).validateAccount())
        assertEquals("Password must be 6 to 32 characters", ok.copy(password = "", passwordConfirm = "").validateAccount())
    }

    @Test
    fun firmwareMustBeAnImageBuiltForThisBoard() {
        // No module is joined; the board is set directly, so only the file checks run.
        HostStandIn.install()
        val vm = ProvisioningViewModel(app)
        vm.updateStarter { it.copy(board = BoardInfo(fw = "starter", board = "s3_starter")) }
        fun pick(bytes: ByteArray): Pair<String?, String?> {
            // Message and pending upload are cleared, so each pick's result is its own.
            vm.dismissMessage()
            vm.starterFirmwareCancel()
            vm.starterFirmwarePicked(picked(bytes))
            // A refused file sets a message; an accepted one sets ota.
            awaitUntil("the file checked") { vm.state.value.message != null || vm.state.value.starter.ota != null }
            return vm.state.value.message to vm.state.value.starter.ota?.warning
        }
        assertEquals("The file is too small to be firmware (512 bytes).", pick(image(null, 512)).first)
        assertTrue(pick(image(null).also { it[0] = 0 }).first!!.startsWith("This is not an ESP32 application image."))
        // Both board names are shown in upper case.
        assertEquals(
            "This firmware is built for C3_MINI, and this board is S3_STARTER — the module would refuse it.",
            pick(image("c3_mini")).first,
        )
        // A refused file leaves no pending upload.
        assertNull(vm.state.value.starter.ota)
        // Without a label the image is offered with a warning; a fitting label, in any case, without.
        assertNotNull(pick(image(null)).second)
        // "S3_STARTER" fits "s3_starter", so labels are compared ignoring case.
        assertEquals(null to null, pick(image("S3_STARTER")))
        assertNotNull(vm.state.value.starter.ota)
    }

    @Test
    fun aCommandTheModuleRefusesMidSequenceStopsTheApplyWithItsReason() {
        // hasLan is true when the card loads, so wired mode passes the form check.
        synchronized(starter.state) { starter.state.hasLan = true }
        val vm = connected()
        vm.starterOpenSetup()
        vm.edit { it.copy(net = it.net.copy(netmode = 1), host = "lab-2", password = "secret-99", passwordConfirm = "secret-99") }
        // The wired port is gone by the time the network settings arrive.
        synchronized(starter.state) { starter.state.hasLan = false }
        vm.starterApply()
        // Waits for both: the work has ended and a message was set.
        awaitUntil("the result", 60_000) { !vm.state.value.busy && vm.state.value.message != null }
        assertEquals("The module rejected \"network\": no_lan", vm.state.value.message)
        // The password and host sent before "network" took effect; netmode is still 2, not the
        // requested 1.
        synchronized(starter.state) { assertEquals(listOf("secret-99", "lab-2", "2"), starter.state.run { listOf(pass, host, "$netmode") }) }
    }

    @Test
    fun aPasswordTheModuleDidNotTakeIsReportedAndTheOldOneKeepsTheLink() {
        val vm = connected()
        vm.starterOpenSetup()
        vm.edit { it.copy(net = it.net.copy(netmode = 2), password = "secret-99", passwordConfirm = "secret-99") }
        vm.starterApply()
        // Waits until the progress line shows the password change under way.
        awaitUntil("the password sent") { vm.state.value.starter.progress?.contains("new password") == true }
        // The module answered the change but still has the factory login.
        synchronized(starter.state) { starter.state.pass = ModuleStandIn.FACTORY_PASS }
        // The code's own reconnect deadline (75 s) passes first.
        awaitUntil("the result", 120_000) { !vm.state.value.busy }
        assertEquals("The module did not take the new password — it still opens with the old one.", vm.state.value.message)
        // The wizard stays on SETUP so the apply can be tried again.
        assertEquals(StarterView.SETUP, vm.state.value.starter.view)
        awaitUntil("the link on the old password") { vm.state.value.linkAlive }
        // The saved record keeps the factory password, not "secret-99".
        assertEquals(ModuleStandIn.FACTORY_PASS, Passports.find(app, bssid)!!.password)
    }
}
