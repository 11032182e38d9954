// Stand-in for the game backend (not available here): a small HTTP server on this machine, state in memory.
package com.ralledor.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors

class GameServer(port: Int = 0) {
    private class Account(val id: String, var platform: String, var nickname: String, val deviceId: String? = null) {
        var email: String? = null; var password: String? = null; var googleId: String? = null; var deleted = false
    }
    private class Order(val id: String, val playerId: String, val productId: String, var status: String = "CREATED")
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val pool = Executors.newFixedThreadPool(4) { Thread(it, "game-server").apply { isDaemon = true } }
    val port: Int = server.address.port
    val baseUrl = "http://localhost:${this.port}"
    @Volatile var config: JsonObject
    @Volatile var refreshTokenLifetimeSec: Long = 30L * 24 * 3600

    // All state below is guarded by `lock`.
    private val lock = Any()
    private val accounts = mutableListOf<Account>()
    private val access = HashMap<String, String>() // access token -> playerId
    private val refresh = HashMap<String, Pair<String, Long>>() // refresh token -> (playerId, expiresAt)
    private val history = HashMap<String, MutableList<String>>() // deviceId -> playerIds, most recent first
    private val orders = HashMap<String, Order>()

    init {
        val base = baseUrl
        fun ads(weight: Int, prefix: String) = buildJsonObject {
            put("weighted", weight); put("maxEcpmSampleCount", 10)
            putJsonArray("tiers") {
                for (unit in listOf("rewarded", "interstitial", "appopen", "banner"))
                    addJsonObject { put("unitName", unit); put("adType", unit.uppercase()); put("unitId", "$prefix-$unit-1") }
            }
        }
        config = buildJsonObject {
            put("loginHistoryAllowed", true); put("supportAllowed", true); put("appOpenAdLimitTimes", 3600)
            putJsonObject("adPlatforms") { put("admob", ads(1, "admob")); put("applovin_max", ads(0, "max")) }
            putJsonObject("urls") {
                put("userCenter", "$base/pages/user-center"); put("official", "$base/pages/official")
                put("officialRecharge", "$base/pages/recharge"); put("customerService", "$base/pages/support")
                putJsonObject("agreements") { put("PRIVACY", "$base/pages/privacy"); put("TERMS", "$base/pages/terms") }
            }
            putJsonObject("adjustEventTokens") { put("sdkUserLogin", "adjlogin"); put("sdkRegistration", "adjreg"); put("sdkConnected", "adjconn") }
        }
        server.executor = pool
        server.createContext("/") { handle(it) }
    }

    fun start(): GameServer = apply { server.start() }
    fun stop() { server.stop(0); pool.shutdownNow() }

    private fun handle(ex: HttpExchange) = ex.use {
        var code = 200; var type = "application/json"
        val body = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val req = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject ?: throw Fail(400, "Body must be a JSON object")
            val path = ex.requestURI.path.trimEnd('/')
            val segments = path.split('/').drop(1)
            val method = ex.requestMethod
            if (method == "GET" && segments.size == 2 && segments[0] == "pages") {
                type = "text/html; charset=utf-8"
                val title = segments[1].replace("&", "&amp;").replace("<", "&lt;")
                "<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1></body></html>"
            } else synchronized(lock) { route(ex, method, path, segments, req) }.toString()
        } catch (e: Fail) {
            code = e.code; err(e.message)
        } catch (e: IllegalArgumentException) { // includes malformed JSON
            code = 400; err("Bad request: ${e.message}")
        } catch (e: Exception) {
            code = 500; err("Internal error: $e")
        }
        val bytes = body.toByteArray()
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun err(msg: String?) = buildJsonObject { put("message", msg ?: "") }.toString()

    private fun route(ex: HttpExchange, method: String, path: String, segments: List<String>, req: JsonObject): JsonElement = when {
        method == "GET" && path == "/game/config" -> config
        method == "POST" && path == "/auth/token" -> login(ex, req)
        method == "GET" && segments.size == 3 && segments[0] == "device" && segments[2] == "history-accounts" -> buildJsonObject {
            putJsonArray("historyAccounts") {
                for (account in history[segments[1]].orEmpty().map(::accountById).filter { !it.deleted }) addJsonObject {
                    put("playerId", account.id); put("platform", account.platform); put("nickname", account.nickname); newRefresh(account)
                }
            }
        }
        method == "POST" && path == "/auth/connect" -> connect(me(ex), req)
        method == "POST" && path == "/auth/deregister" -> {
            val account = me(ex)
            account.deleted = true
            access.values.removeAll { it == account.id }
            refresh.values.removeAll { it.first == account.id }
            buildJsonObject { put("playerId", account.id); put("message", "Your account will be deleted in 7 days."); put("deleteAt", now() + 7 * 86400) }
        }
        method == "POST" && path == "/realname/verify" -> {
            me(ex)
            if (req.str("name").isNullOrEmpty()) throw Fail(400, "Name required")
            if (!validId(req.str("idNumber").orEmpty())) throw Fail(400, "Invalid id number")
            buildJsonObject { put("verified", true) }
        }
        method == "POST" && path == "/orders" -> {
            val account = me(ex)
            val productId = req.str("productId")
            if (productId.isNullOrEmpty()) throw Fail(400, "productId required")
            val order = Order("o${orders.size + 1}", account.id, productId).also { orders[it.id] = it }
            buildJsonObject { put("orderId", order.id); put("productId", order.productId) }
        }
        method == "POST" && segments.size == 3 && segments[0] == "orders" && segments[2] == "deliver" -> {
            val account = me(ex)
            val order = orders[segments[1]]?.takeIf { it.playerId == account.id } ?: throw Fail(404, "Order not found")
            if (order.status != "CREATED") throw Fail(409, "Order already delivered")
            if (req.str("purchaseToken").isNullOrEmpty()) throw Fail(400, "purchaseToken required")
            order.status = "DELIVERED"
            buildJsonObject {
                put("orderId", order.id); put("productId", order.productId); put("status", order.status)
                put("price", req["price"] ?: JsonNull); put("currency", req["currency"] ?: JsonNull)
            }
        }
        else -> throw Fail(404, "No route for $method $path")
    }

