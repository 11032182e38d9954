package com.ralledor.core.network

import com.ralledor.core.utils.PromiseInterface

enum class HttpMethod { GET, POST }

interface RestfulHttpEngine {
    /**
     * Sends a request to the server's base URL plus path and settles on the main thread with the
     * status code and body; rejects when the server cannot be reached.
     */
    fun request(method: HttpMethod, path: String, headers: Map<String, String>, body: String?): PromiseInterface<Pair<Int, String>>
}
