/*
 * Ad formats, banner positions and ad error kinds; AdTier falls back to AdType.UNKNOWN.
 */
package com.ralledor.core.entities

enum class AdType { APPOPEN, INTERSTITIAL, BANNER, REWARDED, INTERSTITIAL_REWARDED, MREC, NATIVE, UNKNOWN }

enum class AdBannerPosition { TOP, BOTTOM, UNKNOWN }

enum class AdErrorType { NoError, ADShowing, ADNotReady, InternalError, InvalidAdParams, MediationError }
