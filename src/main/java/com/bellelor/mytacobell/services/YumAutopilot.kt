/*
 * Builds the Airship options when the SDK asks its Autopilot for them, keeping development and
 * production key pairs side by side.
 */
package com.bellelor.mytacobell.services

import android.content.Context
import android.util.Log
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.Autopilot
import com.bellelor.mytacobell.R

/**
 * Supplies the Airship configuration in code.
 */
class YumAutopilot : Autopilot() {
    override fun createAirshipConfigOptions(context: Context): AirshipConfigOptions {
        // setInProduction(true) makes Airship use the production key and secret with ERROR-level
        // logging instead of the development pair and VERBOSE.
        return AirshipConfigOptions.Builder()
            .setDevelopmentAppKey("YOUR_DEVELOPMENT_APP_KEY")
            .setDevelopmentAppSecret("YOUR_DEVELOPMENT_APP_SECRET")
            .setProductionAppKey("YOUR_PRODUCTION_APP_KEY")
            .setProductionAppSecret("YOUR_PRODUCTION_APP_SECRET")
            .setNotificationIcon(R.drawable.ic_notification)
            .setInProduction(true)
            .setDevelopmentLogLevel(Log.VERBOSE)
            .setProductionLogLevel(Log.ERROR)
            .build()
    }
}
