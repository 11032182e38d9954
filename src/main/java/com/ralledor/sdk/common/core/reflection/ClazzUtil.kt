package com.ralledor.sdk.common.core.reflection

object ClazzUtil {
    /**
     * Whether the class is on the class path, so optional SDKs can be skipped when left out.
     */
    fun checkClazz(className: String): Boolean = runCatching { Class.forName(className) }.isSuccess
}
