/*
 * Engine-side contracts: a Base64 encoder and two memberless marker interfaces.
 */
package com.ralledor.core.utils

interface ToolFunctionInterface {
    fun encodeBase64(content: String): String
}

interface TimerEngine

interface DnsClientEngine
