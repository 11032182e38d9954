// Stand-in for Facebook Audience Network settings (not served here): no network, so options are not used.
package com.facebook.ads

object AdSettings {
    fun setDataProcessingOptions(options: Array<String?>) {}
}
