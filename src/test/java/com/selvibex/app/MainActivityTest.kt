package com.selvibex.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.SiteServers
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun startFromLauncher() {
        SiteServers.start()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    @After
    fun finishResolvingAndDestroy() {
        awaitNoConnection()
        controller.destroy()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    /** Runs the UI thread until the no-connection screen shows: the pinned key refuses every stand-in. */
    private fun awaitNoConnection() {
        val end = System.currentTimeMillis() + 60_000
        while (!visible(R.id.errTitle)) {
            if (System.currentTimeMillis() > end) throw AssertionError("no-connection screen not shown")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Whether MainActivity asked the stand-ins again since they had [asked] requests. */
    private fun asksAgain(asked: Int): Boolean {
        awaitNoConnection()
        return SiteServers.asked.size > asked
    }

    @Test
    fun launcherEndsOnNoConnectionScreenAndRetryAsksAgain() {
        awaitNoConnection()
        assertTrue(!visible(R.id.splash) && visible(R.id.errText) && visible(R.id.retry))
        val asked = SiteServers.asked.size
        activity.findViewById<View>(R.id.retry)!!.performClick()
        assertTrue(asksAgain(asked))
    }

    @Test
    fun pokeLiveFromAWorkerThreadAsksAgain() {
        awaitNoConnection()
        val asked = SiteServers.asked.size
        thread { MainActivity.pokeLive() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(asksAgain(asked))
    }

    @Test
    fun newIntentWithLinkReachesTheRunningActivity() {
        awaitNoConnection()
        val asked = SiteServers.asked.size
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("link", "/konu/7"))
        assertEquals("/konu/7", activity.intent.getStringExtra("link"))
        assertTrue(asksAgain(asked)) // no host yet: resolves first
    }

    @Test
    fun pushTokenIsStored() {
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("tok-1")
        assertEquals("tok-1", app.getSharedPreferences("bb", Context.MODE_PRIVATE).getString("fcm", null))
    }

    @Test
    fun pushOpensItsLinkAndOneWithoutBodyPostsNothing() {
        awaitNoConnection()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val data = mapOf("title" to "Yeni mesaj", "link" to "/konu/9")

        val asked = SiteServers.asked.size
        service.onMessageReceived(RemoteMessage.Builder("x").setData(data).build())
        assertEquals(0, notifications.allNotifications.size)
        assertTrue(asksAgain(asked)) // pokeLive() ran all the same

        service.onMessageReceived(RemoteMessage.Builder("x").setData(data + ("body" to "Merhaba")).build())
        val n = notifications.allNotifications.single()
        assertEquals("genel", n.channelId)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("/konu/9", open.getStringExtra("link"))
    }
}
