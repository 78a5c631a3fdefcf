package io.namebase.wallet

import android.os.Looper
import io.namebase.wallet.stubs.NativeCore
import io.namebase.wallet.stubs.ProxyOverrideController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity and does the core's part for each URL in -Durls, with
 * Robolectric's WebView playing successful loads. Run it with `mvn -q test -Dtest=Start -Durls=...`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        NativeCore.proxyPort = 5380
        Robolectric.buildActivity(MainActivity::class.java).setup()
        SiteBrowser.setFrame(0.0, 0.0, 360.0, 640.0)
        System.getProperty("urls", "").split(' ').filter { it.isNotEmpty() }.forEachIndexed { index, url ->
            SiteBrowser.open(url, index + 1L)
            shadowOf(SiteBrowser.webView).performSuccessfulPageLoadClientCallbacks()
            SiteBrowser.show()
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("proxy rule: " + ProxyOverrideController.armed?.proxyRules?.joinToString { it.url })
        NativeCore.reports.forEach { println(it) }
    }
}
