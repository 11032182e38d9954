package com.ralledor.sdk.ads

import android.app.Application
import android.content.pm.PackageItemInfo
import android.util.Log
import com.ralledor.core.AdShowHandler
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.utils.PromiseState

/**
 * What Admob and AppLovinMax share: the debug flag, the application, logging and the unit-id lookups.
 */
open class MediationUtils(val mediation: AdMediation) {
    var debug = false

    var application: Application? = null

    val TAG = "[Nova] ${mediation.platform}"

    fun printLog(msg: String) {
        if (debug) Log.d(TAG, msg)
    }

    /**
     * True once the app-open limit since first init has passed: the rule AdShowHandler applies to an app-open show.
     */
    fun checkAppOpenIsPreload(): Boolean =
        AdShowHandler.prepareAdCustomerData("", AdType.APPOPEN, "").state == PromiseState.FULFILLED

    /**
     * The token's unit ids for adType plus the comma list in the metaDataKey meta-data, trimmed, non-empty, distinct.
     */
    fun fetchUnitIds(applicationInfo: PackageItemInfo, token: ThirdPartyTokens?, adType: AdType, metaDataKey: String): List<String> =
        (token?.findAllAdUnitId(adType, mediation).orEmpty() + applicationInfo.metaData?.getString(metaDataKey, "").orEmpty().split(','))
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    fun <T> getOrCreateSafe(map: MutableMap<String, T>, key: String, create: () -> T): T = synchronized(map) { map.getOrPut(key, create) }
}
