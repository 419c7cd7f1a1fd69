// The stand-in server's one public port: the JDK HttpServer speaks only HTTP/1.1 and the speech gRPC server only
// HTTP/2, each on an internal loopback port. Every connection to this port is piped to one of them by its first
// bytes: the HTTP/2 preface ("PRI * HTTP/2.0...") to the gRPC server, anything else to the HTTP server.
package stubs.server

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class PortFront(private val http: InetSocketAddress, private val grpc: InetSocketAddress) : Closeable {
    private val socket = ServerSocket().apply { bind(InetSocketAddress("localhost", 0)) }
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "port-front") {
            while (true) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { route(client) }
            }
        }
    }

    private fun route(client: Socket) = client.use {
        val head = client.getInputStream().readNBytes(3)
        Socket().use { server ->
            server.connect(if (head.contentEquals("PRI".toByteArray())) grpc else http)
            server.getOutputStream().write(head)
            thread(isDaemon = true) { pipe(client, server) }
            pipe(server, client)
        }
    }

    // Copies until the sender's end, then ends the receiver's input too.
    private fun pipe(from: Socket, to: Socket) = try {
        from.getInputStream().transferTo(to.getOutputStream())
        to.shutdownOutput()
    } catch (e: IOException) {
    }

    override fun close() = socket.close()
}
