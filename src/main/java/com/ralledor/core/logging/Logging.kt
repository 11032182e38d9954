package com.ralledor.core.logging

fun mdebug(message: String) = println("[Nova] $message")

/**
 * Takes a message alone, or a tag and a message.
 */
fun mwarning(tagOrMessage: String, message: String? = null) =
    println("[Nova] WARN " + if (message == null) tagOrMessage else "$tagOrMessage: $message")
