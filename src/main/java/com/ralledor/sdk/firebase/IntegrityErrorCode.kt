/*
 * Maps an integrity error message to an error category and a user-facing string resource by
 * searching the message for known numeric codes. Several categories share the same message
 * resource, so the user sees one of three texts.
 */
package com.ralledor.sdk.firebase

import androidx.annotation.StringRes
import com.ralledor.sdk.R

internal enum class IntegrityErrorCode(val codePatterns: List<String>, @field:StringRes @param:StringRes val userMessageResId: Int) {
    // 未连接到 Google Play Store 服务
    CANNOT_BIND_TO_SERVICE(listOf("-9"), R.string.integrity_warning_content1),
    PLAY_STORE_NOT_FOUND(listOf("-2"), R.string.integrity_warning_content1),

    // 未连接到网络或网络异常
    NETWORK_ERROR(listOf("-3"), R.string.integrity_warning_content3),

    // Play Store/ Play Services 版本错误或更改
    PLAY_STORE_VERSION_OUTDATED(listOf("-14"), R.string.integrity_warning_content1),
    PLAY_SERVICES_VERSION_OUTDATED(listOf("-15"), R.string.integrity_warning_content2),

    // Google 服务器暂时不可用
    GOOGLE_SERVER_UNAVAILABLE(listOf("-12"), R.string.integrity_warning_content3),

    // 若不在上述错误码中, 则归为未知错误
    UNKNOWN(listOf(), R.string.integrity_warning_content3);

    companion object {
        fun fromMessage(message: String?): IntegrityErrorCode? {
            // A null message goes straight to UNKNOWN.
            if (message == null) return UNKNOWN

            // Entries are checked in declaration order, and the first one whose pattern appears
            // anywhere in the message wins. For example, "code -12" gives
            // GOOGLE_SERVER_UNAVAILABLE, because no earlier pattern is a substring of it.
            for (error in entries) {
                if (error.codePatterns.isNotEmpty()) { // 跳过没有错误码的枚举值
                    for (pattern in error.codePatterns) {
                        if (message.contains(pattern)) {
                            return error
                        }
                    }
                }
            }
            // When no pattern matches, the result is UNKNOWN, so this path never returns null.
            return UNKNOWN
        }
    }
}
