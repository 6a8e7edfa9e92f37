/*
 * The app's only activity: it shows MainActivityContent inside the brand theme.
 */
package info.fenvefen.prov

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import info.fenvefen.prov.ui.theme.FenvefenTheme

/** Hosts the Compose UI; all state lives in ProvisioningViewModel. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FenvefenTheme { MainActivityContent() } }
    }
}
