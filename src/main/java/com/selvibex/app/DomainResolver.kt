package com.selvibex.app

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * DomainResolver — signature-verified domain discovery.
 *
 * A candidate host is accepted ONLY when it presents a valid ECDSA-P256 signature
 * (checked against the public key pinned below) over a fresh, client-chosen nonce.
 *
 * Resolution order:
 *   1. follow the seed redirect links and verify the host they lead to.
 *   2. verify the cached "last good host".
 *   3. bounded scan around the last / seed hosts.
 *   4. host lists read from remote resolver URLs.
 *   5. any host trusted before; otherwise null.
 */
class DomainResolver(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("bb", Context.MODE_PRIVATE)

    var lastHost: String?
        get() = prefs.getString("host", null)
        set(v) { prefs.edit().putString("host", v).apply() }

    /** Hosts we have ever trusted, plus the seed hosts and the last host. */
    fun knownHosts(): Set<String> {
        // The set from getStringSet must not be modified, so a copy is taken.
        val s = prefs.getStringSet("known", emptySet())!!.toMutableSet()
        s.addAll(csv("site34.example"))
        lastHost?.let { s.add(it) }
        return s
    }

    private fun remember(h: String) {
        lastHost = h
        // putStringSet needs a new set instance for the change to be saved.
        val s = prefs.getStringSet("known", emptySet())!!.toMutableSet()
        s.add(h)
        prefs.edit().putStringSet("known", s).apply()
    }

    fun resolve(onStep: (String) -> Unit = {}): String? {
        val tried = HashSet<String>()

        // 1) follow the seed redirect links (short timeouts) to the current host.
        for (seed in csv("https://link.example/start")) {
            val h = followRedirect(seed, true) ?: continue
            attempt(tried, h)?.let { return it }
        }

        // 2) last good host — verify() is the only trust gate, so a tampered cache still fails it.
        attempt(tried, lastHost)?.let { return it }

        // 3) bounded scan ±N around the last / seed hosts.
        onStep("searching")
        val anchors = LinkedHashSet<String>()
        lastHost?.let { anchors.add(it) }
        anchors.addAll(csv("site34.example"))
        // Both sides, nearest first: site34.example yields site35, site33, … site37, site31.
        for (a in anchors) for (i in 1..3) for (d in intArrayOf(i, -i)) {
            val h = bump(a, d) ?: continue
            attempt(tried, h)?.let { return it }
        }

        // 4) host lists published at remote resolver URLs (none configured).
        for (src in csv(BuildConfig.EXTRA_SOURCES)) {
            for (h in readHosts(src)) attempt(tried, h)?.let { return it }
        }

        // 5) any host we have trusted before.
        knownHosts().firstNotNullOfOrNull { attempt(tried, it) }?.let { return it }
        return null
    }

    private fun attempt(tried: HashSet<String>, candidate: String?): String? {
        val h = normalize(candidate) ?: return null
        // Each normalized host is fetched at most once per resolve(), even if several stages
        // produce it.
        if (!tried.add(h)) return null
        // Only a verified host is written to the cache and known set. A failed candidate leaves
        // stored state unchanged.
        if (verify(h)) { remember(h); return h }
        return null
    }

    /** Ask a candidate host for a challenge, verify its ECDSA signature locally. */
    fun verify(host: String): Boolean {
        // The PUBLIC key is pinned in the APK, never fetched from the remote endpoint.
        val pubB64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEFopnmf2X+Tfag9g4By5OkT6n25G8nOdNYd7rwZtqEewuGvPGVjSgJHOoIJ7kYZeSEwCei/Xxu/hPhI1XQRO9Ow=="
        if (pubB64.isBlank()) return false
        return try {
            val nonce = randomNonce()
            val conn = open("https://$host/mobil/kimlik?n=$nonce")
            conn.instanceFollowRedirects = false // a signed host must answer directly, never bounce
            if (conn.responseCode != 200) { conn.disconnect(); return false }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val o = JSONObject(body)
            // The host in the reply must normalize to the host that was asked, so a signature
            // obtained from one host can't be served for another.
            if (normalize(o.optString("host")) != host) return false   // bound to host (no replay)
            // This string must match the signer's byte for byte. It uses the raw "host" field, not
            // the normalized one, and a missing "ts" becomes 0.
            val msg = "bbapp1|$nonce|${o.optString("host")}|${o.optLong("ts")}"
            val sig = Base64.decode(o.optString("sig"), Base64.DEFAULT)
            val spki = Base64.decode(pubB64, Base64.DEFAULT)
            val pub = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(spki))
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(pub); s.update(msg.toByteArray())
            s.verify(sig)
        } catch (_: Exception) { false }
    }

    /**
     * Follow ONLY GET-requested redirects, bounded, to the first usable host.
     *
     * `quick` opens with short timeouts so a blocked/slow shortener can't stall for long.
     */
    private fun followRedirect(start: String, quick: Boolean = false): String? {
        var url = start
        // At most 4 hops, so a redirect loop ends.
        repeat(4) {
            try {
                val conn = open(url)
                if (quick) { conn.connectTimeout = 4_000; conn.readTimeout = 4_000 }
                conn.instanceFollowRedirects = false
                conn.requestMethod = "GET"
                val code = conn.responseCode
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                if (code in 300..399 && !loc.isNullOrBlank()) {
                    // Location may be relative, so it is resolved against the current URL.
                    val resolved = URL(URL(url), loc)
                    val h = normalize(resolved.host)
                    // A redirect landing on another shortener is followed further rather than
                    // returned.
                    if (h != null && !looksLikeShortener(h)) return h
                    url = resolved.toString(); return@repeat
                }
            } catch (_: Exception) { /* dead/blocked → bounded bail */ }
            // Reached after any non-redirect reply or exception, so the first dead or final hop
            // ends the chain with null.
            return null
        }
        return null
    }

    /** Only treat the final host as a real domain, never another redirector. */
    private fun looksLikeShortener(h: String): Boolean =
        listOf("cuturl.", "bit.ly", "t.co", "tinyurl.", "shorturl.", "cutt.ly", "is.gd", "rebrand.ly")
            .any { h.startsWith(it) || h.contains(".$it") }

    private fun readHosts(src: String): List<String> = try {
        val conn = open(src)
        val txt = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        // Any hostname-like text is a candidate (first 10). Signature
        // verification — not naming — is what makes a candidate trusted.
        Regex("""([a-z0-9][a-z0-9-]{0,62}\.)+[a-z]{2,}""", RegexOption.IGNORE_CASE)
            .findAll(txt).map { it.value }.take(10).toList()
    } catch (_: Exception) { emptyList() }

    private fun open(u: String): HttpURLConnection =
        (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 7_000
            readTimeout = 8_000
            useCaches = false
            setRequestProperty("User-Agent", "ExampleApp/${BuildConfig.VERSION_CODE} (Android)")
            setRequestProperty("Cache-Control", "no-cache")
        }

    private fun randomNonce(): String {
        val b = ByteArray(18); SecureRandom().nextBytes(b)
        // 18 bytes encode to exactly 24 URL-safe chars with no padding, so the nonce goes into the
        // query unescaped.
        return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        /**
         * An empty string yields an empty list, so a loop over csv("") runs zero times.
         */
        fun csv(s: String): List<String> = s.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }

        /** A bare, lowercase hostname — no scheme, path, port or TLD-less garbage. */
        fun normalize(h: String?): String? {
            if (h.isNullOrBlank()) return null
            val c = h.trim().lowercase().removePrefix("https://").removePrefix("http://")
                .substringBefore('/').substringBefore('?').substringBefore(':').removePrefix("www.")
            return c.takeIf { it.matches(Regex("^[a-z0-9]([a-z0-9.-]{0,251}[a-z0-9])?$")) && it.contains('.') }
        }

        /** Increment the first numeric run before the TLD: site48.example+2 → site50.example. */
        fun bump(host: String, n: Int): String? {
            // Matches digits right before a dot followed only by letters and dots to the end. For
            // site34.example with n=3 this gives site37.example. Hosts without such digits return
            // null.
            val m = Regex("""(\d+)(?=\.[a-z.]+$)""").find(host) ?: return null
            return host.replaceRange(m.range, (m.value.toInt() + n).toString())
        }
    }
}
