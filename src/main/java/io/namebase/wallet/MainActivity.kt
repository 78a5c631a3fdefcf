package io.namebase.wallet

import android.app.Activity
import android.os.Bundle

/**
 * The launcher: the in-app browser lives in this Activity's window.
 */
class MainActivity : Activity() {
    private var browserCanGoBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteBrowser.attach(this)
        // Set after attach, which clears the listener of a previous Activity.
        SiteBrowser.onCanGoBackChanged = { browserCanGoBack = it }
    }

    @Deprecated("The system back action still arrives here for this target SDK.")
    override fun onBackPressed() {
        if (browserCanGoBack) SiteBrowser.back() else super.onBackPressed()
    }

    override fun onDestroy() {
        SiteBrowser.detach(this)
        super.onDestroy()
    }
}
