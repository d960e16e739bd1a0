/*
 * Shows the bundled license text in a scrollable, selectable view. onCreate first shows a loading
 * message, then a background thread reads the whole asset as UTF-8. The thread posts the text, or
 * a failure message, back to the UI thread.
 */
package com.talvoro.ime.settings

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.widget.ScrollView
import android.widget.TextView
import com.talvoro.ime.R

class ThirdPartyLicensesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.third_party_licenses_title)
        val licenseView = TextView(this).apply {
            setTextColor(getColor(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(dp(16), dp(16), dp(16), dp(24))
            setTextIsSelectable(true)
            text = getString(R.string.third_party_licenses_loading)
        }
        setContentView(
            ScrollView(this).apply {
                setBackgroundColor(getColor(R.color.panel_bg))
                addView(licenseView)
            },
        )

        Thread(
            {
                // runCatching turns any exception from opening or reading the asset into a failed
                // result, so the thread does not crash. use closes the reader either way.
                val result = runCatching {
                    assets.open(LICENSE_ASSET)
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                }
                runOnUiThread {
                    // The read may finish after the screen has closed, so the view is only updated
                    // while the activity is still active.
                    if (!isFinishing && !isDestroyed) {
                        licenseView.text = result.getOrElse {
                            getString(R.string.third_party_licenses_load_failed)
                        }
                    }
                }
            },
            "TalvoRoLicenseReader",
        ).start()
    }

    /**
     * Scales dp by screen density and truncates the result, so 16 at density 1.33 gives 21.28,
     * which becomes 21.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val LICENSE_ASSET = "third_party_licenses/THIRD_PARTY_LICENSES.txt"
    }
}
