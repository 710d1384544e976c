package com.selsavel.music.stubs

import android.content.ContentResolver
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings

/**
 * Stand-in for the permission check of Android's settings provider, which Robolectric's settings
 * store leaves out: writing a system setting (a ringtone, for one) throws SecurityException unless
 * the app may write settings (Settings.System.canWrite). Registered for the start command and the
 * tests in robolectric.properties, in place of Robolectric's shadow, whose store keeps the values.
 */
@Implements(Settings.System::class)
class StubSettingsSystem {
    companion object {
        /** Calls Robolectric's own settings shadow, which keeps the values. */
        private fun store(name: String, vararg args: Any?): Any? = ShadowSettings.ShadowSystem::class.java
            .getDeclaredMethod(name, *args.map { if (it is Int) Int::class.javaPrimitiveType else if (it is ContentResolver) ContentResolver::class.java else String::class.java }.toTypedArray())
            .apply { isAccessible = true }.invoke(null, *args)

        private fun checkCanWrite() {
            if (!Settings.System.canWrite(RuntimeEnvironment.getApplication())) {
                throw SecurityException("${RuntimeEnvironment.getApplication().packageName} was not granted android.permission.WRITE_SETTINGS")
            }
        }

        @JvmStatic
        @Implementation
        protected fun putString(resolver: ContentResolver, name: String, value: String?): Boolean {
            checkCanWrite()
            return store("putString", resolver, name, value) as Boolean
        }

        @JvmStatic
        @Implementation
        protected fun putStringForUser(resolver: ContentResolver, name: String, value: String?, userHandle: Int): Boolean {
            checkCanWrite()
            return store("putStringForUser", resolver, name, value, userHandle) as Boolean
        }

        @JvmStatic
        @Implementation
        protected fun getStringForUser(resolver: ContentResolver, name: String, userHandle: Int): String? =
            store("getStringForUser", resolver, name, userHandle) as String?
    }
}
