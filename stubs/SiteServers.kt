/*
 * Stand-in for the site's servers, which can't be had here: the seed redirect link
 * (https://link.example/start), a link shortener (cuturl.example) and each site host's identity
 * endpoint (https://siteNN.example/mobil/kimlik?n=<nonce>). One HTTPS server on 127.0.0.1:443
 * answers for all of them by the Host header; stubs/hosts points their names at it.
 * It signs with a key pair of its own, not the pinned key, so DomainResolver.verify() refuses it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object SiteServers {
    /** Every request, in order, as host + path + "?" + query. */
    val asked: MutableList<String> = CopyOnWriteArrayList()

    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    private val server by lazy {
        // TLS key pair made at build time (pom.xml, keytool); the test JVM trusts its certificate.
        val pass = System.getProperty("stub.pass").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore")).use { store.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(store, pass)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        tls.createSSLEngine() // readies the JDK TLS server before Conscrypt is used
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { answer(it) }
            start()
        }
    }

    /** Starts the server once per JVM. */
    fun start() { server }

    private fun answer(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").substringBefore(':')
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery
        asked.add(host + path + (query?.let { "?$it" } ?: ""))
        when {
            host == "link.example" && path == "/start" -> redirect(ex, "https://cuturl.example/a")
            host == "cuturl.example" && path == "/a" -> redirect(ex, "/b") // a relative Location
            host == "cuturl.example" && path == "/b" -> redirect(ex, "https://site35.example/")
            path == "/mobil/kimlik" -> {
                val nonce = query.orEmpty().substringAfter("n=").substringBefore('&')
                val ts = System.currentTimeMillis() / 1000
                val s = Signature.getInstance("SHA256withECDSA")
                s.initSign(keys.private)
                s.update("bbapp1|$nonce|$host|$ts".toByteArray())
                val sig = Base64.getEncoder().encodeToString(s.sign())
                send(ex, 200, """{"host":"$host","ts":$ts,"sig":"$sig"}""")
            }
            else -> send(ex, 404, "")
        }
    }

    private fun redirect(ex: HttpExchange, location: String) {
        ex.responseHeaders.add("Location", location)
        send(ex, 302, "")
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray()
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
