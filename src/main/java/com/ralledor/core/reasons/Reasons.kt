/*
 * Throwable types used to reject promises; each carries its message, and AdErrorReason also
 * carries a code.
 */
package com.ralledor.core.reasons

class AdErrorReason(val code: String, message: String) : Throwable(message)

class BadResponseReason(message: String) : Throwable(message)

class PlayerFrozenReason(message: String) : Throwable(message)

class PlayerWarningReason(message: String) : Throwable(message)

class RefreshTokenInvalidReason(message: String) : Throwable(message)
