package com.fenrivel.base

import android.app.Application
import ads.AdProvider
import ads.MaxAdProvider
import com.fenrivel.utils.helpers.AppPreferences
import com.fenrivel.utils.helpers.AppStorage
import common.AppVisibility
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import tracking.EventTracker
import tracking.TrackingService

/**
 * The app's start code: opens the preference stores, follows the app's visibility and starts Koin with
 * the services the screens inject.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The stores are opened before Koin starts.
        AppPreferences.init(this)
        AppStorage.instance.init(this)
        AppVisibility.register(this)

        // One Koin per Application: drop one that an earlier Application of this process started
        // (a test host builds an Application for each test).
        stopKoin()
        startKoin {
            modules(module {
                // Koin's single makes one instance per Koin start, created on first injection.
                single { TrackingService() }
                // Screens inject AdProvider, so the MAX implementation is chosen only here.
                single<AdProvider> { MaxAdProvider() }
                single { EventTracker() }
            })
        }
    }
}
