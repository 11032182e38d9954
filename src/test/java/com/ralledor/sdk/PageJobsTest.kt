/*
 * Checks the SDK's web pages, age badge, browser pages, share sheet, real-name check and
 * permission flow on the shared Robolectric host. Web pages are read from the WebView inside the
 * latest dialog. Browser pages and the share sheet are read from the next intent the activity
 * started. The permission flow builds PermissionActivity from that intent, then answers its guide
 * dialog or feeds it a permission result.
 */
package com.ralledor.sdk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.ralledor.core.entities.AgreementType
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.ShareContent
import com.ralledor.sdk.permission.PermissionActivity
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PageJobsTest : SdkTest() {
    /**
     * Returns the URL last loaded into a WebView that is the first child of the latest dialog's
     * content. It returns null when no dialog holds one.
     */
    private fun openedPage(): String? = (ShadowDialog.getLatestDialog()?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? WebView)
        ?.let { shadowOf(it).lastLoadedUrl }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start;
     * officialPagesOpenInTheBrowser relies on this to check two pages in turn.
     */
    private fun startedIntent(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun userCenterOpensThePlayersPage() {
        initialize()
        val player = login()
        NovaKit.showUserCenter(activity)
        assertEquals("${server.baseUrl}/pages/user-center?playerId=${player.playerId}", openedPage())
    }

    @Test
    fun customerServiceOpensOnlyWhenAllowed() {
        initialize("supportAllowed" to JsonPrimitive(false))
        NovaKit.showCustomerService()
        // The flag is read from the server config at initialize. Initializing again with true lets
        // the same call open the support page.
        assertNull(openedPage())
        initialize("supportAllowed" to JsonPrimitive(true))
        NovaKit.showCustomerService()
        assertTrue(openedPage()!!.startsWith("${server.baseUrl}/pages/support?playerId="))
    }

    @Test
    fun agreementOpensItsPage() {
        initialize()
        NovaKit.showAgreement(AgreementType.TERMS)
        assertEquals("${server.baseUrl}/pages/terms", openedPage())
    }

    @Test
    fun ageLimitBadgeShowsAtThePointThenGoes() {
        initialize()
        NovaKit.openAgeLimitView(activity, Point(30, 40))
        // The badge must be the only ImageView over the content, and its margins are the given
        // point: 30 left and 40 top.
        val badge = contentViews().filterIsInstance<ImageView>().single()
        assertEquals(30 to 40, (badge.layoutParams as ViewGroup.MarginLayoutParams).let { it.leftMargin to it.topMargin })
        NovaKit.closeAgeLimitView(activity)
        // Closing removes the badge view, so it is left with no parent.
        assertNull(badge.parent)
    }

    @Test
    fun officialPagesOpenInTheBrowser() {
        initialize()
        NovaKit.showOfficial()
        assertEquals("${server.baseUrl}/pages/official", startedIntent()?.dataString)
        NovaKit.showOfficialRecharge()
        assertEquals("${server.baseUrl}/pages/recharge", startedIntent()?.dataString)
    }

    @Test
    fun shareOpensTheSheetAndAnEmptyArrayRejects() {
        // Runs without initialize or login.
        val result = await(NovaKit.share(activity, ShareContent("Join me", "https://game.example/invite")))
        assertTrue(result.getOrThrow().shared)
        // The share chooser wraps the send intent in EXTRA_INTENT. The text sent joins the share
        // text and the link with one space.
        val sent = startedIntent()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Join me https://game.example/invite", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(await(NovaKit.share(activity, emptyArray<ShareContent>())).isFailure)
    }

    @Test
    fun realNameVerificationAcceptsAValidIdAndRejectsAnInvalidOne() {
        initialize()
        login()
        // The two id numbers differ only in their last character. The first is accepted, and the
        // second is rejected with Invalid id number.
        assertTrue(await(NovaKit.startRealNameVerification(RealNameCredentials("Li Lei", "11010519491231002X"))).isSuccess)
        assertEquals("Invalid id number", await(NovaKit.startRealNameVerification(RealNameCredentials("Li Lei", "110105194912310021"))).exceptionOrNull()?.message)
    }

    private fun permissionScreen(isGuide: Boolean): Pair<com.ralledor.core.utils.PromiseInterface<Unit>, Activity> {
        val promise = NovaKit.requestPermission(activity, arrayOf(Manifest.permission.CAMERA), isGuide, arrayOf("The camera scans codes."))
        // The request starts PermissionActivity through the host activity. Building that activity
        // from the started intent runs the screen that settles the promise.
        return promise to Robolectric.buildActivity(PermissionActivity::class.java, startedIntent()).setup().get()
    }

    @Test
    fun permissionShowsTheGuideResolvesWhenGrantedAndRejectsWhenDenied() {
        // With the permission granted, the guide's positive button leads to success. With it
        // denied, a PERMISSION_DENIED result fed to the screen with request code 1 rejects the
        // promise.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (granted, _) = permissionScreen(isGuide = true)
        assertEquals("The camera scans codes.", shadowOf(dialog()).message)
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(await(granted).isSuccess)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val (denied, screen) = permissionScreen(isGuide = false)
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(await(denied).isFailure)
    }
}
