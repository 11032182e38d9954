package com.ralledor.sdk.ads.admob

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.sdk.ads.AdTypeUtils
import com.ralledor.sdk.ads.CachedAd
import com.ralledor.sdk.common.core.runtime.NovaApplication
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 通用广告管理基类。<br>
 *
 * - 封装加载生命周期、缓存队列、锁管理。<br>
 * - 子类负责实际 SDK 调用与回调监听。<br>
 *
 * Generic ad manager base with lifecycle + cache queue + lock handling. Subclasses implement actual SDK calls.
 */
abstract class BaseAdManager<T : Any>(
    protected val application: Application,
    protected val mediation: AdMediation = AdMediation.ADMOB,
    protected val adType: AdType = AdType.REWARDED,
    unitId: String,
    private val initialRetryDelayMs: Long = 1_000L,
    private val maxRetryDelayMs: Long = 30_000L,
    private val adTtlMs: Long = 60 * 60_000L,
    private val loadTimeoutMs: Long = 15_000L,
    private val maxRetryAttempts: Int = 10,
) : AdTypeUtils(), ComponentCallbacks2 {

    /**
     * The current unitId goes into every event info built after a change, so changing it mid-show
     * mixes ids.
     */
    var unitId = unitId

    /**
     * 后台持续时长（毫秒）
     */
    @Volatile
    var backgroundDurationMs: Long = 0
        /**
         * Writes from outside happen only through resetBackgroundDuration.
         */
        private set
    /**
     * 最近一次 App 进入后台的时间戳，用于计算持续时长
     */
    @Volatile
    private var enterBackgroundAt: Long = 0

    /**
     * This is the single in-flight load shared by ensureLoaded callers. It is read and replaced
     * under the mutex.
     */
    private var loadJob: Deferred<T?>? = null

    /**
     * 子类名称，用于日志输出
     */
    protected open val logTag: String = this::class.java.simpleName

    /**
     * 主协程作用域
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * 后台协程作用域
     */
    private val trimScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * 同步锁
     */
    protected val mutex = Mutex()

    /**
     * 缓存队列
     */
    private val maxCounts = 2
    /**
     * The queue holds at most maxCounts ads, with the oldest at the head, which is shown first.
     */
    private val adQueue = ArrayDeque<CachedAd<T>>(maxCounts)

    /**
     * The default handler builds event info from the current unitId and forwards it to onAdLoaded.
     */
    var onLoadSuccess: (adSourceName: String, adSourceInstanceId: String, adSourceInstanceName: String, adSourceId: String, attempt: Int, loadTime: Double) -> Unit =
        { adSourceName, adSourceInstanceId, adSourceInstanceName, adSourceId, attempt, loadTime ->
            /**
             * 加载成功回调
             * @param adSourceName 广告来源类型，便于统计广告平台。
             * @param adSourceInstanceId 广告实例ID
             * @param adSourceInstanceName 广告来源名字
             * @param adSourceId 广告来源ID
             * @param loadTime 加载耗时（秒）
             */
            val eventInfo = AdEventInfo(mediation, adType, this.unitId)
            eventInfo.adNetworkName = adSourceName
            eventInfo.dspId = adSourceInstanceId
            eventInfo.dspName = adSourceInstanceName
            eventInfo.creativeId = adSourceId
            this.onAdLoaded(eventInfo, attempt, loadTime)
        }
    var onLoadFailed: (code: Int, subCode: Int, message: String?) -> Unit =
        { code, subCode, message ->
            /**
             * 加载失败回调
             * @param message 错误信息
             */
            val eventInfo = AdEventInfo(mediation, adType, this.unitId)
            this.onAdLoadFailed(eventInfo, code, subCode, message ?: "")

            // Check for frequency cap error after treating it as a general load failure.
            if (adType === AdType.APPOPEN && checkFrequencyCapReached(message)) {
                // Only app-open ads set the cap flag. The failure is still reported first as a
                // normal load failure.
                isFrequencyCapReached.set(true)
            }
        }


    /**
     * A display failure clears the showing state so later show calls are accepted, then refills
     * the queue.
     */
    var onDisplayFailed: (adError: AdError) -> Unit = { adError ->
        isShowing.set(false)
        eventInfo?.let {
            this.onAdDisplayFailed(it, adError.code, adError.message)
        }
        this.ensureLoaded()
    }

    var onDisplayed: () -> Unit = {
        eventInfo?.let {
            this.onAdDisplayed(it)
        }
    }

    /**
     * Closing clears the showing state and starts loading the next ad.
     */
    var onAdClosed: () -> Unit = {
        isShowing.set(false)
        eventInfo?.let {
            this.onAdViewClosed(it)
        }
        this.ensureLoaded()
    }

    var onAdClicked: () -> Unit = {
        eventInfo?.let {
            this.onAdClicked(it)
        }
    }

    var onAdImpression: () -> Unit = {
        eventInfo?.let {
            this.onAdImpression(it)
        }
    }

    var onAdRewarded: (amount: Int, type: String) -> Unit = { amount, type ->
        eventInfo?.let {
            this.onAdRewarded(it, amount, type)
        }
    }

    var onAdRevenuePaid: (adValue: AdValue) -> Unit = { adValue ->
        try {
            val valueMicros = adValue.valueMicros
            // valueMicros is in millionths of the currency unit, so 1500000 becomes 1.5.
            val valueMicrosToDollar = valueMicros / 1_000_000.0
            val revenue = changeRevenue(valueMicrosToDollar).toDouble()
            val currencyCode = adValue.currencyCode
            val precisionType = when (adValue.precisionType) {
                AdValue.PrecisionType.UNKNOWN -> "UNKNOWN"
                AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
                AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
                AdValue.PrecisionType.PRECISE -> "PRECISE"
                else -> "Invalid"
            }
            val impressionData = mapOf(
                "value" to revenue,
                "currency" to currencyCode,
                "precisionType" to precisionType
            )
            val impressionParam = mapOf(
                "ad_revenue" to revenue,
                "ad_revenue_currency" to currencyCode,
                "ad_precision_type" to precisionType
            )
            this.onAdRevenuePaid(revenue, currencyCode, impressionParam, impressionData)
        } catch (e: Throwable) {
            Log.e(logTag, "onPaidEvent exception: ${e.message}")
        }
    }

    protected val isShowing = AtomicBoolean(false)

    private var isFrequencyCapReached = AtomicBoolean(false)

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            // A stop records the moment the app went to the background. enterBackgroundAt of 0
            // means it is not in the background.
            enterBackgroundAt = SystemClock.elapsedRealtime()
        }

        override fun onStart(owner: LifecycleOwner) {
            // 计算后台时长
            if (enterBackgroundAt > 0) {
                // Durations add up across stop/start pairs. For example, a stop at 10000 followed
                // by a start at 25000 adds 15000 ms. The total is reset only by
                // resetBackgroundDuration.
                backgroundDurationMs += (SystemClock.elapsedRealtime() - enterBackgroundAt)
                enterBackgroundAt = 0
            }
        }
    }

    init {
        // This registration enables onTrimMemory and onLowMemory. shutdown unregisters it.
        application.registerComponentCallbacks(this)
        // ProcessLifecycleOwner observers must be added on the main thread, so the registration is
        // posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
    }


    /**
     * 检查错误信息中是否包含频率上限的错误
     * @param errorMessage 错误信息字符串
     * @return 如果包含频率上限错误则返回true，否则返回false
     */
    private fun checkFrequencyCapReached(errorMessage: String?): Boolean {
        // The match is a case-insensitive substring check, and a null message never matches.
        return errorMessage?.contains("Frequency cap reached", ignoreCase = true) == true
    }


    /**
     * 重置后台滞留时间
     */
    fun resetBackgroundDuration() {
        backgroundDurationMs = 0
    }

    /**
     * 缓存未满时异步加载广告并加入缓存队列。<br>
     * Loads an ad asynchronously when the cache queue is not full.<br>
     */
    fun ensureLoaded() {
        // Nothing loads while the app is in the background. The check runs before any coroutine is
        // launched.
        if (NovaApplication.isEnterBack) {
            logd(
                "$logTag - ensureLoaded: app is in background, skip loading for unitId=$unitId"
            )
            return
        }
        scope.launch {
            val jobToAwait = mutex.withLock {
                // Once the queue is full, no load starts.
                if (adQueue.size >= maxCounts) {
                    return@launch
                }

                // The flag is private and only ever set to true, so once app-open hits its
                // frequency cap, this instance stops loading.
                if (isFrequencyCapReached.get()) {
                    logd("${logTag} Ad load skipped due to frequency cap reached.")
                    return@launch
                }

                // If a load job is already running, its starter queues the ad, so this call ends.
                val currentJob = loadJob
                // Concurrent callers share the running load instead of starting parallel requests,
                // so at most one load is in flight and its ad is queued once.
                if (currentJob?.isActive == true) {
                    return@launch
                } else {
                    // Otherwise, start a new load job.
                    val newJob = scope.async { loadWithRetry() }
                    loadJob = newJob
                    newJob
                }
            }

            // Wait for the job to complete.
            val ad = try {
                jobToAwait.await()
            } finally {
                // Clean up the job reference once it's done.
                mutex.withLock {
                    // The reference is cleared only if it still points to this job, so a newer
                    // load started meanwhile is not dropped. This runs in finally, so it also
                    // happens when await throws or the caller is cancelled.
                    if (loadJob === jobToAwait) {
                        loadJob = null
                    }
                }
            }

            // If the ad was loaded successfully, cache it and trigger another load if needed.
            if (ad != null) {
                mutex.withLock {
                    val cachedAd = CachedAd(ad)
                    // Callbacks are attached once, before the ad enters the queue, so events fire
                    // for any ad that is shown.
                    if (!cachedAd.callbacksAttached) {
                        attachCallbacks(ad)
                        cachedAd.callbacksAttached = true
                    }
                    adQueue.addLast(cachedAd)
                    logd("$logTag Ad loaded and added to queue. queueSize=${adQueue.size}")
                    if (loadJob === jobToAwait) {
                        loadJob = null
                    }
                }

                // Only rewarded ads refill toward maxCounts right away. Other types load one ad
                // per ensureLoaded call.
                if (adType == AdType.REWARDED && adQueue.size < maxCounts) {
                    this@BaseAdManager.ensureLoaded()
                }
            }
        }
    }


    /**
     * 展示广告并处理线程安全与无竞态。<br>
     *
     * - 同步校验展示状态，保证单次展示。<br>
     * - 校验 TTL 过期并预热下一轮加载。<br>
     * - 调用子类完成 SDK 展示与回调透传。<br>
     *
     * @param activity 宿主 Activity，用于展示全屏广告。 Host activity passed to display methods.
     * @param callback 展示回调，提供成功状态与错误信息。 Callback returning success/failure message.
     */
    fun show(
        activity: Activity,
        adParams: AdParams,
        customerData: String,
        callback: (isSuccess: Boolean, errorType: AdErrorType, message: String?) -> Unit
    ) {
        scope.launch {
            logd("$logTag show called. isShowing=${isShowing.get()}")

            // This is a fast path without the lock. The check is repeated under the lock below
            // because another show may win in between.
            if (isShowing.get()) {
                logd("${logTag} - show: ad is currently showing, skip")
                callback(false, AdErrorType.ADShowing, "Ad is currently showing")
                return@launch
            }
            val cachedAd = mutex.withLock {
                // Re-check after acquiring the lock to ensure atomicity.
                if (isShowing.get()) {
                    logd("${logTag} Ad show skipped because another ad is currently showing.")
                    null
                } else {
                    // The fresh ad leaves the queue here, under the lock, before the SDK show
                    // call. This frees a slot for the next load, keeps a memory trim from
                    // releasing it mid-show and prevents the same ad from being shown twice.
                    peekNextFreshAd()?.also {
                        adQueue.removeFirst()
                        // isShowing is set inside the lock, so two overlapping show calls can
                        // never take the same ad.
                        isShowing.set(true)
                        logd("${logTag} Ad is available to show. queueSize=${adQueue.size}")
                    }
                }
            }
            if (cachedAd != null) {
                internalShow(activity, cachedAd, adParams, customerData, callback)
            } else {
                if (isShowing.get()) {
                    callback(false, AdErrorType.ADShowing, "Ad is currently showing")
                    return@launch
                }
                logd("$logTag No fresh ad available to show.")
                callback(false, AdErrorType.ADNotReady, "Ad not ready")
                isShowing.set(false)
                this@BaseAdManager.ensureLoaded()
            }
        }
    }

    /**
     * Shows the cached ad to the user.
     * @param activity The activity from which to show the ad.
     * @param cachedAd The ad to be shown.
     * @param callback Callback to be invoked with the result of the show operation.
     */
    private fun internalShow(
        activity: Activity,
        cachedAd: CachedAd<T>,
        adParams: AdParams,
        customerData: String,
        callback: (isSuccess: Boolean, errorType: AdErrorType, message: String?) -> Unit
    ) {
        val ad = cachedAd.ad
        try {
            val eventInfo = AdEventInfo(mediation, adType, unitId)
            eventInfo.customerDataStr = customerData
            eventInfo.gamePlacement = adParams.placement
            // Start time is in whole seconds since the epoch.
            eventInfo.startTime = System.currentTimeMillis() / 1000
            // Later display, click, impression, reward and close callbacks report through this
            // event info until the next show replaces it.
            this.eventInfo = eventInfo
            if (ad is RewardedAd) {
                val loadedAdapterResponseInfo = ad.responseInfo.loadedAdapterResponseInfo
                eventInfo.adNetworkName = loadedAdapterResponseInfo?.adSourceName ?: ""
                eventInfo.dspId = loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown"
                eventInfo.dspName = loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown"
                eventInfo.creativeId = loadedAdapterResponseInfo?.adSourceId ?: "unknown"
            }
            if (ad is InterstitialAd) {
                val loadedAdapterResponseInfo = ad.responseInfo.loadedAdapterResponseInfo
                eventInfo.adNetworkName = loadedAdapterResponseInfo?.adSourceName ?: ""
                eventInfo.dspId = loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown"
                eventInfo.dspName = loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown"
                eventInfo.creativeId = loadedAdapterResponseInfo?.adSourceId ?: "unknown"
            }
            if (ad is AppOpenAd) {
                val loadedAdapterResponseInfo = ad.responseInfo.loadedAdapterResponseInfo
                eventInfo.adNetworkName = loadedAdapterResponseInfo?.adSourceName ?: ""
                eventInfo.dspId = loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown"
                eventInfo.dspName = loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown"
                eventInfo.creativeId = loadedAdapterResponseInfo?.adSourceId ?: "unknown"
            }
            showAd(activity, ad, adParams, customerData, callback)
        } catch (e: Throwable) {
            // Any exception while preparing or showing ends the show. The caller gets
            // InternalError, the ad is released and a refill is requested.
            logd("showAd exception: ${e.message}")
            isShowing.set(false)
            callback(false, AdErrorType.InternalError, e.message)
            clearAdInternal(ad)
            this@BaseAdManager.ensureLoaded()
        }
    }

    /**
     * 从队列中移除并遍历过期广告，返回第一个未过期的缓存广告，确保资源释放。<br>
     * Pop expired ads and return next fresh ad. Expired ones cleared automatically to free slots.<br>
     */
    private fun peekNextFreshAd(): CachedAd<T>? {
        val now = SystemClock.elapsedRealtime()
        while (adQueue.isNotEmpty()) {
            val candidate = adQueue.first()
            val age = now - candidate.loadedAt
            // An ad exactly adTtlMs old still counts as fresh. Age is measured against
            // elapsedRealtime, so loadedAt must come from that clock.
            if (age <= adTtlMs) {
                return candidate
            }
            // Expired ads at the head are removed and released until a fresh one is found or the
            // queue is empty.
            adQueue.removeFirst()
            clearAdInternal(candidate.ad)
        }
        return null
    }

    /**
     * 重试加载。用于自动重试。<br>
     * 按 attempt 执行一次加载尝试，受超时保护。<br>
     */
    @Suppress("KDocUnresolvedReference")
    internal suspend fun loadWithRetry(): T? {
        var attempt = 0
        while (true) {
            try {
                // A timeout returns null and is retried exactly like a failed load. loadOnce
                // receives the zero-based attempt index.
                val ad = withTimeoutOrNull(loadTimeoutMs) {
                    loadOnce(attempt)
                }
                if (ad != null) return ad
                logd("loadOnce returned null (timeout/failure)")
            } catch (e: Throwable) {
                // ignore and retry according to policy
                logd("loadOnce exception: ${e.message}")
            }
            attempt++
            // 达到最大重试次数后放弃。
            val maxAttempts = if (maxRetryAttempts > 0) maxRetryAttempts else 10
            if (attempt >= maxAttempts) {
                logd("max retry attempts reached: $attempt")
                return null
            }
            val delayTime = calcBackoffMs(attempt)
            logd("Load failed, retry #$attempt after ${delayTime}ms")
            delay(delayTime)
        }
    }

    /**
     * 释放缓存广告及相关资源，可在生命周期中复用。<br>
     * Clear cached ads and associated resources. Safe to reuse across lifecycle.<br>
     */
    protected fun clearAd() {
        logd("$logTag clearAd called. isShowing=${isShowing.get()}")
        // Clearing runs asynchronously under the mutex, so the queue may still hold ads when
        // clearAd returns.
        // NonCancellable lets the clearing that shutdown starts run after trimScope is cancelled.
        trimScope.launch(NonCancellable) {
            mutex.withLock {
                val iterator = adQueue.iterator()
                while (iterator.hasNext()) {
                    val cachedAd = iterator.next()
                    try {
                        // Each ad is released on its own, so one failure does not stop the rest
                        // from being removed.
                        clearAdInternal(cachedAd.ad)
                    } catch (e: Throwable) {
                        loge("${logTag} clearAdInternal exception: ${e.message}")
                    }
                    iterator.remove()
                }
            }
        }
    }

    /**
     * 采用指数退避 + 抖动，最大延迟封顶。<br>
     * Exponential backoff with jitter guarded by maxRetryDelayMs.<br>
     */
    private fun calcBackoffMs(attempt: Int): Long {
        val jitter = 0.5 + Random.nextDouble()
        // The exponent is capped at 10 and jitter scales the delay by 0.5 to 1.5. With the
        // defaults, attempt 3 gives a base of 1000 * 8 = 8000 ms, so the delay falls between 4000
        // and 12000 ms. Any result above maxRetryDelayMs is clamped to 30000 ms.
        val exp = 2.0.pow(min(attempt, 10).toDouble()).toLong()
        val base = initialRetryDelayMs * exp
        return minOf((base * jitter).toLong(), maxRetryDelayMs)
    }

    /**
     * 捕获日志异常，防止第三方库或日志实现抛错影响逻辑。<br>
     * Safe logging helper.Catches logging framework exceptions to avoid crashing callers.<br>
     */
    protected fun logd(msg: String) = try {
        Log.d(logTag, msg)
    } catch (_: Throwable) {
    }

    protected fun loge(msg: String) = try {
        Log.e(logTag, msg)
    } catch (_: Throwable) {
    }


    /**
     * 重写回调，绑定到各 SDK 的监听接口。<br>
     */
    protected abstract fun attachCallbacks(ad: T)

    /**
     * 实例入口，调用子类 SDK 展示全屏广告。<br>
     * Trigger showing ad via SDK specific API.<br>
     */
    protected abstract fun showAd(
        activity: Activity,
        ad: T,
        adParams: AdParams,
        customerData: String,
        callback: (isSuccess: Boolean, errorType: AdErrorType, message: String) -> Unit
    )

    /**
     * 重写方法，定义加载单次广告的具体实现。<br>
     */
    protected abstract suspend fun loadOnce(attempt: Int): T?

    /**
     * 可由子类重写以更改行为。<br>
     * Override-able guard.Subclasses may change.<br>
     */
    protected open fun canClearWhileShowing(): Boolean = true

    /**
     * 每个类广告释放内部资源的方法。确保子类彻底清理回调和缓存引用。<br>
     */
    protected open fun clearAdInternal(ad: T?) {}

    /**
     * 配置变更时不做处理。
     */
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    override fun onTrimMemory(level: Int) {
        loge("$logTag onTrimMemory called with level=$level")
        // Only these three trim levels drop cached ads. Other levels just log.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
            || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE
        ) {
            clearAd()
        }
    }

    override fun onLowMemory() {
        logd("onLowMemory")
        clearAd()
    }

    /**
     * 释放应用级资源，防止重复注册导致泄漏。Teardown helper to avoid leaks in host app lifecycle.<br>
     */
    @Suppress("TooGenericExceptionCaught")
    open fun shutdown() {
        loge("$logTag shutdown called")
        try {
            application.unregisterComponentCallbacks(this)
        } catch (_: Throwable) {
        }
        try {
            // teardown
            ProcessLifecycleOwner.get()
                .lifecycle
                .removeObserver(lifecycleObserver)
        } catch (_: Throwable) {
        }
        // Cancelling the main scope stops pending loads, retries and show coroutines.
        scope.cancel("BaseAdManager.shutdown")
        // 及时取消后台任务，避免销毁后继续执行。
        trimScope.cancel("BaseAdManager.shutdown")
        clearAd()
    }
}
