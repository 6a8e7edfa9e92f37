/*
 * Records, news and share through MainActivity against the stand-ins, and the
 * rules they rest on: Passports.save keeping stored fields, Transfer with a wrong code, Catalog's
 * fetch interval and seen version.
 */
package info.fenvefen.prov

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import info.fenvefen.prov.promo.Catalog
import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.security.Transfer
import info.fenvefen.prov.stubs.FeedStandIn
import info.fenvefen.prov.stubs.HostStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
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
class RecordsNewsShareTest {

    private val app get() = RuntimeEnvironment.getApplication()
    // Every test points the app's feed at the stand-in, so nothing reaches outside.
    private val feed = FeedStandIn(version = 2).start().also { System.setProperty("fenvefen.feed", it.url) }
    private val door = Passports.Entry(
        "a4:cf:12:00:00:01", "SORANGE123", host = "door-1",
        apPassword = "ap-secret", user = "admin", password = "secret1",
    )

    @After
    fun stop() {
        feed.stop()
        System.clearProperty("fenvefen.feed")
    }

    private fun vm(screen: Screen) =
        ViewModelProvider(screen.activity as ComponentActivity)[ProvisioningViewModel::class.java]

    /** The intent inside the chooser the app started last. */
    private fun chosen(): Intent {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun recordSentAndReceivedBack() {
        HostStandIn.install()
        Passports.save(app, door)
        val screen = Screen.start().click("Get started")
        val vm = vm(screen)
        screen.click("New site").type("Site name", "Home").click("Save site")
        awaitUntil("site open") { vm.state.value.project != null }

        // Passwords only on request; Send shows the one-time code and offers the text alone.
        screen.click("Records").click("Show details").click("Show passwords").waitFor("Password: secret1")
        screen.click("Send…")
        val code = screen.waitFor("Read this code").texts().single { Regex("[A-Z2-9]{6}").matches(it) }
        screen.click("Send the record…")
        val blob = chosen().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(Transfer.looksLikeRecord(blob) && code !in blob)

        // Forgotten here, then received back from the pasted text: a wrong code is refused, the
        // right one files the record under the open site.
        screen.click("Forget").click("Really forget?").waitFor("Empty.")
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("record", blob))
        screen.click("Receive a record").waitFor("Record ready")
        screen.type("Code", if (code == "ZZZZZZ") "YYYYYY" else "ZZZZZZ").click("Save").waitFor("Did not open")
        assertNull(Passports.find(app, door.bssid))
        screen.type("Code", code.lowercase()).click("Save").waitFor("Received 1 record(s)").waitFor("door-1")
        val back = Passports.find(app, door.bssid)!!
        assertEquals(vm.state.value.project!!.id, back.projectId)
        assertEquals("secret1", back.password)
    }

    @Test
    fun newsFromTheFeedBadgeAndLinks() {
        HostStandIn.install()
        val screen = Screen.start().click("Get started")
        val vm = vm(screen)
        // refreshPromo on start reaches the feed; its version is newer than any seen. (The bar
        // item's label hides the badge's description from the tree, so the state is read.)
        screen.waitFor("Welcome")
        assertEquals(1, feed.fetches)
        assertTrue(vm.state.value.promoUnseen)
        screen.click("News").waitFor("Set up your first site")
        assertFalse(vm.state.value.promoUnseen)
        screen.click("Welcome")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://feed.example/app/welcome"), view.data)
        // Back home, a newer feed lights the badge again.
        screen.click("Home")
        feed.version = 3
        vm.refreshPromo(interval = 0)
        awaitUntil("badge") { vm.state.value.promoUnseen }
    }

    @Test
    fun shareOffersTheApkThroughTheFileProvider() {
        HostStandIn.install()
        val screen = Screen.start().click("Get started")
        screen.click("Share")
        val send = chosen()
        assertEquals("application/vnd.android.package-archive", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://info.fenvefen.prov.files/share/fenvefen-setup.apk", uri.toString())
        assertTrue(File(app.cacheDir, "share/fenvefen-setup.apk").length() > 0)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun passportsSaveKeepsStoredFields() {
        HostStandIn.install()
        Passports.save(app, door.copy(projectId = "p1", ip = "10.0.0.5"))
        // A later save with fewer fields (another BSSID casing) keeps the stored ones.
        Passports.save(app, Passports.Entry(door.bssid.uppercase(), "SORANGE123", ip = "10.0.0.6", port = 8080))
        val kept = Passports.load(app).single()
        assertEquals(listOf("p1", "door-1", "ap-secret", "admin", "secret1", "10.0.0.6"),
            listOf(kept.projectId, kept.host, kept.apPassword, kept.user, kept.password, kept.ip))
        assertEquals(8080, kept.port)
        // Unfiling (as deleting a site does) keeps the record itself.
        Passports.clearProject(app, "p1")
        assertEquals("", Passports.find(app, door.bssid)!!.projectId)
        assertEquals("secret1", Passports.find(app, door.bssid)!!.password)
    }

    @Test
    fun transferOpensOnlyWithItsCode() {
        val code = Transfer.newCode()
        val blob = Transfer.pack(listOf(door), code)
        assertEquals(listOf(door.bssid to "secret1"),
            Transfer.unpack(" $blob\n", " ${code.lowercase()} ")!!.map { it.bssid to it.password })
        val wrong = if (code == "ZZZZZZ") "YYYYYY" else "ZZZZZZ"
        assertNull(Transfer.unpack(blob, wrong))
        assertNull(Transfer.unpack(blob.dropLast(4), code))
        assertNull(Transfer.unpack(blob.substringAfter(":"), code))
    }

    @Test
    fun catalogKeepsItsIntervalAndSeenVersion() = runBlocking {
        // Before any fetch: the bundled feed, unseen until marked.
        assertEquals(1, Catalog.cached(app).version)
        assertTrue(Catalog.unseen(app))
        assertTrue(Catalog.refresh(app))
        // Within the interval no request is made.
        assertFalse(Catalog.refresh(app))
        assertEquals(1, feed.fetches)
        Catalog.markSeen(app)
        assertFalse(Catalog.unseen(app))
        // A newer feed after the interval is unseen again.
        feed.version = 3
        assertTrue(Catalog.refresh(app, interval = 0))
        assertEquals(2, feed.fetches)
        assertEquals(3, Catalog.cached(app).version)
        assertTrue(Catalog.unseen(app))
    }
}
