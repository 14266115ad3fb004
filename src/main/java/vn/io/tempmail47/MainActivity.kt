/*
 * The launcher activity: its whole content is the app's root composable.
 */
package vn.io.tempmail47

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { (application as TempMailApp).AppRoot() }
    }
}
