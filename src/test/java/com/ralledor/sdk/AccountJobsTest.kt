/*
 * Drives the SDK end to end against the test server: initialize, guest and refresh-token login,
 * account switching and binding, deregistration, role info and live getters. Dialogs are answered
 * through Robolectric shadows by clicking list items or buttons. Activities the SDK starts are
 * built with Robolectric from the next started intent so their flows can finish.
 */
package com.ralledor.sdk

import android.app.AlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ralledor.core.SdkContext
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.ServerType
import com.ralledor.core.globals.Language
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.ads.admob.Admob
import com.ralledor.sdk.ads.max.AppLovinMax
import com.ralledor.sdk.common.bridge.AdapterUtil
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountJobsTest : SdkTest() {
    private fun storage(key: String) = SdkContext.localStorage.getString(key)

    @Test
    fun initializeLoadsConfigStartsMediationsAndKeepsFirstInitTime() {
        // The remote value 120 is expected to be copied into local storage as the string "120".
        initialize("appOpenAdLimitTimes" to JsonPrimitive(120))
        assertTrue(NovaKit.trackingKit != null && AdapterUtil.remoteConfig != null)
        assertEquals("120", storage("appOpenAdLimitTimes"))
        // Admob starts asynchronously, so the test polls, while AppLovin Max must stay off.
        waitFor { Admob.isInitialized.get() }
        assertFalse(AppLovinMax.isInitialized.get())
        // firstInitTime is written by the first initialize and left alone afterwards: after it is
        // overwritten with "1", a second initialize keeps "1".
        val first = storage("firstInitTime")
        SdkContext.localStorage.setString("firstInitTime", "1")
        initialize()
        assertTrue(first.toLong() > 0)
        assertEquals("1", storage("firstInitTime"))
    }

    @Test
    fun initializeRejectsWhenTheServerRefuses() {
        // With the server stopped, initialize must settle as a failure.
        server.stop()
        assertTrue(await(NovaKit.initialize(app, false)).isFailure)
    }

    @Test
    fun loginMakesAGuestThenReturnsTheSamePlayer() {
        initialize()
        val first = login()
        // The first login creates a device player. The second returns the same playerId with
        // isFirstLogin false.
        assertTrue(first.isFirstLogin)
        assertEquals("device", first.platform)
        val again = login()
        assertEquals(first.playerId, again.playerId)
        assertFalse(again.isFirstLogin)
        assertTrue(firebaseEvents.containsAll(listOf("sdkUserLogin", "sdkRegistration", "login")))
    }

    @Test
    fun expiredRefreshTokenOffersHistoryThenTheLoginView() {
        // Refresh tokens expire at once, so the second login shows the history list: the one
        // stored account plus the "other" entry gives 2 items.
        server.refreshTokenLifetimeSec = 0
        initialize()
        val first = login()
        val second = NovaKit.login(activity)
        assertEquals(2, dialog().listView.adapter.count)
        // Item 1 is the "other" entry, which opens the login view. Item 0 there is guest, which
        // returns the same device player.
        shadowOf(dialog()).clickOnItem(1)
        shadowOf(dialog()).clickOnItem(0)
        assertEquals(first.playerId, await(second).getOrThrow().playerId)
    }

    @Test
    fun switchAccountOffersHistoryOnlyWhenAllowed() {
        initialize()
        val player = login()
        // With history allowed, item 0 is the stored account, and switching logs back into it.
        val switched = NovaKit.switchAccount()
        shadowOf(dialog()).clickOnItem(0)
        assertEquals(player.playerId, await(switched).getOrThrow().playerId)

        initialize("loginHistoryAllowed" to JsonPrimitive(false))
        NovaKit.switchAccount()
        // With loginHistoryAllowed false, the login view appears instead, with its three
        // platforms: guest, email and Google.
        assertEquals(3, dialog().listView.adapter.count)
    }

    @Test
    fun connectBindsEmailToTheSamePlayerAndRefusesAWrongPassword() {
        initialize()
        val player = login()
        val connected = NovaKit.connectAccount(activity, ConnectPlatform.EMAIL)
        // connectAccount starts BindFragmentActivity, and building it from the started intent lets
        // the bind flow run.
        Robolectric.buildActivity(BindFragmentActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        fillEmail("a@b.c", "secret1")
        val bound = await(connected).getOrThrow()
        // Binding keeps the player id and changes the platform to email.
        assertEquals(player.playerId to "email", bound.playerId to bound.platform)
        assertTrue("sdkConnected" in firebaseEvents)

        post("/auth/token", """{"platform":"email","platformCredentials":{"email":"x@y.z","password":"right"}}""")
        val refused = NovaKit.connectAccount(activity, ConnectPlatform.EMAIL)
        Robolectric.buildActivity(BindFragmentActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        fillEmail("x@y.z", "wrong")
        assertEquals("Wrong email or password", await(refused).exceptionOrNull()?.message)

        // Google sign-in returns this configured account without UI. It is reset at the end so
        // later tests see no account.
        GoogleSignIn.configuredAccount = GoogleSignInAccount("g1", "google-id-1", "g@y.z", "Gee")
        val google = NovaKit.connectAccount(activity, ConnectPlatform.GOOGLE)
        Robolectric.buildActivity(BindFragmentActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        assertEquals(player.playerId to "google", await(google).getOrThrow().let { it.playerId to it.platform })
        GoogleSignIn.configuredAccount = null
    }

    @Test
    fun deregisterConfirmsShowsTheAnswerAndSignsOut() {
        initialize()
        login()
        NovaKit.deregisterAccount()
        // The negative button cancels, so the player remains.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertNotNull(NovaKit.currentPlayer)
        NovaKit.deregisterAccount()
        click(AlertDialog.BUTTON_POSITIVE)
        // After confirming, the server's answer appears as a new dialog, and its OK completes the
        // sign-out.
        waitFor { shadowOf(dialog()).message == "Your account will be deleted in 7 days." }
        click(AlertDialog.BUTTON_POSITIVE)
        assertNull(NovaKit.currentPlayer)
    }

    @Test
    fun roleInfoIsDroppedBeforeInitializeAndHeldAfter() {
        // Before initialize the role info is dropped. After it, the info is held and also sent to
        // TD as the role_id user property.
        NovaKit.setRoleInfo("r1", "Hero", "s1", "One", ServerType.NORMAL, 3, 1, 10, true)
        assertNull(SdkContext.gameRole)
        initialize()
        NovaKit.setRoleInfo("r1", "Hero", "s1", "One", ServerType.NORMAL, 3, 1, 10, true)
        assertEquals("r1", SdkContext.gameRole?.roleId)
        assertEquals("r1", cn.thinkingdata.android.ThinkingAnalyticsSDK.sharedInstance(app, "", "").userProperties.getString("role_id"))
    }

    @Test
    fun currentValuesAreLive() {
        assertNull(NovaKit.currentPlayer)
        assertNull(NovaKit.trackingKit)
        initialize()
        // initialize alone does not log anyone in.
        assertNull(NovaKit.currentPlayer)
        assertEquals(login().playerId, NovaKit.currentPlayer?.playerId)
        NovaKit.currentLanguage = Language.ENGLISH
        assertEquals(Language.ENGLISH, NovaKit.currentLanguage)
        assertNotNull(NovaKit.sharingData)
        var background = false
        NovaKit.backgroundEvents.onEnterBackground = { background = true }
        // Stopping the only started activity brings the started count to zero, which fires
        // onEnterBackground.
        host.pause().stop()
        assertTrue(background)
    }
}
