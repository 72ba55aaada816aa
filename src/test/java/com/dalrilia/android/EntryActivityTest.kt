/*
 * A Robolectric test of the link entry point. EntryActivity must forward the view intent's URI to
 * MainActivity with task-clearing flags and then finish. Launching MainActivity with that
 * forwarded intent must leave the SDK enabled.
 */
package com.dalrilia.android

import android.content.Intent
import android.net.Uri
import com.evernote.android.job.resetJobManager
import com.ixtaren.internal.pilgrim.CompletePilgrimServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntryActivityTest {
    @Test
    fun forwardsTheLinkToMainActivityWhichStartsTheSdk() {
        // Drops any JobManager left from an earlier test in this process before the activities are
        // built.
        resetJobManager()
        val entry = Robolectric.buildActivity(EntryActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("dalrilia://open/venue"))).setup().get()

        val forwarded = shadowOf(entry).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals("dalrilia://open/venue", forwarded.getStringExtra("intentUrl"))
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Masking with the same flags lets the intent carry other flags without failing the test.
        assertEquals(flags, forwarded.flags and flags)
        // The real check is that the action parses as a number; otherwise toLong throws
        // NumberFormatException.
        assertNotNull(forwarded.action!!.toLong())
        assertTrue(entry.isFinishing)

        Robolectric.buildActivity(MainActivity::class.java, forwarded).setup()
        // The enabled preference is what PilgrimSdk.start sets, so this shows MainActivity started
        // the SDK.
        assertTrue(CompletePilgrimServices.get().sdkPreferences().isEnabled)
    }
}
