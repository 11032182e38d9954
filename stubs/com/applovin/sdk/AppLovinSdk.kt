// Stand-in for the AppLovin SDK (not served here): one instance; initialize completes at once.
package com.applovin.sdk

import android.content.Context

object AppLovinSdk {
    val settings = AppLovinSdkSettings()
    var isInitialized = false
        private set
    fun getInstance(context: Context?) = this
    /**
     * Calls back synchronously here; the AppLovin SDK initializes in the background and calls back
     * later.
     */
    fun initialize(config: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener?) {
        isInitialized = true
        listener?.onSdkInitialized(AppLovinSdkConfiguration())
    }
    fun interface SdkInitializationListener { fun onSdkInitialized(configuration: AppLovinSdkConfiguration) }
}

class AppLovinSdkConfiguration

class AppLovinSdkSettings {
    var userIdentifier: String? = null
    fun setVerboseLogging(enabled: Boolean) {}
}

class AppLovinSdkInitializationConfiguration {
    class Builder {
        fun setMediationProvider(provider: String) = this
        fun build() = AppLovinSdkInitializationConfiguration()
    }
    companion object { fun builder(sdkKey: String) = Builder() }
}

object AppLovinSdkUtils { class Size(val width: Int, val height: Int) }
