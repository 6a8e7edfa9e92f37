/*
 * The start's pieces meet: from "Get started" MainActivity opens a new site whose search list
 * shows the access points that the host stand-in puts in range for the module stand-ins.
 */
package info.fenvefen.prov

import info.fenvefen.prov.stubs.HostStandIn
import info.fenvefen.prov.stubs.HostStandIn.AccessPoint
import info.fenvefen.prov.stubs.ModuleStandIn
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough for both access points in the lazy search list.
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StandInsTest {
    private val door = ModuleStandIn("door", "door-1").start()
    private val thermo = ModuleStandIn("termo", "thermo-1").start()

    @After
    fun stop() = listOf(door, thermo).forEach { it.stop() }

    @Test
    fun newSiteListsTheModulesAccessPoints() {
        HostStandIn.install()
        HostStandIn.show(
            AccessPoint("SORANGE123", "a4:cf:12:00:00:01", door, -45),
            AccessPoint("SGRAY042", "a4:cf:12:00:00:02", thermo, -60),
        )
        Screen.start().click("Get started").click("New site").type("Site name", "Home").click("Save site")
            .waitFor("SORANGE123").waitFor("-45 dBm").waitFor("SGRAY042").waitFor("-60 dBm")
    }
}
