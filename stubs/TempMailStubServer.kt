/*
 * Stand-in for the temp-mail API server, which cannot be had here. It keeps everything in memory
 * and answers the calls that TempMailApi makes, under /api/v1/, with the real rules: guests are
 * known by their X-Device-Id, members by their bearer token (401 for a bad one); plans limit how
 * many mailboxes one may hold, their lifetime and whether a custom local part is allowed; one
 * domain is locked; a create is idempotent by request_id; refusals come in ApiErrorResponse's
 * shape. Mail arrives through POST /api/v1/stub/deliver, a call only this stand-in has (the real
 * server takes mail by SMTP); its OTP is the first 4 to 8 digit number in the text
 * (or in the html when there is no text).
 *
 * Start it alone (see README.md): --port N (default 8047), --android-min N and --android-latest N
 * (bootstrap's android version codes, default 0: no update prompt).
 */
package vn.io.tempmail47.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class TempMailStubServer(
    port: Int = 0,
    var androidMinVersionCode: Int = 0,
    var androidLatestVersionCode: Int = 0,
) {
    private class Plan(val name: String, val mailboxLimit: Int, val ttlMinutes: Int, val customAddress: Boolean, val ads: Boolean)
    private class Domain(val id: Int, val name: String, val locked: Boolean)
    private class Member(val id: Long, var name: String, val email: String, val password: String)
    private class Message(val id: String, val sender: String, val subject: String, val text: String, val html: String?, val receivedAt: Long) {
        val otp = Regex("""\b\d{4,8}\b""").find(text.ifBlank { html.orEmpty() })?.value
    }
    private class Mailbox(val id: String, val owner: String, val localPart: String, val domain: String, val expiresAt: Long, val requestId: String?) {
        val address get() = "$localPart@$domain"
        val messages = mutableListOf<Message>()
    }
    private class Refusal(val status: Int, val body: JsonObject) : Exception()

    private val guestPlan = Plan("Guest", 5, 60, customAddress = false, ads = true)
    private val memberPlan = Plan("Member", 20, 24 * 60, customAddress = true, ads = false)
    private val domains = listOf(Domain(1, "mail47.test", false), Domain(2, "inbox47.test", false), Domain(3, "vip47.test", true))
    private val members = mutableListOf<Member>()
    private val tokens = mutableMapOf<String, Long>()
    private val mailboxes = mutableListOf<Mailbox>()
    private val random = SecureRandom()
    private var nextId = 1L

    /** Added to the wall clock, so a test can let mailboxes expire. */
    var clockOffsetMillis = 0L
    private fun now() = System.currentTimeMillis() + clockOffsetMillis

    /** While set, every call is answered 503, as when the app is briefly offline. */
    var unavailable = false

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/v1/") { exchange -> handle(exchange) }
    }
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Forgets every member, token and mailbox. */
    @Synchronized
    fun reset() {
        members.clear(); tokens.clear(); mailboxes.clear(); clockOffsetMillis = 0; unavailable = false
        androidMinVersionCode = 0; androidLatestVersionCode = 0
    }

    /** What POST stub/deliver does: puts a mail into the mailbox with that address; false when there is none. */
    @Synchronized
    fun deliver(to: String, from: String, subject: String, text: String, html: String? = null): Boolean {
        val mailbox = mailboxes.firstOrNull { it.address.equals(to, ignoreCase = true) && it.expiresAt > now() } ?: return false
        mailbox.messages.add(0, Message("msg_${nextId++}", from, subject, text, html, now()))
        return true
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/api/v1/").trimEnd('/'), exchange)
        } catch (refusal: Refusal) {
            refusal.status to refusal.body
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, exchange: HttpExchange): Pair<Int, JsonElement?> {
        if (unavailable) refuse(503, "message", "Service unavailable")
        val request = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }
            ?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        val member = bearer(exchange)
        val owner by lazy {
            member?.let { "member:${it.id}" } ?: "device:${exchange.requestHeaders.getFirst("X-Device-Id") ?: refuse(400, "error", "Missing device id")}"
        }
        val plan = if (member != null) memberPlan else guestPlan
        val parts = path.split('/')
        return when {
            method == "GET" && path == "bootstrap" -> 200 to bootstrap(member, plan)
            method == "GET" && path == "mailboxes" -> 200 to buildJsonObject {
                put("mailboxes", buildJsonArray { live(owner).forEach { add(mailboxJson(it)) } })
            }
            method == "POST" && path == "mailboxes" -> createMailbox(owner, plan, request)
            method == "DELETE" && parts.size == 2 && parts[0] == "mailboxes" -> {
                mailboxes.remove(owned(owner, parts[1])); 204 to null
            }
            method == "GET" && parts.size == 3 && parts[2] == "messages" -> {
                val mailbox = owned(owner, parts[1])
                val expired = mailbox.expiresAt <= now()
                200 to buildJsonObject {
                    put("expired", expired)
                    put("mailbox", mailboxJson(mailbox))
                    put("messages", buildJsonArray { if (!expired) mailbox.messages.forEach { add(summaryJson(it)) } })
                }
            }
            method == "GET" && parts.size == 4 && parts[2] == "messages" -> {
                val mailbox = owned(owner, parts[1])
                val message = mailbox.messages.firstOrNull { it.id == parts[3] } ?: refuse(404, "error", "Message not found")
                200 to buildJsonObject {
                    summaryFields(message)
                    put("mailbox_id", mailbox.id)
                    put("recipient", mailbox.address)
                    put("text", message.text)
                    message.html?.let { put("html", it) }
                }
            }
            method == "POST" && path == "auth/register" -> 201 to register(request)
            method == "POST" && path == "auth/login" -> 200 to login(request)
            method == "GET" && path == "me" -> 200 to buildJsonObject {
                put("user", memberJson(member ?: unauthenticated()))
                put("limits", limitsJson(plan))
                // The app's TelegramLinkCodeResponse describes a code that the member sends to the
                // Telegram bot to link the account. This stub keeps no issued code and acts as no
                // bot, so telegram_linked stays false even after telegram/link-code has answered.
                put("telegram_linked", false)
            }
            method == "POST" && path == "telegram/link-code" -> {
                member ?: unauthenticated()
                200 to buildJsonObject { put("code", (100000 + random.nextInt(900000)).toString()) }
            }
            method == "POST" && path == "auth/logout" -> {
                member ?: unauthenticated()
                tokens.remove(token(exchange)); 204 to null
            }
            method == "DELETE" && path == "account" -> {
                member ?: unauthenticated()
                if (request["confirm"]?.jsonPrimitive?.booleanOrNull != true) refuse(422, "error", "Deletion must be confirmed")
                members.remove(member)
                tokens.values.removeAll { it == member.id }
                mailboxes.removeAll { it.owner == owner }
                204 to null
            }
            method == "POST" && path == "stub/deliver" -> {
                val delivered = deliver(request.string("to").orEmpty(), request.string("from") ?: "sender@example.test",
                    request.string("subject") ?: "", request.string("text") ?: "", request.string("html"))
                if (delivered) 201 to null else refuse(404, "error", "No such mailbox")
            }
            else -> refuse(404, "error", "Not found")
        }
    }

    private fun bootstrap(member: Member?, plan: Plan) = buildJsonObject {
        put("app_name", "TempMail 47")
        put("android", buildJsonObject {
            put("min_version_code", androidMinVersionCode)
            put("latest_version_code", androidLatestVersionCode)
            put("play_store_url", "https://play.google.com/store/apps/details?id=vn.io.tempmail47")
        })
        put("links", buildJsonObject {
            put("telegram_bot_url", "https://t.me/stub_mail_bot")
            put("telegram_bot_username", "stub_mail_bot")
        })
        put("domains", buildJsonArray {
            domains.forEach { d ->
                add(buildJsonObject { put("id", d.id); put("name", d.name); put("access_tier", if (d.locked) "premium" else "free"); put("locked", d.locked) })
            }
        })
        put("ads", buildJsonArray {
            add(buildJsonObject {
                put("id", 1); put("placement", "inbox"); put("headline", "Keep your address longer")
                put("body", "Members keep mailboxes for a day."); put("destination", "https://site.example/membership")
            })
        })
        member?.let { put("user", memberJson(it)) }
        put("limits", limitsJson(plan))
    }

    private fun createMailbox(owner: String, plan: Plan, request: JsonObject): Pair<Int, JsonElement> {
        val requestId = request.string("request_id")
        mailboxes.firstOrNull { it.owner == owner && requestId != null && it.requestId == requestId }
            ?.let { return 200 to buildJsonObject { put("mailbox", mailboxJson(it)) } }
        val domainId = request["domain_id"]?.jsonPrimitive?.intOrNull
        val domain = if (domainId == null) domains.first { !it.locked } else domains.firstOrNull { it.id == domainId }
            ?: refuse(422, "domain_id", "The selected domain is invalid.")
        if (domain.locked) refuse(403, "error", "The domain ${domain.name} is locked for your plan.")
        if (live(owner).size >= plan.mailboxLimit) refuse(429, "error", "Mailbox limit reached: your plan allows ${plan.mailboxLimit}.")
        val custom = request.string("local_part")
        if (custom != null) {
            if (!plan.customAddress) refuse(403, "error", "Custom addresses need a member plan.")
            if (!Regex("[a-z0-9._-]{3,32}").matches(custom)) refuse(422, "local_part", "The name may use 3 to 32 of a-z, 0-9, dot, dash and underscore.")
            if (mailboxes.any { it.address == "$custom@${domain.name}" && it.expiresAt > now() }) refuse(422, "local_part", "This address is already taken.")
        }
        val localPart = custom ?: (1..10).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")
        val mailbox = Mailbox("mbx_${nextId++}", owner, localPart, domain.name, now() + plan.ttlMinutes * 60_000L, requestId)
        mailboxes.add(0, mailbox)
        return 201 to buildJsonObject { put("mailbox", mailboxJson(mailbox)) }
    }

    private fun register(request: JsonObject): JsonObject {
        val name = request.string("name").orEmpty()
        val email = request.string("email").orEmpty()
        val password = request.string("password").orEmpty()
        val errors = linkedMapOf<String, String>()
        if (name.isBlank()) errors["name"] = "The name field is required."
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) errors["email"] = "The email must be a valid email address."
        else if (members.any { it.email.equals(email, ignoreCase = true) }) errors["email"] = "The email has already been taken."
        if (password.length < 8) errors["password"] = "The password must be at least 8 characters."
        else if (password != request.string("password_confirmation")) errors["password"] = "The password confirmation does not match."
        if (errors.isNotEmpty()) throw Refusal(422, buildJsonObject {
            put("message", errors.values.first())
            put("errors", buildJsonObject { errors.forEach { (k, v) -> put(k, buildJsonArray { add(JsonPrimitive(v)) }) } })
        })
        return auth(Member(nextId++, name, email, password).also { members.add(it) })
    }

    private fun login(request: JsonObject): JsonObject {
        val member = members.firstOrNull { it.email.equals(request.string("email"), ignoreCase = true) && it.password == request.string("password") }
            ?: refuse(422, "email", "These credentials do not match our records.")
        return auth(member)
    }

    private fun auth(member: Member): JsonObject {
        val token = (1..40).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
        tokens[token] = member.id
        return buildJsonObject {
            put("token", token)
            put("user", memberJson(member))
            put("limits", limitsJson(memberPlan))
        }
    }

    private fun token(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    /** The member of a valid token, null without one; a token that is not (or no longer) valid is refused. */
    private fun bearer(exchange: HttpExchange): Member? {
        val token = token(exchange) ?: return null
        return tokens[token]?.let { id -> members.first { it.id == id } } ?: unauthenticated()
    }

    private fun unauthenticated(): Nothing = refuse(401, "message", "Unauthenticated.")

    private fun live(owner: String) = mailboxes.filter { it.owner == owner && it.expiresAt > now() }

    private fun owned(owner: String, id: String) = mailboxes.firstOrNull { it.id == id && it.owner == owner } ?: refuse(404, "error", "Mailbox not found")

    /** A refusal: field "error" or "message" gives that key, any other field a validation error under "errors". */
    private fun refuse(status: Int, field: String, text: String): Nothing = throw Refusal(status, buildJsonObject {
        if (field == "error" || field == "message") put(field, text)
        else put("errors", buildJsonObject { put(field, buildJsonArray { add(JsonPrimitive(text)) }) })
    })

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()

    private fun mailboxJson(m: Mailbox) = buildJsonObject {
        put("id", m.id); put("address", m.address); put("local_part", m.localPart); put("domain", m.domain)
        put("expires_at", iso(m.expiresAt)); put("remaining_seconds", maxOf(0L, (m.expiresAt - now()) / 1000))
        put("message_count", m.messages.size)
        m.messages.firstOrNull()?.let { put("latest_received_at", iso(it.receivedAt)) }
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.summaryFields(m: Message) {
        put("id", m.id); put("sender", m.sender); put("subject", m.subject); put("received_at", iso(m.receivedAt))
        m.otp?.let { put("otp", it) }
    }

    private fun summaryJson(m: Message) = buildJsonObject {
        summaryFields(m)
        put("preview", m.text.take(80))
    }

    private fun memberJson(m: Member) = buildJsonObject { put("id", m.id); put("name", m.name); put("email", m.email) }

    private fun limitsJson(p: Plan) = buildJsonObject {
        put("plan_name", p.name); put("mailbox_limit", p.mailboxLimit); put("mailbox_ttl_minutes", p.ttlMinutes)
        put("custom_address_enabled", p.customAddress); put("ads_enabled", p.ads)
    }
}

fun main(args: Array<String>) {
    fun option(name: String, default: Int) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: default
    val stub = TempMailStubServer(option("--port", 8047), option("--android-min", 0), option("--android-latest", 0)).start()
    println("TempMail stub API on ${stub.baseUrl}")
}
