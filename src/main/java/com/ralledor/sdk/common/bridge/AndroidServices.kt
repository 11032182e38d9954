/*
 * Provides Android-backed versions of the core SDK's storage and HTTP interfaces. There are two
 * mutable key-value stores, one kept in shared preferences and one in a map, plus a read-only
 * store over the app's manifest meta-data. The HTTP engine reads its base URL from whichever
 * ReadonlyKVStorage it is given and runs each request on a pooled worker thread. It then posts the
 * outcome to the main thread before settling its promise. Every getString here returns an empty
 * string rather than null when the key is absent.
 */
package com.ralledor.sdk.common.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.storage.MutableKVStorage
import com.ralledor.core.storage.ReadonlyKVStorage
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * A store kept in the app's shared preferences.
 */
class PreferencesStorage(context: Context, name: String) : MutableKVStorage {
    /**
     * MODE_PRIVATE keeps the file to this app, and each distinct name gives a separate store.
     */
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getString(key: String): String = preferences.getString(key, "") ?: ""

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later getString already sees the value.
     */
    override fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}

/**
 * A store that lasts as long as the process.
 */
class MemoryStorage : MutableKVStorage {
    private val values = mutableMapOf<String, String>()

    /**
     * Reads and writes both lock on the map itself, so calls from different threads don't
     * interleave.
     */
    override fun getString(key: String) = synchronized(values) { values[key] ?: "" }

    override fun setString(key: String, value: String) = synchronized(values) { values[key] = value }
}

/**
 * The host app's settings: its manifest's meta-data.
 */
class PackageSettings(private val context: Context) : ReadonlyKVStorage {
    /**
     * Each call queries PackageManager again and nothing is cached. Non-string meta-data goes
     * through toString, so an integer value 3 reads as "3".
     */
    override fun getString(key: String): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.get(key)?.toString() ?: ""
}

/**
 * Sends requests to the server named by the `nova.serverBaseUrl` setting off the main thread, and
 * settles on it.
 */
class HttpEngine(private val settings: ReadonlyKVStorage) : RestfulHttpEngine {
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun request(method: HttpMethod, path: String, headers: Map<String, String>, body: String?): PromiseInterface<Pair<Int, String>> {
        val out = Promise<Pair<Int, String>>()
        // The URL is built by plain concatenation, so path must supply any separator the base URL
        // lacks. If the setting is unset, the URL is just path, URL() fails inside runCatching,
        // and the promise is rejected.
        val url = settings.getString("nova.serverBaseUrl") + path
        executor.execute {
            val answer = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method.name
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                // Statuses of 400 and up carry their body on errorStream. errorStream may be null,
                // which gives an empty body. Such statuses still resolve: only connection or I/O
                // failures reject.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
            }
            // Settling on the main looper makes then/otherwise callbacks run on the UI thread.
            mainHandler.post { answer.fold({ out.resolve(it) }, { out.reject(it) }) }
        }
        return out
    }
}
