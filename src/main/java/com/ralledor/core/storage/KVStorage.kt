package com.ralledor.core.storage

interface ReadonlyKVStorage {
    /**
     * Returns "" when the key is unset.
     */
    fun getString(key: String): String
}

interface MutableKVStorage : ReadonlyKVStorage {
    fun setString(key: String, value: String)
}
