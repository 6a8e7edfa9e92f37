/*
 * Sites through MainActivity, and the rule it rests on: ProjectForm's validation.
 */
package info.fenvefen.prov

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import info.fenvefen.prov.provisioning.ProjectForm
import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.provisioning.Stage
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.stubs.HostStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so MainActivity, its stored sites and records all live in a simulated
 * Android app rather than on a device.
 */
@RunWith(RobolectricTestRunner::class)
class SitesTest {

    /** The view model MainActivity's content uses. */
    private fun vm(screen: Screen) =
        ViewModelProvider(screen.activity as ComponentActivity)[ProvisioningViewModel::class.java]

    @Test
    fun sitesMadeEditedAndDeleted() {
        // Installed before Screen.start, as in every test in these files that launches
        // MainActivity.
        HostStandIn.install()
        val screen = Screen.start().click("Get started")
        val vm = vm(screen)
        // Bad input is refused with a message; a good site opens its search screen.
        screen.click("New site").click("Save site").waitFor("Give the site a name")
        // The refused form stays open, so the same Site name field takes the name on the second
        // try.
        screen.type("Site name", "Office").click("Save site")
        // awaitUntil runs the main looper until saving lands on the new site's search stage,
        // failing after 15 s.
        awaitUntil("Office open") { vm.state.value.stage == Stage.SEARCH }
        screen.click("Home").click("New site").type("Site name", "Home").click("Save site")
        // Both title and stage are checked, because the stage alone already held SEARCH from
        // Office.
        awaitUntil("Home open") { vm.state.value.project?.title == "Home" && vm.state.value.stage == Stage.SEARCH }
        // Home's id is read back from state so a record can be filed under it.
        val home = vm.state.value.project!!.id
        // One record filed under Home gives it a count of 1, while Office keeps none.
        Passports.save(screen.activity, Passports.Entry("a4:cf:12:00:00:01", "SORANGE123", home))

        // The list counts the site's modules; the newest site (Home) comes first and is edited.
        screen.click("Home").waitFor("1 module").waitFor("no modules yet")
        screen.click("Edit site").type("Site name", "House").click("Save site").waitFor("House")
        assertEquals(listOf("House", "Office"), vm.state.value.projects.map { it.title })

        // Deleting it asks first, then leaves its module unfiled.
        screen.click("Edit site").click("Delete site").waitFor("Delete this site?").click("Delete")
        awaitUntil("House gone") { vm.state.value.projects.map { it.title } == listOf("Office") }
        // The record survives with an empty projectId, the same unfiling that
        // Passports.clearProject gives in RecordsNewsShareTest.
        assertEquals("", Passports.find(screen.activity, "a4:cf:12:00:00:01")!!.projectId)
        assertTrue(screen.texts().none { "House" in it })
    }

    @Test
    fun projectFormValidation() {
        val ok = ProjectForm(title = "Home")
        assertNull(ok.validate())
        assertNull(ok.copy(serverPort = "", user = "", password = "").validate())
        // Values that still pass: port 65535 is the top, a 4-character login and a 6-character
        // password are the lower bounds.
        assertNull(ok.copy(serverPort = "65535", user = "abcd", password = "secret").validate())
        assertEquals("Give the site a name", ok.copy(title = "  ").validate())
        // 61 characters is one over the limit.
        assertEquals("Name must be 60 characters or less", ok.copy(title = "x".repeat(61)).validate())
        for (port in listOf("0", "65536", "80a")) {
            // Zero, one past the top and a non-number each fail the same way; the port is the
            // assertion message, so a failure names the case.
            assertEquals(port, "Server port must be a number between 1 and 65535", ok.copy(serverPort = port).validate())
        }
        // One under each lower bound: 3 characters for the login, then 5 for the password.
        assertEquals("Login must be 4 to 15 characters", ok.copy(user = "abc").validate())
        assertEquals("Password must be 6 to 32 characters", ok.copy(password = "12345").validate())
    }
}
