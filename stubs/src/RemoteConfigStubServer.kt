/*
 * Stand-in for the remote-configuration host (config.example), which can't be had here. It is
 * reached through the JVM's own settings: an HTTPS proxy (https.proxyHost / https.proxyPort) that
 * points at this server on the loopback address, and a trust store that holds its certificate
 * (both made by the build under target/stubs). It answers CONNECT for config.example:443, ends the
 * TLS itself and serves stubs/remote-config.json. Not part of the app.
 */
package stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class RemoteConfigStubServer(
    private val configFile: File = File("stubs/remote-config.json"),
    keyStoreFile: File = File("target/stubs/remote-config-server.p12")
) {
    private val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, PASSWORD)
        init(keyManagers.keyManagers, null, null)
    }
    private val serverSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    val port: Int get() = serverSocket.localPort

    fun start(): RemoteConfigStubServer {
        thread(isDaemon = true) {
            while (!serverSocket.isClosed) {
                val socket = try { serverSocket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
        return this
    }

    fun stop() = serverSocket.close()

    private fun serve(socket: Socket) {
        val connect = readHead(socket.getInputStream()).firstOrNull() ?: return
        if (connect != "CONNECT $HOST:443 HTTP/1.1") {
            return reply(socket.getOutputStream(), "403 Forbidden", "text/plain", "Only $HOST is served")
        }
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val tls = sslContext.socketFactory.createSocket(socket, HOST, 443, false) as SSLSocket
        tls.useClientMode = false
        tls.use {
            val request = readHead(it.getInputStream()).firstOrNull() ?: return
            if (request.startsWith("GET $CONFIG_PATH ")) {
                reply(it.getOutputStream(), "200 OK", "application/json", configFile.readText())
            } else {
                reply(it.getOutputStream(), "404 Not Found", "text/plain", "Not found")
            }
        }
    }

    /** The request line and headers, up to the blank line. */
    private fun readHead(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return lines
            if (b == '\n'.code) {
                if (line.isEmpty()) return lines
                lines.add(line.toString())
                line.setLength(0)
            } else if (b != '\r'.code) {
                line.append(b.toChar())
            }
        }
    }

    private fun reply(output: OutputStream, status: String, type: String, body: String) {
        val bytes = body.toByteArray()
        output.write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
        output.write(bytes)
        output.flush()
    }

    companion object {
        const val HOST = "config.example"
        const val CONFIG_PATH = "/players/8k2.json"
        private val PASSWORD = "changeit".toCharArray()
    }
}
