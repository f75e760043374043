/*
 * Starts Airship from the Autopilot named in the manifest before any fragment exists, then puts a
 * WebviewFragment into the activity's content view.
 */
package com.bellelor.mytacobell

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.urbanairship.Autopilot

/**
 * Launcher activity: takes Airship off and shows the web app.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Autopilot.automaticTakeOff(application)
        // A recreated activity gets its fragment back from the fragment manager, so adding one
        // again would leave two on screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, WebviewFragment()).commit()
        }
    }
}
