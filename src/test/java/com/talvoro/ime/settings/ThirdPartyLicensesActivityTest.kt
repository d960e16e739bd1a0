/*
 * Checks that ThirdPartyLicensesActivity first shows a loading placeholder and then replaces it
 * with the full text of the bundled licence asset. The asset manager is locked while the activity
 * starts so that the background read cannot finish early, and the main looper is then pumped until
 * the text arrives.
 */
package com.talvoro.ime.settings

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.talvoro.ime.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThirdPartyLicensesActivityTest {
    @Test
    fun showsTheLicenceAssetAfterLoading() {
        val loading = RuntimeEnvironment.getApplication().getString(R.string.third_party_licenses_loading)
        lateinit var text: TextView
        // The reader thread waits on the asset manager while this test holds it.
        synchronized(RuntimeEnvironment.getApplication().assets) {
            val activity = Robolectric.buildActivity(ThirdPartyLicensesActivity::class.java).setup().get()
            assertEquals(activity.getString(R.string.third_party_licenses_title), activity.title)
            // The content view holds a scrolling container whose first child is the licence
            // TextView.
            val scroll = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            text = scroll.getChildAt(0) as TextView
            // The sleep gives the reader thread time to start and block; idling the looper runs
            // any queued main-thread work, and the placeholder must still be showing.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(loading, text.text.toString())
        }
        // Once the lock is released, the test polls for up to 10 seconds, idling the main looper
        // every 10 ms so the posted text update can run.
        val deadline = System.currentTimeMillis() + 10_000
        while (text.text.toString() == loading && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(File("src/main/assets/third_party_licenses/THIRD_PARTY_LICENSES.txt").readText(), text.text.toString())
    }
}
