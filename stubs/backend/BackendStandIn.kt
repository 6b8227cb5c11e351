/*
 * STAND-IN for the LorviLia backend, the server that commands the coffee machines (api.lorvilia.example).
 * That server cannot be had here, so this small program answers every endpoint of network/LorviLiaApi.kt
 * with the JSON the app parses. It is not the real service: one process, all state in memory, on
 * loopback, on the JDK's com.sun.net.httpserver and Gson. Tests (and the start command) run it in-process:
 *     BackendStandIn().start(port)   // the app reaches it through BuildConfig.API_BASE_URL
 * Errors are {"ok":false,"error":<code>,"message":<text>} with a real HTTP status.
 *
 * Seeded machines (id, name, pair code): lv-espresso-01 "Kitchen espresso" 246810, ready, Santos beans;
 * lv-drip-02 "Office drip" 135790, online but blocked (water); lv-cold-03 "Cold brew bar" 975310, offline.
 * Bean catalog barcodes: 6901234567892, 6901234567908, 6901234567915, 6901234567922.
 * Sign-in: a Google id token (a JWT's sub/email/name/exp, or else the token text is the account) or a WeChat
 * code ("<openid>" or "<openid>.<n>", each code once). Refresh tokens rotate; a reused one revokes the session.
 * No speech recogniser can be had here: the streamed voice turn's transcript is computed from the received
 * audio itself (16-bit PCM or WAV: its length and the phrases found by loudness), not from its words.
 */
package com.lorvilia.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.sqrt

