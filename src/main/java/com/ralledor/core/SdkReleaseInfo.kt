/*
 * Holds the SDK version and release date as compile-time string constants.
 */
package com.ralledor.core

object SdkReleaseInfo {
    const val SDK_VERSION = "7.2.1"
    const val SDK_RELEASE_DATE = "2026-06-30"
}
