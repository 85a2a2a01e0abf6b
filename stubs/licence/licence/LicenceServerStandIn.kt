// Stand-in for the SDK's licence server, which can't be had here. It answers every key check with
// {"valid": false}, whatever the key. It listens on this machine's port 443 with the key and
// certificate that the build makes for api.vendor.example (javax.net.ssl.keyStore); the licence
// test run points that name at this machine with -Djdk.net.hosts.file.
package licence

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

object LicenceServerStandIn {

    fun start(): HttpsServer {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/sdk/v1/validate-key") { exchange ->
            exchange.requestBody.use { it.readBytes() }
            val answer = """{"valid": false}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        return server
    }
}
