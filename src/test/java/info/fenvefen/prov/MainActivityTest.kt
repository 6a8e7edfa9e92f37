/*
 * The app starts on the welcome screen and "Get started" opens the sites list.
 */
package info.fenvefen.prov

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun welcomeThenSites() {
        val screen = Screen.start()
        screen.waitFor("Get started")
        assertTrue(screen.texts().any { "FENVEFEN" in it })
        screen.click("Get started").waitFor("Sites")
    }
}
