/*
 * Sets up a small SDK demo screen. The application object passes its creation to NovaKit. The
 * activity builds an ad button above a text log, then chains SDK calls through promises:
 * initialize, then login, then role and event setup. The button is enabled only at the end of that
 * chain. Each failure branch writes its message to the log and stops the chain. Every outcome goes
 * through show, which writes the line both on screen and to standard output.
 */
package com.ralledor.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ralledor.core.entities.ServerType
import com.ralledor.sdk.NovaKit

/**
 * The game's application: hands its start to the SDK.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NovaKit.onApplicationCreate(this)
    }
}

/**
 * A small game screen: starts the SDK, logs in, sets the role, logs an event, and shows a rewarded
 * ad when the player asks; what comes back is shown on screen.
 */
class ExampleGameActivity : Activity() {
    lateinit var log: TextView
    lateinit var watchAd: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log = TextView(this)
        watchAd = Button(this).apply {
            text = "Watch ad"
            // Stays disabled until the login callback enables it at the end of the chain.
            isEnabled = false
            setOnClickListener { showAd() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(watchAd)
            addView(log)
        })
        NovaKit.initialize(application, isDebug = false).then {
            show("initialized")
            NovaKit.login(this).then { player ->
                show("player id: ${player.playerId} (first login: ${player.isFirstLogin})")
                NovaKit.setRoleInfo("role-1", "Hero", "server-1", "First", ServerType.NORMAL, 1, 0, 100, player.isFirstLogin)
                NovaKit.logEvent("example_started", mapOf("player_id" to player.playerId), 8)
                watchAd.isEnabled = true
            }.otherwise { show("login failed: ${it.message}") }
        }.otherwise { show("initialize failed: ${it.message}") }
    }

    private fun showAd() {
        NovaKit.showRewardedAd("rewarded", "example", "chest-1")
            .then { show("AdResult: unit ${it.params.unitId} through ${it.params.mediation}, placement ${it.params.placement}") }
            .otherwise { show("ad failed: ${it.message}") }
    }

    /**
     * Appends rather than replaces, so the log keeps every result in order; ExampleHost searches
     * this text for "AdResult".
     */
    private fun show(line: String) {
        log.append(line + "\n")
        println(line)
    }
}
