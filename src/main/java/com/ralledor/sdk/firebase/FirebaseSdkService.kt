/*
 * Wraps Firebase Analytics, Crashlytics and Messaging, plus the advertising ID lookup, in one
 * singleton, and runs most public calls only after a Play Services availability check.
 * isGooglePlayAvailable caches a true result in playAvailable, so later checks are a field read,
 * but a false result is not cached and is checked again on every call. The Analytics instance is
 * created lazily by getFirebaseAnalytics, and logEvent, logRevenue and setUserId only reach
 * Analytics once that has run; setConsent goes through Firebase.analytics directly. Both the
 * availability check and Analytics creation need AdapterUtil to report the Application as
 * initialised.
 */
package com.ralledor.sdk.firebase

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralledor.core.SdkContext
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.common.bridge.AdapterUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Firebase 服务管理类
 *
 * 包含 Firebase 相关 API 和模块, 包括推送, 数据分析, 崩溃收集
 */
internal object FirebaseSdkService {
    /**
     * Log TAG
     */
    private const val TAG = "FirebaseSdk"

    /**
     * Firebase Analytics
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * 获取 Firebase Analytics 实例, 首次调用且 Application 已初始化时创建
     */
    fun getFirebaseAnalytics(): FirebaseAnalytics? {
        // Until the Application is initialised this returns null without caching anything, so a
        // later call retries the creation.
        if (firebaseAnalytics == null && AdapterUtil.isInitApplication()) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(AdapterUtil.application)
        }
        return firebaseAnalytics
    }

    /**
     * Volatile so that a true written on one thread, such as the IO coroutine's caller, is seen by
     * other threads. Within this object only isGooglePlayAvailable writes it, and only ever with
     * true.
     */
    @Volatile
    var playAvailable: Boolean = false

    /**
     * 异步获取 GAID
     */
    fun getAdIDbyCoroutine(context: Context) {
        // The availability check runs on the caller's thread, and the whole lookup is skipped when
        // it fails. The blocking fetchAdId call runs in a coroutine on the IO dispatcher, in a new
        // scope.
        safeCallIfGooglePlayAvailable {
            CoroutineScope(Dispatchers.IO).launch {
                fetchAdId(context)
            }
        }
    }

    /**
     * Reads the advertising id (a blocking call, so off the main thread) and keeps it for the device.
     */
    fun fetchAdId(context: Context) {
        try {
            // Only a non-null id is stored under the key "adId", so a null id leaves any earlier
            // stored value in place.
            AdvertisingIdClient.getAdvertisingIdInfo(context).id?.let { SdkContext.localStorage.setString("adId", it) }
        } catch (e: Exception) {
            // Every exception is logged and swallowed, so the caller gets no failure signal.
            Log.e(TAG, "FirebaseSdk -> fetchAdId() -> exception：$e")
        }
    }

    /**
     * 获取推送 Token
     */
    fun getPushToken() {
        try {
            // The token arrives later through PushTokenListener. This method returns before the
            // task completes and hands nothing back itself.
            safeCallIfGooglePlayAvailable {
                // 使用的是 FirebaseMessaging 获取token；而非 GoogleCloudMessaging
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener(PushTokenListener())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isGooglePlayAvailable(): Boolean {
        // A cached true returns at once, without querying GoogleApiAvailability again.
        if (playAvailable) {
            Log.e(TAG, "FirebaseSdk -> isGooglePlayAvailable() -> cache value: $playAvailable")
            return true
        }

        // With no Application there is no Context to query. This returns false without caching, so
        // a call made after initialisation can still succeed.
        if (!AdapterUtil.isInitApplication()) {
            return false
        }

        try {
            val context = AdapterUtil.application
            val googleApi = GoogleApiAvailability.getInstance()
            // Only ConnectionResult.SUCCESS counts as available. Any other status, for example an
            // update being required, gives false.
            val result: Boolean = googleApi.isGooglePlayServicesAvailable(
                context
            ) == ConnectionResult.SUCCESS

            if (result) {
                playAvailable = true
                Log.e(TAG, "FirebaseSdk -> isGooglePlayAvailable() -> Google Play Services is available.")
            }
            return result
        } catch (e: Exception) {
            // Any exception during the query is treated as unavailable.
            Log.e(TAG, "FirebaseSdk -> isGooglePlayAvailable() -> exception：$e")
            e.printStackTrace()
            return false
        }
    }

    /**
     * 上报运行时错误日志
     *
     * @param error 错误信息
     */
    fun logCrash(error: String) {
        safeCallIfGooglePlayAvailable {
            try {
                // Crashlytics keeps log lines and attaches them to later crash reports; this does
                // not send a separate event.
                Firebase.crashlytics.log(error)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 上报 Firebase 事件
     *
     * @param name 事件名
     * @param params 事件数据, 非基础数据类型的值会被舍弃
     */
    fun logEvent(name: String, params: Map<String, Any?>?) {
        safeCallIfGooglePlayAvailable {
            try {
                mdebug("Firebase 准备上报事件：$name")
                // A bundle is built even when params is null, so the event is still sent with no
                // parameters.
                val bundle = Bundle()

                if (params != null) {
                    for ((key, value) in params) {
                        // Values are matched by their runtime type. For example, mapOf("level" to
                        // 5, "tags" to listOf(1)) puts level as an Int and drops tags with a
                        // warning. Null, Short and Byte values also fall through to else and are
                        // dropped.
                        when (value) {
                            is String -> {
                                bundle.putString(key, value)
                            }

                            is Boolean -> {
                                bundle.putBoolean(key, value)
                            }

                            is Int -> {
                                bundle.putInt(key, value)
                            }

                            is Long -> {
                                bundle.putLong(key, value)
                            }

                            is Char -> {
                                bundle.putChar(key, value)
                            }

                            is Float -> {
                                bundle.putFloat(key, value)
                            }

                            is Double -> {
                                bundle.putDouble(key, value)
                            }

                            else -> {
                                mwarning("LogEvent", "向Firebase上报${name}时，键(${key})对应的值(value)不是基础数据类型，上报时将被舍弃")
                            }
                        }
                    }
                }

                // Does nothing if getFirebaseAnalytics() has not yet created the instance.
                firebaseAnalytics?.logEvent(name, bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 上报登录事件
     *
     * @param platform 登录方式
     */
    fun logLoginEvent(platform: String) {
        safeCallIfGooglePlayAvailable {
            try {
                // logEvent runs the availability check again, but by then the check is a cached
                // field read.
                logEvent("login", mapOf("method" to platform))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * 收入上报 Firebase 事件"purchase"
     *
     * @param price 该笔订单金额
     * @param currency 币种
     * @param orderId 订单号
     */
    fun logRevenue(price: Double, currency: String, orderId: String) {
        safeCallIfGooglePlayAvailable {
            mdebug("Firebase 准备上报收入事件 $price $currency")
            try {
                val bundle = Bundle()
                // These are the standard parameters of the Analytics purchase event. For example,
                // price 4.99 with currency "USD" sends value 4.99 in that currency.
                bundle.putString("transaction_id", orderId)
                bundle.putString("currency", currency)
                bundle.putDouble("value", price)
                firebaseAnalytics?.logEvent("purchase", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 设置用户权限（根据用户选择）
     *
     * 权限介绍
     * - AD_STORAGE: 广告后台统计
     * - ANALYTICS_STORAGE: 用户行为分析设置
     * - AD_USER_DATA: 数据分析收集
     * - AD_PERSONALIZATION: 视频广告投放
     *
     * @param analyticsStorage true: 允许后台统计
     * @param adStorage true: 允许用户行为和广告消费数据的统计
     * @param adUserData true: 允许个人识别信息, Email, PhoneID, UserID等传给google广告平台
     * @param adPersonalization true: 允许发放个性化的广告(Remarketing)
     */
    fun setConsent(
        adStorage: Boolean,
        analyticsStorage: Boolean,
        adUserData: Boolean,
        adPersonalization: Boolean
    ) {
        safeCallIfGooglePlayAvailable {
            try {
                // All four consent types are set on every call, each GRANTED when its flag is true
                // and DENIED otherwise. Because this uses Firebase.analytics, it works even before
                // getFirebaseAnalytics has run.
                Firebase.analytics.setConsent(
                    mapOf(
                        ConsentType.AD_STORAGE to
                                (if (adStorage) ConsentStatus.GRANTED else ConsentStatus.DENIED),
                        ConsentType.ANALYTICS_STORAGE to
                                (if (analyticsStorage) ConsentStatus.GRANTED else ConsentStatus.DENIED),
                        ConsentType.AD_USER_DATA to
                                (if (adUserData) ConsentStatus.GRANTED else ConsentStatus.DENIED),
                        ConsentType.AD_PERSONALIZATION to
                                (if (adPersonalization) ConsentStatus.GRANTED else ConsentStatus.DENIED)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 设置用户ID
     * 从SdkCore获取账户信息并设置到Firebase
     */
    fun setUserId() {
        safeCallIfGooglePlayAvailable {
            try {
                // Without sdkCore the labelled return leaves the block. With no current player
                // nothing is sent, so a user ID set earlier is not cleared.
                val sdkCore = AdapterUtil.sdkCore ?: return@safeCallIfGooglePlayAvailable
                val currentPlayer = sdkCore.currentPlayer
                if (currentPlayer != null) {
                    firebaseAnalytics?.setUserId(currentPlayer.playerId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Inline, so the block runs in the caller's frame and can exit early with a labelled return,
     * as setUserId does.
     */
    private inline fun safeCallIfGooglePlayAvailable(block: () -> Unit) {
        if (isGooglePlayAvailable()) {
            block()
        }
    }
}
