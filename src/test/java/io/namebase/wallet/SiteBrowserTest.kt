/*
 * Drives SiteBrowser through MainActivity under Robolectric, with NativeCore shadowing the core's
 * external funs and ProxyOverrideFeature and ProxyOverrideController shadowing the WebView proxy
 * override. start() resets SiteBrowser's process-wide static fields and the shadows' companion
 * state, then builds a fresh activity whose onCreate attaches the browser. Tests then call open,
 * show, hide and the navigation methods, and play WebViewClient callbacks by hand through the
 * shadow WebView. They assert on the ordered Reports NativeCore keeps, on the armed ProxyConfig,
 * and on the view's visibility, layout and history. The order of open, callbacks and idle() is
 * part of what several tests check.
 */
package io.namebase.wallet

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import io.namebase.wallet.stubs.NativeCore
import io.namebase.wallet.stubs.NativeCore.Report
import io.namebase.wallet.stubs.ProxyOverrideController
import io.namebase.wallet.stubs.ProxyOverrideFeature
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SiteBrowserTest {
    /**
     * Reassigned when a test builds a second activity; end() destroys only the latest one.
     */
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * The same list object as NativeCore.reports, so clearing either clears both.
     */
    private val reports = NativeCore.reports
    /**
     * Re-reads SiteBrowser.webView on every use, so after another activity attaches it yields the
     * new surface; the !! throws while no surface exists.
     */
    private val view get() = SiteBrowser.webView!!
    private val client get() = shadowOf(view).webViewClient

    @Before
    fun start() {
        // The armed proxy and the CA anchor last as long as the process; each test starts a new one.
        ReflectionHelpers.setStaticField(SiteBrowser::class.java, "proxyReady", false)
        ReflectionHelpers.setStaticField(SiteBrowser::class.java, "proxyApplying", false)
        // With anchor null, the next TLS check must read the CA file again.
        ReflectionHelpers.setStaticField(SiteBrowser::class.java, "anchor", null)
        NativeCore.attachCount = 0
        // Defaults that let an open succeed: port 5380, a readable CA at ca.pem, a readable
        // config, and no handshake hosts; nativeVerdictFor answers 0 for any URL without a
        // verdict.
        NativeCore.proxyPort = 5380
        NativeCore.caCertPath = "$CERTS/ca.pem"
        NativeCore.configReadable = true
        NativeCore.handshakeHosts.clear()
        NativeCore.verdicts.clear()
        reports.clear()
        ProxyOverrideFeature.supported = true
        ProxyOverrideController.armed = null
        // setup() runs onCreate, which calls SiteBrowser.attach, so attachCount is 1 when each
        // test begins.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun end() {
        // Skipped when the test has already destroyed the activity itself, as the first test does.
        if (!activity.get().isDestroyed) activity.destroy()
    }

    /**
     * Runs all work queued on the main looper, including anything SiteBrowser posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens [url] as the core does, with the WebView playing a successful load. */
    private fun load(url: String, navigationId: Long) {
        SiteBrowser.open(url, navigationId)
        // Robolectric plays the page callbacks for the load; the next test shows they produce
        // three reports.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        idle()
    }

    /** Shows WELCOME, then opens DOCS with its page callbacks left for the test to play. */
    private fun leaveWelcomeForDocs() {
        SiteBrowser.show()
        load(WELCOME, 1)
        // Turns off the automatic callbacks, so the open of DOCS below triggers none and tests
        // deliver them by hand.
        shadowOf(view).performNoPageLoadClientCallbacks()
        SiteBrowser.open(DOCS, 2)
    }

    // --- the jobs ------------------------------------------------------------

    @Test
    @Suppress("DEPRECATION")
    fun startAttachesAndTheBackActionGoesBackInTheBrowserOnlyWhileItCan() {
        assertEquals(1, NativeCore.attachCount)
        SiteBrowser.show()
        SiteBrowser.open(WELCOME, 1)
        // Set before the load, so the report from the load carries canGoBack true to
        // MainActivity's listener.
        shadowOf(view).setCanGoBack(true)
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        idle()
        activity.get().onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(activity.get().isFinishing)
        SiteBrowser.hide()
        // Back now finishes the activity, so after hide the listener must hold false and back
        // falls through to super.
        activity.get().onBackPressed()
        assertTrue(activity.get().isFinishing)
        // Captured before destroy, so the asserts examine the surface that was attached.
        val surface = view
        activity.destroy()
        assertNull(surface.parent)
        assertTrue(shadowOf(surface).wasDestroyCalled())
    }

    @Test
    fun openLoadsThroughTheProxyAndReportsEachPageEventUnderItsNavigationId() {
        // Verdict 1 for WELCOME makes the final report verified; the two earlier reports are still
        // loading and unverified.
        NativeCore.verdicts[WELCOME] = 1
        load(WELCOME, 7)
        val proxy = ProxyOverrideController.armed!!
        // The rule points at the loopback address with NativeCore.proxyPort.
        assertEquals(listOf("127.0.0.1:5380"), proxy.proxyRules.map { it.url })
        assertEquals(listOf("localhost", "127.0.0.1", "tauri.localhost", "*.localhost"), proxy.bypassRules)
        assertEquals(WELCOME, view.url)
        assertEquals(listOf(true to false, true to false, false to true), reports.map { it.loading to it.verified })
        assertTrue(reports.all { it.url == WELCOME && it.navigationId == 7L && it.failure == null })
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun setFramePlacesTheViewInPixelsAndRaisesSizesUnderOne() {
        load(WELCOME, 1)
        SiteBrowser.setFrame(10.75, 20.0, 0.5, 0.0)
        val params = view.layoutParams as FrameLayout.LayoutParams
        // xhdpi scales by 2: 10.75 becomes 21.5 and lands as 21, 20 becomes 40, and widths 0.5 and
        // 0 are raised to 1 dp, that is 2 px.
        assertEquals(listOf(21, 40, 2, 2), listOf(params.leftMargin, params.topMargin, params.width, params.height))
    }

    @Test
    fun showRevealsThePageOrAwaitsItsReplacementAndHideHidesIt() {
        load(WELCOME, 1)
        // A load with no show leaves the view GONE.
        assertEquals(View.GONE, view.visibility)
        SiteBrowser.show()
        assertEquals(View.VISIBLE, view.visibility)
        // show reports the current page again under its id, as not loading.
        assertEquals(Report(WELCOME, 1, false, false, false, false, false), reports.last())
        SiteBrowser.hide()
        assertEquals(View.GONE, view.visibility)
        load(DOCS, 2)
        assertEquals(View.GONE, view.visibility)
        // Open then show before the callbacks run: the view waits INVISIBLE until idle delivers
        // the new page.
        SiteBrowser.open(WELCOME, 3)
        SiteBrowser.show()
        assertEquals(View.INVISIBLE, view.visibility)
        idle()
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun stopReportsNotLoadingAndTheErrorItRaisesIsNoFailure() {
        SiteBrowser.open(WELCOME, 3)
        // No callbacks are played, so the page is still loading when stop arrives.
        idle()
        SiteBrowser.stop()
        assertEquals(Report(WELCOME, 3, false, false, false, false, false), reports.last())
        client.onReceivedError(view, request(WELCOME), error("net::ERR_ABORTED"))
        assertTrue(reports.none { it.failure != null })
    }

    @Test
    fun backForwardAndReloadDriveTheView() {
        load(WELCOME, 1)
        // Builds a two-entry history so back and forward have somewhere to go.
        shadowOf(view).pushEntryToHistory(WELCOME)
        shadowOf(view).pushEntryToHistory(DOCS)
        SiteBrowser.back()
        assertEquals(WELCOME, view.url)
        SiteBrowser.forward()
        assertEquals(DOCS, view.url)
        SiteBrowser.reload()
        assertEquals(1, shadowOf(view).reloadInvocations)
    }

    @Test
    fun openExternalHandsOnlyWebUrlsWithAHostToTheSystemBrowser() {
        assertTrue(SiteBrowser.openExternal("https://docs.hns/guide"))
        val intent = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(Uri.parse("https://docs.hns/guide"), intent.data)
        assertFalse(SiteBrowser.openExternal("ftp://docs.hns/guide"))
        assertFalse(SiteBrowser.openExternal("https:///guide"))
        assertNull(shadowOf(activity.get()).nextStartedActivity)
    }

    @Test
    fun isAvailableFollowsTheProxyOverrideSupport() {
        assertTrue(SiteBrowser.isAvailable())
        ProxyOverrideFeature.supported = false
        assertFalse(SiteBrowser.isAvailable())
    }

    @Test
    fun aTlsErrorProceedsForAHandshakeHostsLeafUnderTheConfiguredCa() {
        NativeCore.handshakeHosts += "welcome.hns"
        load(WELCOME, 1)
        assertEquals("proceed", decide())
    }

    @Test
    fun attachingAnotherActivityDropsTheOldSurfaceAndItsQueuedWork() {
        load(WELCOME, 1)
        val old = view
        // The open of DOCS is queued; a new activity attaches before idle, and no DOCS report
        // follows, so that queued work is dropped.
        SiteBrowser.open(DOCS, 2)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(reports.none { it.url == DOCS })
        assertNull(old.parent)
        assertTrue(shadowOf(old).wasDestroyCalled())
        load(DOCS, 3)
        // The new surface hangs on the new activity's decor view.
        assertEquals(activity.get().window.decorView, view.parent)
    }

    // --- the rules the jobs rest on ----------------------------------------

    @Test
    fun aFailedProxyArmReportsTheOpenAndNeverLoadsItAsDoesAnUnreadableConfig() {
        val cases =
            listOf<Pair<() -> Unit, String>>(
                { NativeCore.proxyPort = null } to "the resolving proxy is not ready",
                { ProxyOverrideFeature.supported = false } to "this Android WebView cannot use the resolving proxy",
                { NativeCore.proxyPort = 70000 } to "the resolving proxy could not be configured",
            )
        for ((fault, reason) in cases) {
            // Resets state and builds a fresh activity, so each case sees only its own report.
            start()
            fault()
            SiteBrowser.open(WELCOME, 4)
            idle()
            assertEquals(listOf(Report(WELCOME, 4, false, false, false, false, false, reason)), reports)
            // A failed arm keeps no pending open to replay later.
            assertNull(SiteBrowser.pendingOpen)
            assertNull(SiteBrowser.webView?.url)
        }
        // The surface outlives the failed arm, and the next open arms the proxy again.
        NativeCore.proxyPort = 5380
        load(DOCS, 6)
        assertEquals(DOCS, view.url)
        start()
        NativeCore.configReadable = false
        SiteBrowser.open(WELCOME, 5)
        // With the config unreadable, nativeBrowsingConfig returns nothing, and the failure is
        // reported at once, with no idle.
        assertEquals(listOf(Report(WELCOME, 5, false, false, false, false, false, "the browser surface could not be created")), reports)
    }

    @Test
    fun laterOpensReuseTheArmedProxyAndTheSameUrlReloads() {
        load(WELCOME, 1)
        // Clearing armed shows whether a later open arms again; it stays null, because the
        // readiness from the first open persists.
        ProxyOverrideController.armed = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        load(DOCS, 2)
        assertNull(ProxyOverrideController.armed)
        assertEquals(DOCS, view.url)
        SiteBrowser.open(DOCS, 3)
        // Opening the URL already shown reloads the page rather than loading it again.
        assertEquals(1, shadowOf(view).reloadInvocations)
    }

    @Test
    fun lateCallbacksOfTheLeftPageKeepItsIdAndDoNotRevealTheNewOne() {
        leaveWelcomeForDocs()
        reports.clear()
        client.onPageStarted(view, DOCS, null)
        client.onPageStarted(view, WELCOME, null)
        client.onPageCommitVisible(view, WELCOME)
        client.onPageFinished(view, WELCOME)
        assertEquals(View.INVISIBLE, view.visibility)
        // DOCS's start carries id 2 while WELCOME's late callbacks keep id 1, and WELCOME's commit
        // does not reveal the view.
        assertEquals(listOf(2L, 1L, 1L), reports.map { it.navigationId })
        client.onPageCommitVisible(view, DOCS)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(2L, reports.last().navigationId)
    }

    @Test
    fun onlyTheCurrentMainFrameErrorFailsTheNavigationAndHidesTheView() {
        leaveWelcomeForDocs()
        client.onPageStarted(view, DOCS, null)
        // A subframe error and an ERR_ABORTED on the page being left raise no failure.
        client.onReceivedError(view, request(DOCS, mainFrame = false), error("net::ERR_FAILED"))
        client.onPageStarted(view, WELCOME, null)
        client.onReceivedError(view, request(WELCOME), error("net::ERR_ABORTED"))
        assertTrue(reports.none { it.failure != null })
        SiteBrowser.open(DOCS, 3)
        client.onPageStarted(view, DOCS, null)
        client.onReceivedError(view, request(DOCS), error("net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(View.GONE, view.visibility)
        // A main-frame error on the current navigation hides the view and reports its description
        // as the failure under id 3.
        assertEquals(Report(DOCS, 3, false, false, false, false, false, "net::ERR_NAME_NOT_RESOLVED"), reports.last())
    }

    @Test
    fun aTlsErrorCancelsInEveryOtherCase() {
        NativeCore.handshakeHosts += "welcome.hns"
        NativeCore.caCertPath = "$CERTS/missing.pem"
        load(WELCOME, 1)
        // The CA file is missing, so even a handshake host is cancelled.
        assertEquals("cancel", decide())
        // With no anchor yet, the next TLS error reads the CA file anew.
        NativeCore.caCertPath = "$CERTS/ca.pem"
        // A host that is not a handshake host is cancelled.
        assertEquals("cancel", decide(url = "https://bank.example/"))
        // An extra error kind besides untrusted is cancelled.
        assertEquals("cancel", decide(extraError = SslError.SSL_IDMISMATCH))
        // A leaf other than leaf.pem is cancelled.
        assertEquals("cancel", decide(leaf = "other.pem"))
        val staleClient = client
        val staleView = view
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        load(WELCOME, 2)
        // The client of a replaced surface cancels even for a handshake host.
        assertEquals("cancel", decide(staleClient, staleView))
    }

    /** What the browser answers to a TLS error on [url] whose certificate is the PEM [leaf]. */
    private fun decide(
        client: WebViewClient = this.client,
        view: WebView = this.view,
        leaf: String = "leaf.pem",
        url: String = WELCOME,
        extraError: Int = SslError.SSL_UNTRUSTED,
    ): String {
        // Stays "none" if the client calls neither proceed nor cancel.
        var answer = "none"
        val handler =
            object : SslErrorHandler() {
                override fun proceed() {
                    answer = "proceed"
                }

                override fun cancel() {
                    answer = "cancel"
                }
            }
        val certificate =
            File("$CERTS/$leaf").inputStream().use {
                CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
            }
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate(certificate), url)
        // With the default extraError, this adds SSL_UNTRUSTED again, leaving untrusted as the
        // only error.
        error.addError(extraError)
        client.onReceivedSslError(view, handler, error)
        return answer
    }

    /**
     * Only the URL and the main-frame flag vary; the other members are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)

            override fun isForMainFrame() = mainFrame

            override fun isRedirect() = false

            override fun hasGesture() = false

            override fun getMethod() = "GET"

            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    private fun error(description: String) =
        object : WebResourceError() {
            // Only the description varies, and it becomes the failure reason in the reports.
            override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN

            override fun getDescription() = description
        }

    private companion object {
        /**
         * A relative path, resolved against the working directory of the test run.
         */
        const val CERTS = "src/test/resources/certs"
        const val WELCOME = "https://welcome.hns/"
        const val DOCS = "https://docs.hns/"
    }
}
