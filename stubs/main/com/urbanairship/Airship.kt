/*
 * Stand-in for the Airship push SDK, which the registry does not serve: only the members this app
 * calls. Take-off keeps the config options; the contact and the push manager keep what they are told.
 */
package com.urbanairship

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

class UAirship private constructor(val airshipConfigOptions: AirshipConfigOptions) {
    val contact = Contact()
    val pushManager = PushManager()

    companion object {
        @Volatile
        private var instance: UAirship? = null

        val isFlying get() = instance != null

        fun shared(): UAirship = instance ?: throw IllegalStateException("Take off must be called first")

        // In this stub each call replaces the instance and ignores the application, while
        // Airship's own takeOff only takes off once and logs an error on any later call.
        fun takeOff(application: Application, options: AirshipConfigOptions) {
            instance = UAirship(options)
        }
    }
}

class Contact {
    var namedUserId: String? = null
        private set

    fun identify(id: String) {
        namedUserId = id
    }
}

class PushManager {
    var userNotificationsEnabled = false
}

abstract class Autopilot {
    abstract fun createAirshipConfigOptions(context: Context): AirshipConfigOptions

    companion object {
        /**
         * Takes off once, with the options of the Autopilot class named in the manifest's meta-data.
         */
        fun automaticTakeOff(application: Application) {
            if (UAirship.isFlying) return
            val name = application.packageManager
                .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("com.urbanairship.autopilot") ?: return
            val autopilot = Class.forName(name).getDeclaredConstructor().newInstance() as Autopilot
            UAirship.takeOff(application, autopilot.createAirshipConfigOptions(application))
        }
    }
}

class AirshipConfigOptions private constructor(
    val appKey: String?,
    val appSecret: String?,
    val logLevel: Int,
    val notificationIcon: Int,
) {
    class Builder {
        private var developmentAppKey: String? = null
        private var developmentAppSecret: String? = null
        private var productionAppKey: String? = null
        private var productionAppSecret: String? = null
        private var developmentLogLevel = Log.DEBUG
        private var productionLogLevel = Log.ERROR
        private var notificationIcon = 0
        private var inProduction = false

        fun setDevelopmentAppKey(value: String) = apply { developmentAppKey = value }
        fun setDevelopmentAppSecret(value: String) = apply { developmentAppSecret = value }
        fun setProductionAppKey(value: String) = apply { productionAppKey = value }
        fun setProductionAppSecret(value: String) = apply { productionAppSecret = value }
        fun setDevelopmentLogLevel(value: Int) = apply { developmentLogLevel = value }
        fun setProductionLogLevel(value: Int) = apply { productionLogLevel = value }
        fun setNotificationIcon(value: Int) = apply { notificationIcon = value }
        fun setInProduction(value: Boolean) = apply { inProduction = value }

        fun build() =
            if (inProduction) AirshipConfigOptions(productionAppKey, productionAppSecret, productionLogLevel, notificationIcon)
            else AirshipConfigOptions(developmentAppKey, developmentAppSecret, developmentLogLevel, notificationIcon)
    }
}
