package com.ralledor.core.entities

class ShareContent(val text: String, val url: String = "")

class ShareResult(val shared: Boolean)

/**
 * Values the game may attach to what it shares.
 */
class SharingData {
    val params = mutableMapOf<String, String>()
}