class BackendStandIn {
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)
    private class Sse(val events: List<Pair<String, Map<String, Any?>>>)
    private class Req(val p: List<String>, val q: Map<String, String>, val body: JsonObject, val zh: Boolean, val bearer: String?) {
        var userId = ""
        fun t(en: String, zh: String) = if (this.zh) zh else en
        fun str(key: String): String? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString
    }
    private class Route(val method: String, pattern: String, val signedOut: Boolean = false, val fn: Req.() -> Any) {
        val regex = Regex(pattern.replace("{}", "([^/]+)"))
    }
    private class User(val id: String, val name: String, val email: String?, val avatar: String?, var locale: String? = null)
    private class Access(val userId: String, val family: String, var expiresAt: Long)
    private class Refresh(val userId: String, val family: String, val expiresAt: Long, var used: Boolean = false)
    private class Machine(
        val id: String, val code: String, val pairCode: String, var nickname: String, val caps: Map<String, Any?>,
        var online: Boolean, var ready: Boolean, var blocking: List<String>,
        var bean: MutableMap<String, Any?>? = null, var command: Command? = null,
    )
    private class Binding(val udid: String, val userId: String, val machine: Machine, var role: String, val boundAt: Long)
    private class Command(val msgId: String, val brew: MutableMap<String, Any?>, val steps: List<Map<String, Any?>>, val machine: Machine) {
        var events = 0
        var status = "sent"
    }
    private class Conversation(val id: String, val userId: String, val createdAt: Long, var lastActivity: Long) {
        val messages = mutableListOf<Map<String, Any?>>()
    }

    private val gson = Gson()
    private var seq = 0
    private val users = mutableMapOf<String, User>()
    private val access = mutableMapOf<String, Access>()
    private val refresh = mutableMapOf<String, Refresh>()
    private val revokedFamilies = mutableSetOf<String>()
    private val usedWechatCodes = mutableSetOf<String>()
    private val machines = linkedMapOf<String, Machine>()
    private val bindings = mutableListOf<Binding>()
    private val current = mutableMapOf<String, String>()
    private val commands = mutableMapOf<String, Command>()
    private val brews = mutableListOf<MutableMap<String, Any?>>()
    private val overrides = mutableMapOf<String, MutableMap<String, Int>>()
    private val conversations = mutableListOf<Conversation>()

    init {
        reset()
    }

    /** Binds 127.0.0.1:[port] (0 picks a free one) and returns the port. */
    fun start(port: Int): Int {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http!!.createContext("/") { handle(it) }
        http!!.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http!!.start()
        return http!!.address.port
    }

    private var http: HttpServer? = null

    fun stop() {
        http?.stop(0)
    }

    /** Forgets every account, session, brew and conversation, and seeds the machines and beans again. */
    @Synchronized
    fun reset() {
        listOf(users, access, refresh, current, commands, overrides).forEach { it.clear() }
        listOf(revokedFamilies, usedWechatCodes, bindings, brews, conversations).forEach { it.clear() }
        machines.clear()
        val base = mapOf("schema_version" to 1, "brew_supported" to true, "grinder_supported" to true, "hot_water_supported" to true)
        val espresso = base + mapOf("thermal_brew_acceptance" to "ready_only", "milk_supported" to true, "grounds_bin_presence" to "sensor")
        addMachine("lv-espresso-01", "CITALY-3F2A", "246810", "Kitchen espresso", espresso, online = true, ready = true, bean = "bean-santos")
        val drip = base + mapOf("thermal_brew_acceptance" to "ready_only", "drip_coffee_method" to mapOf("volume_ml_range" to listOf(150, 1200), "temperature_range" to listOf(88, 96), "max_brew_duration_seconds" to 600))
        addMachine("lv-drip-02", "CINO-7B1C90", "135790", "Office drip", drip, online = true, ready = true, bean = "bean-yirga", blocking = listOf("water"))
        val cold = base + mapOf("thermal_brew_acceptance" to "queue_until_ready", "cold_brew_method" to mapOf("volume_ml_range" to listOf(200, 1000), "max_brew_duration_seconds" to 900))
        addMachine("lv-cold-03", "CITALY-9D4E", "975310", "Cold brew bar", cold, online = false, ready = false, bean = "bean-mandheling")
    }

    /** Invalidates every access token now, as if each had run out: the next call answers 401 token_expired. */
    @Synchronized
    fun expireAccessTokens() = access.values.forEach { it.expiresAt = now() - 1 }

    /** Revokes every session on the server side: refreshing then answers 401 session_revoked. */
    @Synchronized
    fun revokeSessions() = refresh.values.forEach { revokedFamilies += it.family }

    /** The locale each account last sent (PATCH api/me), by display name. */
    @Synchronized
    fun accountLocales(): Map<String, String?> = users.values.associate { it.name to it.locale }

    /** Registers a machine with its pair code (seeding uses it too). */
    @Synchronized
    fun addMachine(id: String, code: String, pairCode: String, nickname: String, caps: Map<String, Any?>, online: Boolean, ready: Boolean, bean: String? = null, blocking: List<String> = emptyList()) {
        val machine = Machine(id, code, pairCode, nickname, caps, online, ready, blocking)
        machines[id] = machine
        bean?.let { machine.bean = deviceBean(machine, CATALOG.first { c -> c["id"] == it }, null, null) }
    }

    private val routes = listOf(
        Route("POST", "api/auth/google", signedOut = true) { signIn(googleUser(this)) },
        Route("POST", "api/auth/wechat", signedOut = true) { signIn(wechatUser(this)) },
        Route("POST", "api/auth/refresh", signedOut = true) { refreshSession(this) },
        Route("POST", "api/auth/logout") { logout(this) },
        Route("PATCH", "api/me") { users.getValue(userId).locale = str("locale"); emptyMap<String, Any>() },
        Route("GET", "api/me/coffee-profile") { coffeeProfile(this) },
        Route("GET", "api/devices") { mapOf("devices" to bindings.filter { it.userId == userId }.map { deviceJson(it) }) },
        Route("POST", "api/device/bind") { bind(this) },
        Route("PATCH", "api/device/{}/nickname") { rename(this) },
        Route("GET", "api/devices/{}") { mapOf("device" to deviceJson(binding(this))) },
        Route("PATCH", "api/devices/{}/current") { current[userId] = binding(this).machine.id; emptyMap<String, Any>() },
        Route("POST", "api/devices/{}/unbind") { unbind(this) },
        Route("GET", "api/devices/{}/members") { members(this) },
        Route("POST", "api/devices/{}/members/{}/revoke") { revoke(this) },
        Route("POST", "api/devices/{}/ownership-transfer") { transfer(this) },
        Route("GET", "api/devices/{}/state") { mapOf("data" to stateJson(binding(this).machine)) },
        Route("GET", "api/devices/{}/bean") { mapOf("bean" to binding(this).machine.bean) },
        Route("POST", "api/devices/{}/bean") { setBean(this) },
        Route("GET", "api/beans/catalog") { catalog(this) },
        Route("POST", "api/devices/{}/recipes/{}/reset") { overrides.remove("${binding(this).machine.id}/${p[1]}"); emptyMap<String, Any>() },
        Route("POST", "api/devices/{}/brew") { brew(this) },
        Route("POST", "api/devices/{}/stop") { stopBrew(this) },
        Route("GET", "api/commands/{}") { poll(this) },
        Route("GET", "api/brews/recent") { mapOf("brews" to finishedBrews(this).take(q["limit"]?.toIntOrNull() ?: 10)) },
        Route("GET", "api/brews/latest") { mapOf("brew" to finishedBrews(this).firstOrNull()) },
        Route("PATCH", "api/brews/{}/feedback") { feedback(this) },
        Route("GET", "api/conversations") { listConversations(this) },
        Route("POST", "api/conversations") { mapOf("conversation" to conversationJson(newConversation(userId))) },
        Route("GET", "api/conversations/{}/messages") { messages(this) },
        Route("POST", "api/chat/turn") { textTurn(this) },
        Route("POST", "api/chat/turn/stream") { audioTurn(this) },
    )

    private fun handle(ex: HttpExchange) {
        val zh = ex.requestHeaders.getFirst("Accept-Language").orEmpty().startsWith("zh")
        val result: Any = try {
            val path = ex.requestURI.rawPath.trim('/')
            val route = routes.firstOrNull { it.method == ex.requestMethod && it.regex.matches(path) }
                ?: throw Fail(404, "not_found", "No such endpoint: ${ex.requestMethod} /$path")
            val raw = ex.requestBody.readBytes().decodeToString()
            val req = Req(
                p = route.regex.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") },
                q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") },
                body = if (raw.isBlank()) JsonObject() else JsonParser.parseString(raw).asJsonObject,
                zh = zh,
                bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
            )
            synchronized(this) {
                if (!route.signedOut) req.userId = authorize(req)
                route.fn(req)
            }
        } catch (fail: Fail) {
            fail
        } catch (e: Exception) {
            Fail(400, "bad_request", e.message ?: "Bad request")
        }
        when (result) {
            is Fail -> send(ex, result.status, mapOf("ok" to false, "error" to result.code, "message" to result.message))
            is Sse -> {
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { out ->
                    result.events.forEach { (name, data) ->
                        out.write("event: $name\ndata: ${gson.toJson(data)}\n\n".toByteArray())
                        out.flush()
                    }
                }
            }
            else -> send(ex, 200, mapOf("ok" to true) + (result as Map<*, *>).mapKeys { it.key.toString() })
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // --- accounts and sessions ---

    private fun authorize(req: Req): String {
        val token = access[req.bearer] ?: throw Fail(401, "unauthorized", "Please sign in again")
        if (token.expiresAt <= now() || token.family in revokedFamilies) {
            throw Fail(401, "token_expired", "Your session has expired")
        }
        return token.userId
    }

    private fun googleUser(req: Req): User {
        val idToken = req.str("id_token")?.takeIf { it.isNotBlank() }
            ?: throw Fail(400, "invalid_request", "Google id token missing")
        val parts = idToken.split('.')
        val claims = runCatching {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).asJsonObject
        }.getOrNull()?.takeIf { parts.size == 3 }
        val claim = { key: String -> claims?.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
        if (claim("exp")?.toLongOrNull()?.let { it * 1000 < now() } == true) {
            throw Fail(401, "invalid_id_token", "The Google sign-in has expired, please try again")
        }
        val subject = claim("sub") ?: idToken
        return users.getOrPut("google:$subject") {
            User("google:$subject", claim("name") ?: "Google user", claim("email"), claim("picture"))
        }
    }

    private fun wechatUser(req: Req): User {
        val code = req.str("code")?.takeIf { it.isNotBlank() }
            ?: throw Fail(400, "invalid_request", "WeChat code missing")
        if (!usedWechatCodes.add(code)) throw Fail(400, "invalid_code", "This WeChat code was already used")
        val openId = code.substringBefore('.')
        return users.getOrPut("wechat:$openId") { User("wechat:$openId", "WeChat $openId", null, null) }
    }

    private fun signIn(user: User) = issueTokens(user.id, "fam-${++seq}") + mapOf(
        "user" to mapOf("id" to user.id, "display_name" to user.name, "primary_email" to user.email, "avatar_url" to user.avatar),
    )

    private fun issueTokens(userId: String, family: String): Map<String, Any?> {
        val now = now()
        val accessToken = "at-${++seq}-${System.nanoTime()}"
        val refreshToken = "rt-${++seq}-${System.nanoTime()}"
        access[accessToken] = Access(userId, family, now + ACCESS_TTL_MS)
        refresh[refreshToken] = Refresh(userId, family, now + REFRESH_TTL_MS)
        return mapOf(
            "access_token" to accessToken, "expires_in" to ACCESS_TTL_MS / 1000, "expires_at_ms" to now + ACCESS_TTL_MS,
            "server_time_ms" to now, "refresh_token" to refreshToken, "refresh_expires_at_ms" to now + REFRESH_TTL_MS,
        )
    }

    /** Rotation: each refresh token works once; presenting a used one revokes its whole session. */
    private fun refreshSession(req: Req): Map<String, Any?> {
        val expired = "Your session has expired, please sign in again"
        val token = refresh[req.str("refresh_token")] ?: throw Fail(401, "invalid_refresh_token", expired)
        when {
            token.family in revokedFamilies -> throw Fail(401, "session_revoked", expired)
            token.used -> {
                revokedFamilies += token.family
                throw Fail(401, "refresh_token_reused", expired)
            }
            token.expiresAt <= now() -> throw Fail(401, "refresh_token_expired", expired)
        }
        token.used = true
        return issueTokens(token.userId, token.family)
    }

    private fun logout(req: Req): Map<String, Any?> {
        revokedFamilies += access.getValue(req.bearer!!).family
        return emptyMap()
    }

    // --- machines, members and beans ---

    private fun binding(req: Req, machineId: String = req.p[0]) = bindings.firstOrNull { it.userId == req.userId && it.machine.id == machineId }
        ?: throw Fail(404, "device_not_bound", "This machine is not bound to your account")

    private fun readyNow(m: Machine): Boolean? = if (!m.online) null else m.ready && m.command == null && m.blocking.isEmpty()

    private fun stateOf(m: Machine) = when {
        m.command != null -> "brewing"
        !m.online -> "offline"
        else -> "idle"
    }

    private fun telemetry(m: Machine) = mapOf(
        "blocking_reasons" to m.blocking, "blocking_reasons_complete" to m.online,
        "current_drink" to m.command?.brew?.get("recipe_name"), "remaining_seconds" to m.command?.let { remainingSeconds(it) },
    )

    private fun deviceJson(b: Binding): Map<String, Any?> = b.machine.let { m ->
        mapOf(
            "device_id" to m.id, "device_code" to m.code, "nickname" to m.nickname, "is_current" to (current[b.userId] == m.id),
            "role" to b.role, "is_online" to m.online, "ready" to readyNow(m), "stale" to !m.online, "state" to stateOf(m),
            "firmware_version" to "2.3.1", "hardware_version" to "B2", "capabilities" to m.caps,
            "latest_telemetry" to telemetry(m), "last_telemetry_at" to iso(now()),
        )
    }

    private fun stateJson(m: Machine) = telemetry(m) + mapOf(
        "device_id" to m.id, "is_online" to m.online, "ready" to readyNow(m), "stale" to !m.online, "state" to stateOf(m),
        "brew_acceptance" to m.caps["thermal_brew_acceptance"], "capabilities" to m.caps, "telemetry_at" to iso(now()),
    )

    /** The first to bind a machine owns it; the others are members. A user's first machine becomes current. */
    private fun bind(req: Req): Map<String, Any?> {
        val code = req.str("pair_code")?.trim().orEmpty()
        val machine = machines.values.firstOrNull { it.pairCode == code }
            ?: throw Fail(404, "invalid_pair_code", "No machine has the pair code $code")
        if (bindings.none { it.userId == req.userId && it.machine == machine }) {
            val role = if (bindings.any { it.machine == machine }) "member" else "owner"
            bindings += Binding("ud-${++seq}", req.userId, machine, role, now())
        }
        current.putIfAbsent(req.userId, machine.id)
        return mapOf("device_id" to machine.id, "device_name" to machine.nickname)
    }

    private fun rename(req: Req): Map<String, Any?> {
        val nickname = req.str("nickname")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 40 }
            ?: throw Fail(400, "invalid_nickname", "A name needs 1 to 40 characters")
        binding(req).machine.nickname = nickname
        return emptyMap()
    }

    private fun ownerBinding(req: Req) = binding(req).also {
        if (it.role != "owner") throw Fail(403, "forbidden", "Only the owner can do this")
    }

    private fun members(req: Req) = mapOf(
        "members" to bindings.filter { it.machine == binding(req).machine }.map { b ->
            val user = users.getValue(b.userId)
            mapOf("user_device_id" to b.udid, "display_name" to user.name, "avatar_url" to user.avatar, "role" to b.role, "bound_at" to iso(b.boundAt))
        },
    )

    private fun member(req: Req, machine: Machine, udid: String?) = bindings.firstOrNull { it.machine == machine && it.udid == udid && it.role != "owner" }
        ?: throw Fail(404, "member_not_found", "That member is not on this machine")

    private fun revoke(req: Req): Map<String, Any?> {
        val target = member(req, ownerBinding(req).machine, req.p[1])
        bindings -= target
        if (current[target.userId] == target.machine.id) current.remove(target.userId)
        return emptyMap()
    }

    private fun transfer(req: Req): Map<String, Any?> {
        val owner = ownerBinding(req)
        member(req, owner.machine, req.str("target_user_device_id")).role = "owner"
        owner.role = "member"
        return emptyMap()
    }

    /** An owner leaving hands the machine to the chosen member, else to the earliest one. */
    private fun unbind(req: Req): Map<String, Any?> {
        val mine = binding(req)
        val others = bindings.filter { it.machine == mine.machine && it != mine }
        if (mine.role == "owner" && others.isNotEmpty()) {
            val heir = req.str("transfer_owner_to_user_device_id")?.let { member(req, mine.machine, it) } ?: others.minBy { it.boundAt }
            heir.role = "owner"
        }
        bindings -= mine
        if (current[req.userId] == mine.machine.id) {
            val left = bindings.filter { it.userId == req.userId }
            val next = left.firstOrNull { it.machine.id == req.str("replacement_device_id") } ?: left.firstOrNull()
            if (next == null) current.remove(req.userId) else current[req.userId] = next.machine.id
        }
        return mapOf("status" to "unbound", "device_id" to mine.machine.id, "current_device_id" to current[req.userId])
    }

    private fun deviceBean(m: Machine, catalogBean: Map<String, Any?>, name: String?, roastDate: String?): MutableMap<String, Any?> = mutableMapOf(
        "id" to "db-${++seq}", "device_id" to m.id, "bean_catalog_id" to catalogBean["id"], "display_name" to (name ?: catalogBean["name"]),
        "bean_snapshot" to catalogBean.filterKeys { it !in setOf("id", "name", "barcode", "catalog_type") }, "roast_date" to roastDate,
        "status" to "active", "created_at" to iso(now()), "updated_at" to iso(now()),
    )

    private fun setBean(req: Req): Map<String, Any?> {
        val machine = binding(req).machine
        val catalogBean = CATALOG.firstOrNull { it["id"] == req.str("bean_catalog_id") }
            ?: throw Fail(404, "bean_not_found", "That bean is not in the catalog")
        machine.bean = deviceBean(machine, catalogBean, req.str("display_name")?.takeIf { it.isNotBlank() }, req.str("roast_date"))
        return mapOf("bean" to machine.bean)
    }

    /** Text matches brand, name, origins or flavour notes (any case); a barcode must match exactly. */
    private fun catalog(req: Req): Map<String, Any?> {
        val text = req.q["q"]?.trim()?.lowercase()
        val barcode = req.q["barcode"]?.trim()
        val found = CATALOG.filter { bean ->
            (barcode == null || bean["barcode"] == barcode) &&
                (text == null || listOf("brand", "name", "origins", "flavor_notes").any { bean[it].toString().lowercase().contains(text) })
        }
        return mapOf("beans" to found.take(req.q["limit"]?.toIntOrNull() ?: 20))
    }

    // --- brewing ---

    private fun params(machineId: String, recipeKey: String, drinkType: String): Map<String, Int> {
        val base = mapOf(
            "grind_size" to 5, "dose_g" to 18,
            "volume_ml" to when (drinkType) { "ristretto" -> 20; "lungo" -> 60; "drip_coffee" -> 300; "cold_brew" -> 400; "hot_water" -> 200; else -> 36 },
            "milk_ml" to when (drinkType) { "latte" -> 150; "flat_white" -> 110; "cappuccino" -> 120; "macchiato" -> 30; else -> 0 },
            "water_ml" to if (drinkType == "americano") 120 else 0,
        )
        return base + overrides["$machineId/$recipeKey"].orEmpty()
    }

    private fun plan(drinkType: String, params: Map<String, Int>) = PLANS.getValue(if (drinkType in PLANS) drinkType else "espresso").mapIndexed { i, action ->
        val p = when (action) {
            "grind_beans" -> mapOf("grind_size" to params["grind_size"], "dose_g" to params["dose_g"])
            "dispense_hot_milk", "make_milk_foam" -> mapOf("volume_ml" to params["milk_ml"])
            "dispense_hot_water" -> mapOf("volume_ml" to params[if (drinkType == "americano") "water_ml" else "volume_ml"])
            "eject_grounds" -> emptyMap()
            else -> mapOf("volume_ml" to params["volume_ml"], "temperature_c" to 93)
        }
        mapOf("step" to i + 1, "action" to action, "params" to p)
    }

    @Suppress("UNCHECKED_CAST")
    private fun recipesOf(m: Machine) =
        ((m.bean?.get("bean_snapshot") as Map<String, Any?>?)?.get("recommended_params") as Map<String, List<Map<String, Any?>>>?)?.get("recipes").orEmpty()

    private fun brew(req: Req): Map<String, Any?> {
        val machine = binding(req).machine
        val recipeKey = req.str("recipe_key").orEmpty()
        val bean = machine.bean ?: throw Fail(409, "no_bean", "Set a bean on this machine first")
        val recipe = recipesOf(machine).firstOrNull { it["id"] == recipeKey }
            ?: throw Fail(404, "recipe_not_found", "This bean has no such recipe")
        val drinkType = recipe["drink_type"].toString()
        val milkDrink = drinkType in setOf("latte", "flat_white", "cappuccino", "macchiato")
        val needs = mapOf("drip_coffee" to "drip_coffee_method", "cold_brew" to "cold_brew_method")[drinkType] ?: "milk_supported".takeIf { milkDrink }
        when {
            !machine.online -> throw Fail(409, "device_offline", "The machine is offline")
            machine.command != null -> throw Fail(409, "device_busy", "The machine is busy with another drink")
            needs != null && machine.caps[needs].let { it == null || it == false } ->
                throw Fail(409, "capability_unsupported", "This machine cannot make that drink")
            "grounds_bin_not_present" in machine.blocking -> throw Fail(409, "grounds_bin_not_present", "Put the grounds bin back in")
            machine.blocking.any { it != "milk" || milkDrink } || !machine.ready -> throw Fail(
                409, "device_not_ready", "The machine is not ready: ${machine.blocking.joinToString()}",
            )
        }
        val params = params(machine.id, recipeKey, drinkType)
        val steps = plan(drinkType, params)
        val msgId = "cmd-${++seq}"
        val brewRecord = mutableMapOf<String, Any?>(
            "id" to "brew-${++seq}", "device_id" to machine.id, "user_id" to req.userId, "command_id" to msgId, "device_bean_id" to bean["id"],
            "recipe_key" to recipeKey, "recipe_name" to recipe["name"], "drink_type" to drinkType, "status" to "brewing",
            "brew_params" to params, "started_at" to iso(now()),
            "bean" to mapOf("id" to bean["id"], "display_name" to bean["display_name"], "bean_snapshot" to bean["bean_snapshot"]),
        )
        brews += brewRecord
        machine.command = Command(msgId, brewRecord, steps, machine).also { commands[msgId] = it }
        return mapOf(
            "data" to mapOf(
                "msg_id" to msgId, "brew_id" to brewRecord["id"], "accepted" to true, "recipe_name" to recipe["name"],
                "step_count" to steps.size, "steps" to steps, "should_prompt_feedback" to true,
            ),
        )
    }

    private fun seconds(step: Map<String, Any?>) = STEP_SECONDS[step["action"]] ?: 10

    private fun remainingSeconds(c: Command) = c.steps.drop((c.events - 1).coerceAtLeast(0)).sumOf { seconds(it) }

    /** Ends the command; a stopped brew counts only the steps it got through. */
    private fun finish(c: Command, status: String) {
        val done = if (status == "completed") c.steps else c.steps.take((c.events - 1).coerceAtLeast(0))
        c.status = status
        c.machine.command = null
        c.brew["status"] = status
        c.brew["total_seconds"] = done.sumOf { seconds(it) }.toDouble()
        c.brew["total_volume_ml"] = done.sumOf { (it["params"] as Map<*, *>)["volume_ml"] as? Int ?: 0 }.toDouble()
        c.brew["completed_at"] = iso(now())
    }

    private fun stopBrew(req: Req): Map<String, Any?> {
        val command = binding(req).machine.command ?: return emptyMap()
        finish(command, "stopped")
        return mapOf("data" to mapOf("msg_id" to command.msgId, "brew_id" to command.brew["id"]))
    }

    /** Each poll moves a running command on by one progress event, until it completes. */
    private fun poll(req: Req): Map<String, Any?> {
        val c = commands[req.p[0]]?.takeIf { cmd -> bindings.any { it.userId == req.userId && it.machine == cmd.machine } }
            ?: throw Fail(404, "command_not_found", "No such command")
        if (c.status == "sent" || c.status == "running") {
            c.events++
            if (c.events > c.steps.size) finish(c, "completed") else c.status = "running"
        }
        val step = c.steps[(minOf(c.events, c.steps.size) - 1).coerceAtLeast(0)]
        val finished = c.status == "completed" || c.status == "stopped"
        return mapOf(
            "command" to mapOf(
                "msg_id" to c.msgId, "brew_id" to c.brew["id"], "command_type" to "brew", "status" to c.status,
                "plan" to mapOf("steps" to c.steps),
                "progress" to if (c.events == 0) null else mapOf(
                    "step" to step["step"], "action" to step["action"], "state" to if (finished) c.status else "in_progress",
                    "event_id" to "${c.msgId}-${c.events}", "event_msg_id" to c.msgId, "reported_at" to iso(now()),
                ),
                "result" to if (finished) mapOf("total_seconds" to c.brew["total_seconds"], "total_volume_ml" to c.brew["total_volume_ml"]) else null,
                "sent_at" to c.brew["started_at"], "acked_at" to c.brew["started_at"], "waited_ms" to 0,
            ),
        )
    }

    private fun finishedBrews(req: Req): List<Map<String, Any?>> {
        val deviceId = req.q["deviceId"] ?: throw Fail(400, "invalid_request", "deviceId missing")
        return brews.filter { it["device_id"] == deviceId && it["user_id"] == req.userId && it["status"] != "brewing" }.reversed()
    }

    /**
     * Stores the feedback once and tunes the recipe for the next cup: sour grinds finer, bitter coarser,
     * weak or strong moves the dose, milk complaints the milk. tuning_status tells what happened.
     */
    private fun feedback(req: Req): Map<String, Any?> {
        val brew = brews.firstOrNull { it["id"] == req.p[0] && it["user_id"] == req.userId }
            ?: throw Fail(404, "brew_not_found", "No such brew")
        if (brew["feedback"] != null) throw Fail(409, "feedback_already_recorded", "Feedback for this cup is already recorded")
        val fb = req.body.getAsJsonObject("feedback") ?: JsonObject()
        val flag = { key: String -> fb.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true }
        val changes = listOf(
            Triple("too_sour", "grind_size", -1), Triple("too_bitter", "grind_size", 1), Triple("too_weak", "dose_g", 1),
            Triple("too_strong", "dose_g", -1), Triple("too_milky", "milk_ml", -20), Triple("too_little_milk", "milk_ml", 20),
        ).filter { flag(it.first) }
        val drinkType = brew["drink_type"].toString()
        val before = params(brew["device_id"].toString(), brew["recipe_key"].toString(), drinkType)
        val usable = changes.filter { before.getValue(it.second) > 0 }
        val tuned = usable.associate { (_, key, delta) -> key to (before.getValue(key) + delta).coerceIn(LIMITS.getValue(key)) }
            .filter { (key, value) -> value != before[key] }
        val status = when {
            changes.isEmpty() -> "recorded"
            usable.isEmpty() -> "recorded_no_adjustable_parameter"
            tuned.isEmpty() -> "recorded_at_adjustment_limit"
            else -> "applied"
        }
        if (tuned.isNotEmpty()) overrides.getOrPut("${brew["device_id"]}/${brew["recipe_key"]}") { mutableMapOf() } += tuned
        brew["feedback"] = gson.fromJson(fb, Map::class.java)
        brew["feedback_comment"] = req.str("feedback_comment")
        brew["tuning_status"] = status
        return mapOf("brew" to brew)
    }

    /** Counts, taste and persona come from the user's finished brews and the feedback given on them. */
    private fun coffeeProfile(req: Req): Map<String, Any?> {
        val done = brews.filter { it["user_id"] == req.userId && it["status"] == "completed" }
        val rated = done.filter { it["feedback"] != null }
        val complaint = rated.flatMap { (it["feedback"] as Map<*, *>).filterValues { v -> v == true }.keys }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: req.t("nothing", "无")
        val favourite = done.groupingBy { it["recipe_name"] }.eachCount().maxByOrNull { it.value }?.key
        val memories = rated.takeLast(5).reversed().map {
            mapOf("id" to "mem-${it["id"]}", "content" to listOfNotNull(it["recipe_name"], it["feedback_comment"]).joinToString(": "), "created_at" to it["completed_at"])
        }
        return mapOf(
            "brew_stats" to mapOf("completed_count" to done.size),
            "taste_profile" to mapOf(
                "status" to if (rated.isEmpty()) "learning" else "ready",
                "summary" to req.t("${rated.size} cups rated; most often: $complaint", "已评价 ${rated.size} 杯；最常见：$complaint").takeIf { rated.isNotEmpty() },
            ),
            "recent_memories" to mapOf("status" to if (memories.isEmpty()) "empty" else "ready", "items" to memories),
            "persona" to mapOf(
                "description" to if (favourite == null) req.t("A new coffee buddy, still learning your taste.", "新认识的咖啡搭子，正在了解你的口味。")
                else req.t("Your buddy who knows you love $favourite (${done.size} cups so far).", "知道你最爱 $favourite 的搭子（已做 ${done.size} 杯）。"),
            ),
        )
    }

    // --- chat ---

    private fun conversationJson(c: Conversation) = mapOf(
        "id" to c.id, "channel" to "app", "title" to c.messages.firstOrNull()?.get("text"), "last_activity_at" to iso(c.lastActivity),
        "expires_at" to iso(c.lastActivity + CONVERSATION_TTL_MS), "created_at" to iso(c.createdAt), "updated_at" to iso(c.lastActivity),
        "is_continueable" to (c.lastActivity + CONVERSATION_TTL_MS > now()),
    )

    private fun newConversation(userId: String) = Conversation("conv-${++seq}", userId, now(), now()).also { conversations += it }

    private fun conversationsOf(req: Req) = conversations.filter { it.userId == req.userId }.sortedByDescending { it.lastActivity }

    private fun listConversations(req: Req) = mapOf(
        "conversations" to conversationsOf(req).drop(req.q["offset"]?.toIntOrNull() ?: 0).take(req.q["limit"]?.toIntOrNull() ?: 20).map { conversationJson(it) },
    )

    private fun messages(req: Req): Map<String, Any?> {
        val c = conversationsOf(req).firstOrNull { it.id == req.p[0] } ?: throw Fail(404, "conversation_not_found", "No such conversation")
        return mapOf("conversation_id" to c.id, "messages" to c.messages.takeLast(req.q["limit"]?.toIntOrNull() ?: 50))
    }

    /** The named conversation (which must still be open), else the newest open one, else a new one. */
    private fun conversationFor(req: Req): Conversation {
        val id = req.str("conversation_id") ?: return conversationsOf(req).firstOrNull { it.lastActivity + CONVERSATION_TTL_MS > now() } ?: newConversation(req.userId)
        val c = conversationsOf(req).firstOrNull { it.id == id } ?: throw Fail(404, "conversation_not_found", "No such conversation")
        if (c.lastActivity + CONVERSATION_TTL_MS <= now()) throw Fail(409, "conversation_expired", "This conversation has expired")
        return c
    }

    private fun addMessage(c: Conversation, role: String, text: String) {
        c.lastActivity = now()
        c.messages += mapOf("id" to "msg-${++seq}", "role" to role, "text" to text, "has_tool_calls" to false, "created_at" to iso(c.lastActivity))
    }

    /**
     * The reply is computed from the user's text: the machine it names (else the current one) answers,
     * with the recipe of its bean that the text names, else with its bean and first recipe.
     */
    private fun reply(userId: String, text: String): Pair<String, String?> {
        val zh = text.any { it in '\u4e00'..'\u9fff' }
        val t = { en: String, cn: String -> if (zh) cn else en }
        val lower = text.lowercase()
        val bound = bindings.filter { it.userId == userId }.map { it.machine }
        val m = bound.firstOrNull { lower.contains(it.nickname.lowercase()) } ?: bound.firstOrNull { it.id == current[userId] }
            ?: return t("Bind a machine with its 6-digit pair code first.", "请先用 6 位配对码绑定一台咖啡机。") to null
        val recipes = recipesOf(m)
        val named = recipes.firstOrNull { r -> lower.contains(r["name"].toString().lowercase()) || lower.contains(r["drink_type"].toString().replace('_', ' ')) }
        val state = when (readyNow(m)) {
            true -> t("ready", "已就绪")
            false -> t("not ready", "未就绪")
            null -> t("offline", "离线")
        }
        val bean = m.bean?.get("display_name") ?: t("no bean", "未设置豆子")
        val lead = if (named != null) t("${named["name"]} it is: ${named["reason"]}", "就做${named["name"]}：${named["reason"]}")
        else t("You said \"$text\". I'd suggest ${recipes.firstOrNull()?.get("name")}.", "你说“$text”。推荐${recipes.firstOrNull()?.get("name")}。")
        return lead + t(" ${m.nickname} is $state, with $bean.", " ${m.nickname}$state，豆子：$bean。") to m.id
    }

    private fun textTurn(req: Req): Map<String, Any?> {
        val text = req.str("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "invalid_request", "Say something first")
        val c = conversationFor(req)
        val (answer, deviceId) = reply(req.userId, text)
        addMessage(c, "user", text)
        addMessage(c, "assistant", answer)
        return mapOf("reply" to answer, "conversation_id" to c.id, "resolved_device_id" to deviceId)
    }

    /**
     * The voice turn as server-sent events: turn_started, transcribed, assistant_message (terminal), turn_done.
     * Audio without any voiced phrase answers an error event.
     */
    private fun audioTurn(req: Req): Sse {
        val audio = req.body.getAsJsonObject("audio") ?: throw Fail(400, "invalid_request", "Audio missing")
        val c = conversationFor(req)
        val transcript = transcribe(audio, req.str("speech_language"))
            ?: return Sse(listOf("turn_started" to mapOf("conversation_id" to c.id), "error" to mapOf("error" to "no_speech", "message" to req.t("No speech was heard", "没有听到说话声"))))
        val (answer, deviceId) = reply(req.userId, transcript)
        addMessage(c, "user", transcript)
        addMessage(c, "assistant", answer)
        return Sse(
            listOf(
                "turn_started" to mapOf("conversation_id" to c.id),
                "transcribed" to mapOf("text" to transcript),
                "assistant_message" to mapOf("text" to answer, "is_terminal" to true),
                "turn_done" to mapOf("ok" to true, "final_text" to answer, "conversation_id" to c.id, "transcribed_text" to transcript, "resolved_device_id" to deviceId),
            ),
        )
    }

    /**
     * Not speech recognition: describes the audio by its length and the phrases found in it (20 ms frames
     * louder than the floor, split by 200 ms of quiet). WAV headers give the rate; bare PCM is 16 kHz mono.
     */
    private fun transcribe(audio: JsonObject, language: String?): String? {
        val bytes = runCatching { Base64.getDecoder().decode(audio.get("data").asString) }.getOrNull() ?: return null
        val wav = bytes.size > 44 && String(bytes, 0, 4) == "RIFF"
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val rate = if (wav) buffer.getInt(24) else 16_000
        val channels = if (wav) buffer.getShort(22).toInt().coerceAtLeast(1) else 1
        val samples = ShortArray((bytes.size - if (wav) 44 else 0) / 2) { buffer.getShort((if (wav) 44 else 0) + it * 2) }
        val frame = rate / 50 * channels
        var phrases = 0
        var quietFrames = QUIET_FRAMES
        for (start in 0 until samples.size - frame + 1 step frame) {
            val rms = sqrt((start until start + frame).sumOf { samples[it].toDouble() * samples[it] } / frame)
            if (rms > LOUDNESS_FLOOR) {
                if (quietFrames >= QUIET_FRAMES) phrases++
                quietFrames = 0
            } else {
                quietFrames++
            }
        }
        if (phrases == 0) return null
        val seconds = String.format(Locale.ROOT, "%.1f", samples.size.toDouble() / (rate * channels))
        return if (language == "zh") "语音消息：$seconds 秒，$phrases 段" else "Voice message: $seconds s, $phrases phrase" + if (phrases > 1) "s" else ""
    }

    private companion object {
        const val ACCESS_TTL_MS = 60 * 60 * 1000L
        const val REFRESH_TTL_MS = 30 * 24 * 60 * 60 * 1000L
        const val CONVERSATION_TTL_MS = 24 * 60 * 60 * 1000L
        const val LOUDNESS_FLOOR = 500.0
        const val QUIET_FRAMES = 10
        val LIMITS = mapOf("grind_size" to 1..10, "dose_g" to 14..22, "milk_ml" to 20..240)
        val PLANS = mapOf(
            "espresso" to listOf("grind_beans", "brew_espresso", "eject_grounds"),
            "americano" to listOf("grind_beans", "brew_espresso", "dispense_hot_water", "eject_grounds"),
            "latte" to listOf("grind_beans", "brew_espresso", "dispense_hot_milk", "eject_grounds"),
            "flat_white" to listOf("grind_beans", "brew_espresso", "dispense_hot_milk", "eject_grounds"),
            "cappuccino" to listOf("grind_beans", "brew_espresso", "make_milk_foam", "eject_grounds"),
            "macchiato" to listOf("grind_beans", "brew_espresso", "make_milk_foam", "eject_grounds"),
            "drip_coffee" to listOf("grind_beans", "brew_drip_coffee"),
            "cold_brew" to listOf("grind_beans", "brew_cold_brew"),
            "hot_water" to listOf("dispense_hot_water"),
        )
        val STEP_SECONDS = mapOf(
            "grind_beans" to 8, "brew_espresso" to 25, "dispense_hot_water" to 10, "dispense_hot_milk" to 15,
            "make_milk_foam" to 15, "brew_drip_coffee" to 180, "brew_cold_brew" to 600, "eject_grounds" to 3,
        )

        fun now() = System.currentTimeMillis()

        fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

        fun recipe(id: String, name: String, drinkType: String, priority: Int, reason: String) =
            mapOf("id" to id, "name" to name, "drink_type" to drinkType, "priority" to priority, "reason" to reason)

        fun bean(id: String, brand: String, name: String, barcode: String, origin: String, process: String, roast: String, flavors: List<String>, profile: List<Int>, recipes: List<Map<String, Any?>>) = mapOf(
            "id" to id, "brand" to brand, "name" to name, "barcode" to barcode, "catalog_type" to "retail", "image_url" to null,
            "origins" to listOf(origin), "processes" to listOf(process), "roast_level" to roast, "flavor_notes" to flavors,
            "baseline_profile" to listOf("acidity", "bitterness", "sweetness", "body", "aroma").zip(profile).toMap(),
            "recommended_params" to mapOf("recipes" to recipes),
        )

        val CATALOG = listOf(
            bean(
                "bean-yirga", "Sunrise Roasters", "Yirgacheffe Kochere", "6901234567892", "Ethiopia", "washed", "light",
                listOf("jasmine", "citric_acid", "honey"), listOf(4, 1, 3, 2, 4),
                listOf(recipe("yirga-drip", "Kochere drip", "drip_coffee", 1, "Drip opens up the jasmine."), recipe("yirga-espresso", "Bright espresso", "espresso", 2, "A short, floral shot."), recipe("yirga-americano", "Floral americano", "americano", 3, "Long and clean.")),
            ),
            bean(
                "bean-santos", "Harbor Coffee", "Santos Natural", "6901234567908", "Brazil", "natural", "medium_dark",
                listOf("chocolate", "almond", "caramel"), listOf(2, 3, 4, 4, 3),
                listOf(recipe("santos-latte", "Caramel latte", "latte", 1, "Chocolate notes carry through milk."), recipe("santos-cappuccino", "Classic cappuccino", "cappuccino", 2, "Body for the foam."), recipe("santos-espresso", "Santos espresso", "espresso", 3, "Round and sweet.")),
            ),
            bean(
                "bean-huila", "Andes Lab", "Huila Pink Bourbon", "6901234567915", "Colombia", "washed", "medium",
                listOf("orange", "peach", "caramel"), listOf(3, 2, 4, 3, 4),
                listOf(recipe("huila-flat-white", "Peach flat white", "flat_white", 1, "Fruit with a little milk."), recipe("huila-espresso", "Huila espresso", "espresso", 2, "Juicy and sweet.")),
            ),
            bean(
                "bean-mandheling", "Island Roast", "Sumatra Mandheling", "6901234567922", "Indonesia", "wet_hulled", "dark",
                listOf("dark_chocolate", "spice", "malt"), listOf(1, 4, 2, 5, 3),
                listOf(recipe("mandheling-cold", "Midnight cold brew", "cold_brew", 1, "Low acidity suits a slow steep."), recipe("mandheling-americano", "Spiced americano", "americano", 2, "Heavy body stays long.")),
            ),
        )
    }
}

/** Runs the stand-in alone: `BackendStandIn [port]` (default 18480) until the process ends. */
fun main(args: Array<String>) {
    val port = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 18480)
    println("LorviLia backend stand-in on http://127.0.0.1:$port/")
}