    private fun login(ex: HttpExchange, req: JsonObject): JsonObject {
        val credentials = req.obj("platformCredentials")
        val nickname = req.str("platformNickname")?.takeIf { it.isNotEmpty() }
        var first = false
        val account = when (val platform = req.str("platform")) {
            "device" -> {
                val deviceId = credentials.need("deviceId")
                accounts.find { !it.deleted && it.deviceId == deviceId } ?: newAccount("device", nickname, deviceId).also { first = true }
            }
            "email" -> {
                val (email, password) = emailCredentials(credentials)
                byEmail(email)?.also { if (it.password != password) throw Fail(401, WRONG_LOGIN) }
                    ?: newAccount("email", nickname ?: email.substringBefore('@')).apply { this.email = email; this.password = password; first = true }
            }
            "google" -> {
                val idToken = credentials.need("idToken")
                byGoogle(idToken)?.also { if (nickname != null) it.nickname = nickname }
                    ?: newAccount("google", nickname).apply { googleId = idToken; first = true }
            }
            "refresh_token" -> refresh[credentials.str("refreshToken")]?.takeIf { now() < it.second }
                ?.let { accountById(it.first) }?.takeIf { !it.deleted } ?: throw Fail(401, "Refresh token invalid")
            else -> throw Fail(400, "Unsupported platform: $platform")
        }
        ex.requestHeaders.getFirst("X-Device-Id")?.takeIf { it.isNotEmpty() }?.let {
            history.getOrPut(it) { mutableListOf() }.apply { remove(account.id); add(0, account.id) }
        }
        return player(account, first)
    }

    private fun connect(account: Account, req: JsonObject): JsonObject {
        val credentials = req.obj("platformCredentials")
        when (val platform = req.str("platform")) {
            "email" -> {
                val (email, password) = emailCredentials(credentials)
                val owner = byEmail(email)
                if (owner == null) { account.email = email; account.password = password }
                else if (owner.password != password) throw Fail(401, WRONG_LOGIN)
                else if (owner !== account) throw Fail(409, "Email already bound to another player")
            }
            "google" -> {
                val idToken = credentials.need("idToken")
                if (byGoogle(idToken).let { it != null && it !== account }) throw Fail(409, "Google account already bound to another player")
                account.googleId = idToken
                req.str("platformNickname")?.takeIf { it.isNotEmpty() }?.let { account.nickname = it }
            }
            else -> throw Fail(400, "Unsupported platform: $platform")
        }
        account.platform = req.str("platform")!!
        return player(account, false)
    }

    private fun player(account: Account, first: Boolean) = buildJsonObject {
        put("playerId", account.id); put("platform", account.platform); put("nickname", account.nickname); put("isFirstLogin", first)
        putJsonObject("tipsInfo") { put("status", "NORMAL"); put("message", "") }
        putJsonObject("token") {
            val accessToken = "at-${UUID.randomUUID()}"
            access[accessToken] = account.id
            put("accessToken", accessToken); newRefresh(account)
        }
    }

    // Issues a refresh token for the account and puts refreshToken + refreshTokenExpiresAt.
    private fun JsonObjectBuilder.newRefresh(account: Account) {
        val refreshToken = "rt-${UUID.randomUUID()}"; val expiresAt = now() + refreshTokenLifetimeSec
        refresh[refreshToken] = account.id to expiresAt
        put("refreshToken", refreshToken); put("refreshTokenExpiresAt", expiresAt)
    }

    private fun newAccount(platform: String, nickname: String?, deviceId: String? = null): Account {
        val id = "p${accounts.size + 1}"
        return Account(id, platform, nickname ?: "Player $id", deviceId).also { accounts += it }
    }

    private fun accountById(id: String) = accounts.first { it.id == id }
    private fun byEmail(email: String) = accounts.find { !it.deleted && it.email == email }
    private fun byGoogle(idToken: String) = accounts.find { !it.deleted && it.googleId == idToken }
    private fun me(ex: HttpExchange): Account = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        ?.let { access[it] }?.let(::accountById)?.takeIf { !it.deleted } ?: throw Fail(401, "Not logged in")
    private fun emailCredentials(credentials: JsonObject) = credentials.need("email") to credentials.need("password")
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.obj(key: String) = this[key] as? JsonObject ?: JsonObject(emptyMap())
    private fun JsonObject.need(key: String) = str(key)?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "$key required")
    private fun now() = System.currentTimeMillis() / 1000

    // 18-char Chinese resident id: 17 digits + ISO 7064 MOD 11-2 check character.
    private fun validId(id: String): Boolean {
        if (id.length != 18 || !id.take(17).all { it in '0'..'9' }) return false
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        return "10X98765432"[(0 until 17).sumOf { (id[it] - '0') * weights[it] } % 11] == id[17].uppercaseChar()
    }

    companion object {
        private const val WRONG_LOGIN = "Wrong email or password"

        @JvmStatic fun main(args: Array<String>) {
            val server = GameServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println(server.baseUrl)
            Thread.currentThread().join() // keep running
        }
    }
}
