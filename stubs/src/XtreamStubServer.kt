/*
 * Stand-in for the Xtream-Codes-style IPTV server that the app logs in to, which can't be had
 * here. It serves player_api.php, xmltv.php and the /live, /movie and /series stream paths from the
 * catalogue in stubs/xtream-catalog.json, on the loopback address. Not part of the app.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class XtreamStubServer(
    catalogFile: File = File("stubs/xtream-catalog.json"),
    private val port: Int = 0
) {
    private val catalog: JsonObject = JsonParser.parseString(catalogFile.readText()).asJsonObject
    private val gson = Gson()
    private var server: HttpServer? = null

    /** Every request path with its query, in the order received. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): XtreamStubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
            }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        requests.add(path + (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
        when {
            path == "/player_api.php" -> playerApi(exchange, query)
            path == "/xmltv.php" -> {
                if (activeAccount(query["username"], query["password"]) == null) {
                    send(exchange, 401, "text/plain", "Unauthorized".toByteArray())
                } else {
                    send(exchange, 200, "application/xml", guide().toByteArray())
                }
            }
            else -> stream(exchange, path)
        }
    }

    private fun playerApi(exchange: HttpExchange, query: Map<String, String>) {
        val account = account(query["username"], query["password"])
        val action = query["action"]
        if (action == null) {
            val reply = JsonObject()
            if (account == null) {
                reply.add("user_info", JsonObject().apply { addProperty("auth", 0) })
            } else {
                reply.add("user_info", userInfo(account))
                reply.add("server_info", serverInfo(exchange))
            }
            return sendJson(exchange, reply)
        }
        if (account == null || !isActive(account)) {
            return send(exchange, 401, "application/json", "{\"user_info\":{\"auth\":0}}".toByteArray())
        }
        when (action) {
            "get_live_categories" -> sendJson(exchange, catalog["live_categories"])
            "get_live_streams" -> sendJson(exchange, catalog["live_streams"])
            "get_vod_categories" -> sendJson(exchange, catalog["vod_categories"])
            "get_vod_streams" -> sendJson(exchange, withoutField(catalog.getAsJsonArray("vod_streams"), "info"))
            "get_series_categories" -> sendJson(exchange, catalog["series_categories"])
            "get_series" -> sendJson(exchange, withoutField(catalog.getAsJsonArray("series"), "seasons"))
            "get_vod_info" -> sendJson(exchange, vodInfo(query["vod_id"]))
            "get_series_info" -> sendJson(exchange, seriesInfo(query["series_id"]))
            else -> sendJson(exchange, JsonArray())
        }
    }

    private fun account(username: String?, password: String?): JsonObject? =
        catalog.getAsJsonArray("accounts").map { it.asJsonObject }.firstOrNull {
            it["username"].asString == username && it["password"].asString == password
        }

    private fun activeAccount(username: String?, password: String?): JsonObject? =
        account(username, password)?.takeIf { isActive(it) }

    /** Unix seconds, or null for an account that never expires. */
    private fun expDate(account: JsonObject): Long? {
        val days = account["exp_days"]
        if (days == null || days.isJsonNull) return null
        // The expiry is recomputed from the current time on every call, so it keeps moving with
        // the clock, whereas a real Xtream account has a fixed expiry timestamp.
        return System.currentTimeMillis() / 1000 + days.asLong * 24 * 60 * 60
    }

    private fun isActive(account: JsonObject): Boolean {
        val exp = expDate(account) ?: return true
        return exp > System.currentTimeMillis() / 1000
    }

    private fun userInfo(account: JsonObject) = JsonObject().apply {
        addProperty("username", account["username"].asString)
        addProperty("password", account["password"].asString)
        addProperty("auth", 1)
        addProperty("status", if (isActive(account)) "Active" else "Expired")
        add("exp_date", expDate(account)?.let { gson.toJsonTree(it.toString()) })
        addProperty("is_trial", account["is_trial"].asString)
        addProperty("max_connections", account["max_connections"].asString)
        addProperty("active_cons", account["active_cons"].asString)
        addProperty("created_at", (System.currentTimeMillis() / 1000 - 30 * 24 * 60 * 60).toString())
    }

    private fun serverInfo(exchange: HttpExchange) = JsonObject().apply {
        addProperty("url", "127.0.0.1")
        addProperty("port", exchange.localAddress.port.toString())
        addProperty("server_protocol", "http")
        addProperty("timestamp_now", System.currentTimeMillis() / 1000)
    }

    private fun withoutField(items: JsonArray, field: String) = JsonArray().apply {
        items.forEach { item -> add(item.deepCopy().asJsonObject.apply { remove(field) }) }
    }

    private fun vodInfo(vodId: String?): JsonObject {
        val movie = catalog.getAsJsonArray("vod_streams").map { it.asJsonObject }
            .firstOrNull { it["stream_id"].asString == vodId }
        val reply = JsonObject()
        if (movie == null) {
            // Servers answer an unknown id with empty arrays
            reply.add("info", JsonArray())
            reply.add("movie_data", JsonArray())
            return reply
        }
        val info = movie.getAsJsonObject("info").deepCopy()
        info.addProperty("movie_image", movie["stream_icon"].asString)
        info.addProperty("cover_big", movie["stream_icon"].asString)
        reply.add("info", info)
        reply.add("movie_data", JsonObject().apply {
            addProperty("stream_id", movie["stream_id"].asString)
            addProperty("name", movie["name"].asString)
            addProperty("container_extension", movie["container_extension"].asString)
        })
        return reply
    }

    private fun seriesInfo(seriesId: String?): JsonObject {
        val series = catalog.getAsJsonArray("series").map { it.asJsonObject }
            .firstOrNull { it["series_id"].asString == seriesId }
        val reply = JsonObject()
        if (series == null) {
            reply.add("seasons", JsonArray())
            reply.add("info", JsonArray())
            reply.add("episodes", JsonArray())
            return reply
        }
        val seasons = series.getAsJsonObject("seasons")
        reply.add("seasons", JsonArray().apply {
            seasons.entrySet().forEach { (number, episodes) ->
                add(JsonObject().apply {
                    addProperty("season_number", number.toInt())
                    addProperty("name", "Season $number")
                    addProperty("episode_count", episodes.asJsonArray.size())
                })
            }
        })
        reply.add("info", JsonObject().apply {
            for (field in listOf("name", "cover", "plot", "cast", "director", "genre", "releaseDate", "rating")) {
                add(field, series[field])
            }
            addProperty("releasedate", series["releaseDate"].asString)
            addProperty("movie_image", series["cover"].asString)
            add("backdrop_path", JsonArray())
        })
        reply.add("episodes", JsonObject().apply {
            seasons.entrySet().forEach { (number, episodes) ->
                add(number, JsonArray().apply {
                    episodes.asJsonArray.forEach { episode ->
                        add(episode.deepCopy().asJsonObject.apply { addProperty("season", number.toInt()) })
                    }
                })
            }
        })
        return reply
    }

    /** An XMLTV guide from two hours ago to a day ahead, one programme an hour per channel. */
    private fun guide(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val hour = 60 * 60 * 1000L
        val firstStart = System.currentTimeMillis() / hour * hour - 2 * hour
        val names = catalog.getAsJsonArray("live_streams").associate { it.asJsonObject["stream_id"].asString to it.asJsonObject["name"].asString }
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"xtream-stub\">\n")
        val guide = catalog.getAsJsonObject("guide")
        guide.keySet().forEach { channelId ->
            xml.append("<channel id=\"$channelId\">\n<display-name>${escape(names[channelId] ?: channelId)}</display-name>\n</channel>\n")
        }
        guide.entrySet().forEach { (channelId, shows) ->
            val list = shows.asJsonArray.map { it.asJsonObject }
            for (slot in 0..26) {
                val show = list[slot % list.size]
                val start = firstStart + slot * hour
                xml.append("<programme start=\"${format.format(Date(start))}\" stop=\"${format.format(Date(start + hour))}\" channel=\"$channelId\">\n")
                xml.append("<title lang=\"en\">${escape(show["title"].asString)}</title>\n")
                xml.append("<desc lang=\"en\">${escape(show["title"].asString)} on ${escape(names[channelId] ?: channelId)}</desc>\n")
                xml.append("<category lang=\"en\">${escape(show["category"].asString)}</category>\n")
                xml.append("</programme>\n")
            }
        }
        return xml.append("</tv>\n").toString()
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** /live|movie|series/U/P/<id>.<ext>: a stream that exists for an active account, else 404. */
    private fun stream(exchange: HttpExchange, path: String) {
        val parts = path.trim('/').split("/")
        if (parts.size != 4 || activeAccount(parts[1], parts[2]) == null) {
            return send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
        val id = parts[3].substringBefore(".")
        val ext = parts[3].substringAfter(".", "")
        val exists = when (parts[0]) {
            "live" -> catalog.getAsJsonArray("live_streams").any { it.asJsonObject["stream_id"].asString == id }
            "movie" -> catalog.getAsJsonArray("vod_streams").any {
                it.asJsonObject["stream_id"].asString == id && it.asJsonObject["container_extension"].asString == ext
            }
            "series" -> catalog.getAsJsonArray("series").any { series ->
                series.asJsonObject.getAsJsonObject("seasons").entrySet().any { (_, episodes) ->
                    episodes.asJsonArray.any { it.asJsonObject["id"].asString == id && it.asJsonObject["container_extension"].asString == ext }
                }
            }
            else -> false
        }
        if (!exists) return send(exchange, 404, "text/plain", "Not found".toByteArray())
        // Every stream that exists gets the same short transport stream from transportStream, even
        // for mp4 or other extensions, labelled video/mp2t or video/<ext>. A real Xtream server
        // sends the stored media itself.
        send(exchange, 200, if (ext == "ts") "video/mp2t" else "video/$ext", transportStream())
    }

    /**
     * A short MPEG transport stream: a PAT naming programme 1, its PMT with one ID3 metadata stream
     * (PID 0x100, no PCR), then null packets. A player finds the one track and plays to the end.
     */
    private fun transportStream(): ByteArray {
        val pat = section(0x00, bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00))
        val pmt = section(0x02, bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0xFF, 0xFF, 0xF0, 0x00, 0x15, 0xE1, 0x00, 0xF0, 0x00))
        val nullPacket = bytes(0x47, 0x1F, 0xFF, 0x10) + ByteArray(184) { 0xFF.toByte() }
        return packet(0x0000, pat) + packet(0x1000, pmt) + ByteArray(188 * 14) { nullPacket[it % 188] }
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A PSI section: table id, section length, [body], then the MPEG-2 CRC-32 of it all. */
    private fun section(tableId: Int, body: ByteArray): ByteArray {
        val head = bytes(tableId, 0xB0, body.size + 4) + body
        var crc = -1
        for (byte in head) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return head + bytes(crc ushr 24, crc ushr 16, crc ushr 8, crc)
    }

    /** One 188-byte packet on [pid] whose payload starts [section] behind a zero pointer field. */
    private fun packet(pid: Int, section: ByteArray): ByteArray {
        val start = bytes(0x47, 0x40 or (pid shr 8), pid and 0xFF, 0x10, 0x00) + section
        return start + ByteArray(188 - start.size) { 0xFF.toByte() }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split("&")?.filter { it.contains("=") }?.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        } ?: emptyMap()

    private fun sendJson(exchange: HttpExchange, body: Any?) =
        send(exchange, 200, "application/json", gson.toJson(body).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

/** Starts the stand-in on the port given as the first argument (0 or none: any free port). */
fun main(args: Array<String>) {
    val server = XtreamStubServer(port = args.firstOrNull()?.toInt() ?: 0).start()
    println("Xtream stand-in listening at ${server.baseUrl}")
}
