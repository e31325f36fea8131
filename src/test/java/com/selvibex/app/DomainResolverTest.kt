package com.selvibex.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SiteServers

@RunWith(RobolectricTestRunner::class)
class DomainResolverTest {

    @Test
    fun resolveFollowsRedirectsScansBothSidesAndTrustsNoStandIn() {
        SiteServers.start()
        SiteServers.asked.clear()
        val app = RuntimeEnvironment.getApplication()
        val steps = mutableListOf<String>()

        assertNull(DomainResolver(app).resolve { steps.add(it) })

        assertEquals(listOf("searching"), steps)
        val asked = SiteServers.asked.toList()
        assertEquals(listOf("link.example/start", "cuturl.example/a", "cuturl.example/b"), asked.take(3))
        val sites = asked.drop(3)
        // redirect target, scan nearest first (site35 already asked), then the known seed host
        assertEquals(listOf(35, 33, 36, 32, 37, 31, 34).map { "site$it.example" }, sites.map { it.substringBefore('/') })
        val nonces = sites.map { it.substringAfter("/mobil/kimlik?n=", "") }
        assertEquals(listOf(24), nonces.map { it.length }.distinct())
        assertEquals(sites.size, nonces.toSet().size)
        val prefs = app.getSharedPreferences("bb", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("host") || prefs.contains("known"))
    }

    @Test
    fun csvNormalizeAndBump() {
        assertEquals(emptyList<String>(), DomainResolver.csv(""))
        assertEquals(listOf("a.example", "b.example"), DomainResolver.csv(" a.example, b.example\n"))
        assertEquals("site34.example", DomainResolver.normalize("HTTPS://www.Site34.example:8443/yol?x=1"))
        assertNull(DomainResolver.normalize("localhost"))
        assertNull(DomainResolver.normalize(" "))
        assertEquals("site50.example", DomainResolver.bump("site48.example", 2))
        assertEquals("site31.example", DomainResolver.bump("site34.example", -3))
        assertNull(DomainResolver.bump("forum-host.example", 1))
    }
}
