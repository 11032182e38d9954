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
        val b = baseUrl
        fun ads(weight: Int, prefix: String) = buildJsonObject {
            put("weighted", weight); put("maxEcpmSampleCount", 10)
            putJsonArray("tiers") {
                for (t in listOf("rewarded", "interstitial", "appopen", "banner"))
                    addJsonObject { put("unitName", t); put("adType", t.uppercase()); put("unitId", "$prefix-$t-1") }
            }
        }
        config = buildJsonObject {
            put("loginHistoryAllowed", true); put("supportAllowed", true); put("appOpenAdLimitTimes", 3600)
            putJsonObject("adPlatforms") { put("admob", ads(1, "admob")); put("applovin_max", ads(0, "max")) }
            putJsonObject("urls") {
                put("userCenter", "$b/pages/user-center"); put("official", "$b/pages/official")
                put("officialRecharge", "$b/pages/recharge"); put("customerService", "$b/pages/support")
                putJsonObject("agreements") { put("PRIVACY", "$b/pages/privacy"); put("TERMS", "$b/pages/terms") }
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
            val s = path.split('/').drop(1)
            val m = ex.requestMethod
            if (m == "GET" && s.size == 2 && s[0] == "pages") {
                type = "text/html; charset=utf-8"
                val t = s[1].replace("&", "&amp;").replace("<", "&lt;")
                "<!DOCTYPE html><html><head><title>$t</title></head><body><h1>$t</h1></body></html>"
            } else synchronized(lock) { route(ex, m, path, s, req) }.toString()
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

    private fun route(ex: HttpExchange, m: String, path: String, s: List<String>, req: JsonObject): JsonElement = when {
        m == "GET" && path == "/game/config" -> config
        m == "POST" && path == "/auth/token" -> login(ex, req)
        m == "GET" && s.size == 3 && s[0] == "device" && s[2] == "history-accounts" -> buildJsonObject {
            putJsonArray("historyAccounts") {
                for (a in history[s[1]].orEmpty().map(::acc).filter { !it.deleted }) addJsonObject {
                    put("playerId", a.id); put("platform", a.platform); put("nickname", a.nickname); newRefresh(a)
                }
            }
        }
        m == "POST" && path == "/auth/connect" -> connect(me(ex), req)
        m == "POST" && path == "/auth/deregister" -> {
            val a = me(ex)
            a.deleted = true
            access.values.removeAll { it == a.id }
            refresh.values.removeAll { it.first == a.id }
            buildJsonObject { put("playerId", a.id); put("message", "Your account will be deleted in 7 days."); put("deleteAt", now() + 7 * 86400) }
        }
        m == "POST" && path == "/realname/verify" -> {
            me(ex)
            if (req.str("name").isNullOrEmpty()) throw Fail(400, "Name required")
            if (!validId(req.str("idNumber").orEmpty())) throw Fail(400, "Invalid id number")
            buildJsonObject { put("verified", true) }
        }
        m == "POST" && path == "/orders" -> {
            val a = me(ex)
            val p = req.str("productId")
            if (p.isNullOrEmpty()) throw Fail(400, "productId required")
            val o = Order("o${orders.size + 1}", a.id, p).also { orders[it.id] = it }
            buildJsonObject { put("orderId", o.id); put("productId", o.productId) }
        }
        m == "POST" && s.size == 3 && s[0] == "orders" && s[2] == "deliver" -> {
            val a = me(ex)
            val o = orders[s[1]]?.takeIf { it.playerId == a.id } ?: throw Fail(404, "Order not found")
            if (o.status != "CREATED") throw Fail(409, "Order already delivered")
            if (req.str("purchaseToken").isNullOrEmpty()) throw Fail(400, "purchaseToken required")
            o.status = "DELIVERED"
            buildJsonObject {
                put("orderId", o.id); put("productId", o.productId); put("status", o.status)
                put("price", req["price"] ?: JsonNull); put("currency", req["currency"] ?: JsonNull)
            }
        }
        else -> throw Fail(404, "No route for $m $path")
    }

    private fun login(ex: HttpExchange, req: JsonObject): JsonObject {
        val c = req.obj("platformCredentials")
        val nick = req.str("platformNickname")?.takeIf { it.isNotEmpty() }
        var first = false
        val a = when (val p = req.str("platform")) {
            "device" -> {
                val d = c.need("deviceId")
                accounts.find { !it.deleted && it.deviceId == d } ?: newAcc("device", nick, d).also { first = true }
            }
            "email" -> {
                val (e, pw) = emailCreds(c)
                byEmail(e)?.also { if (it.password != pw) throw Fail(401, WRONG) }
                    ?: newAcc("email", nick ?: e.substringBefore('@')).apply { email = e; password = pw; first = true }
            }
            "google" -> {
                val g = c.need("idToken")
                byGoogle(g)?.also { if (nick != null) it.nickname = nick }
                    ?: newAcc("google", nick).apply { googleId = g; first = true }
            }
            "refresh_token" -> refresh[c.str("refreshToken")]?.takeIf { now() < it.second }
                ?.let { acc(it.first) }?.takeIf { !it.deleted } ?: throw Fail(401, "Refresh token invalid")
            else -> throw Fail(400, "Unsupported platform: $p")
        }
        ex.requestHeaders.getFirst("X-Device-Id")?.takeIf { it.isNotEmpty() }?.let {
            history.getOrPut(it) { mutableListOf() }.apply { remove(a.id); add(0, a.id) }
        }
        return player(a, first)
    }

    private fun connect(a: Account, req: JsonObject): JsonObject {
        val c = req.obj("platformCredentials")
        when (val p = req.str("platform")) {
            "email" -> {
                val (e, pw) = emailCreds(c)
                val o = byEmail(e)
                if (o == null) { a.email = e; a.password = pw }
                else if (o.password != pw) throw Fail(401, WRONG)
                else if (o !== a) throw Fail(409, "Email already bound to another player")
            }
            "google" -> {
                val g = c.need("idToken")
                if (byGoogle(g).let { it != null && it !== a }) throw Fail(409, "Google account already bound to another player")
                a.googleId = g
                req.str("platformNickname")?.takeIf { it.isNotEmpty() }?.let { a.nickname = it }
            }
            else -> throw Fail(400, "Unsupported platform: $p")
        }
        a.platform = req.str("platform")!!
        return player(a, false)
    }

    private fun player(a: Account, first: Boolean) = buildJsonObject {
        put("playerId", a.id); put("platform", a.platform); put("nickname", a.nickname); put("isFirstLogin", first)
        putJsonObject("tipsInfo") { put("status", "NORMAL"); put("message", "") }
        putJsonObject("token") {
            val t = "at-${UUID.randomUUID()}"
            access[t] = a.id
            put("accessToken", t); newRefresh(a)
        }
    }

    // Issues a refresh token for `a` and puts refreshToken + refreshTokenExpiresAt.
    private fun JsonObjectBuilder.newRefresh(a: Account) {
        val t = "rt-${UUID.randomUUID()}"; val exp = now() + refreshTokenLifetimeSec
        refresh[t] = a.id to exp
        put("refreshToken", t); put("refreshTokenExpiresAt", exp)
    }

    private fun newAcc(platform: String, nick: String?, deviceId: String? = null): Account {
        val id = "p${accounts.size + 1}"
        return Account(id, platform, nick ?: "Player $id", deviceId).also { accounts += it }
    }

    private fun acc(id: String) = accounts.first { it.id == id }
    private fun byEmail(e: String) = accounts.find { !it.deleted && it.email == e }
    private fun byGoogle(g: String) = accounts.find { !it.deleted && it.googleId == g }
    private fun me(ex: HttpExchange): Account = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        ?.let { access[it] }?.let(::acc)?.takeIf { !it.deleted } ?: throw Fail(401, "Not logged in")
    private fun emailCreds(c: JsonObject) = c.need("email") to c.need("password")
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.obj(k: String) = this[k] as? JsonObject ?: JsonObject(emptyMap())
    private fun JsonObject.need(k: String) = str(k)?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "$k required")
    private fun now() = System.currentTimeMillis() / 1000

    // 18-char Chinese resident id: 17 digits + ISO 7064 MOD 11-2 check character.
    private fun validId(s: String): Boolean {
        if (s.length != 18 || !s.take(17).all { it in '0'..'9' }) return false
        val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        return "10X98765432"[(0 until 17).sumOf { (s[it] - '0') * w[it] } % 11] == s[17].uppercaseChar()
    }

    companion object {
        private const val WRONG = "Wrong email or password"

        @JvmStatic fun main(args: Array<String>) {
            val s = GameServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println(s.baseUrl)
            Thread.currentThread().join() // keep running
        }
    }
}
