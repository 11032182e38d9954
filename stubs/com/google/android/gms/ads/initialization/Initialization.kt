// Stand-in for Google Mobile Ads initialization types (not served here): no adapters, so the status map is empty.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

interface AdapterStatus {
    val initializationState: State
    val description: String
    val latency: Int
    enum class State { NOT_READY, READY }
}
