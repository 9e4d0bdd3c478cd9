/*
 * Application subclass that stores the application context in a companion field and starts the
 * SDKs for login, crash reports, image loading and push notifications. appContext reads that field
 * through !!, so reading it before onCreate has run throws.
 */
package io.ellato.android

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import com.solranix.imageloader.FrescoInitializer
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.onesignal.OneSignal
import com.vk.sdk.VKSdk

import io.fabric.sdk.android.Fabric

class EllaToApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set first, so anything called later in onCreate can already read appContext.
        context = applicationContext

        VKSdk.initialize(applicationContext)

        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID")
        FacebookSdk.sdkInitialize(applicationContext)

        Fabric.with(this, Crashlytics())

        FrescoInitializer.initialize(applicationContext)

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }

    companion object {

        // It's a global application context
        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        val appContext: Context
            get() = context!!
    }
}
