package agency.flexible.react.modules.email

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.caldaro.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EmailModuleTest {
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var email: EmailModule

    private class Result : Promise {
        var value: Any? = null
        var rejection: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String?) { rejection = "$code $message" }
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    }

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = (activity.get().application as ReactApplication).reactNativeHost
        email = host.reactInstanceManager.getNativeModule("Email") as EmailModule
    }

    private fun install(packageName: String, label: String) {
        val packageManager = shadowOf(activity.get().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val component = ComponentName(packageName, "$packageName.MailActivity")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SENDTO).apply {
            addDataScheme("mailto")
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun started(): Intent? = shadowOf(activity.get().application).nextStartedActivity

    private fun call(call: (Promise) -> Unit) = Result().also(call)

    @Test
    fun getEmailClientsListsTheAppsThatHandleMailto() {
        assertEquals("[]", call { email.getEmailClients(it) }.value.toString())
        install("com.example.quickmail", "Quick Mail")
        assertEquals("""[{"title":"Quick Mail","packageName":"com.example.quickmail"}]""", call { email.getEmailClients(it) }.value.toString())
    }

    @Test
    fun composeOpensTheComposerWithTheFields() {
        assertEquals("NO_EMAIL_APP No e-mail app matches \"\"", call { email.compose("ada@example.com", "", "", "Hi", "", "", it) }.rejection)
        install("com.example.quickmail", "Quick Mail")
        install("org.example.postbox", "Postbox")
        assertEquals(true, call { email.compose("ada@example.com", "bob@example.com", "", "Stand plan", "See you", "importance=high", it) }.value)
        val intent = started()!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:ada@example.com?cc=bob@example.com&subject=Stand%20plan&body=See%20you&importance=high", intent.dataString)
        assertNull(intent.`package`)
    }

    @Test
    fun composeWithPicksTheAppThatTheFilterNames() {
        install("com.example.quickmail", "Quick Mail")
        install("org.example.postbox", "Postbox")
        assertEquals(true, call { email.composeWith("POSTBOX", "ada@example.com", "", "", "Hi", "", "", it) }.value)
        assertEquals("org.example.postbox", started()!!.`package`)
        assertEquals("NO_EMAIL_APP No e-mail app matches \"nosuchmail\"",
            call { email.composeWith("nosuchmail", "ada@example.com", "", "", "Hi", "", "", it) }.rejection)
    }

    @Test
    fun openShowsAChooserOrTheOneAppAndCanWaitForTheUsersReturn() {
        install("com.example.quickmail", "Quick Mail")
        install("org.example.postbox", "Postbox")
        assertEquals(true, call { email.open("", false, it) }.value)
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)

        val waiting = call { email.open("quick", true, it) }
        assertEquals("com.example.quickmail", started()!!.component!!.packageName)
        assertNull(waiting.value)
        activity.pause().stop().restart().start().resume()
        assertEquals(true, waiting.value)
    }

    @Test
    fun openWithLaunchesTheNamedApp() {
        install("org.example.postbox", "Postbox")
        assertEquals(true, call { email.openWith("org.example.postbox", it) }.value)
        assertEquals("org.example.postbox", started()!!.component!!.packageName)
        assertEquals("NO_EMAIL_APP No e-mail app matches \"nosuchmail\"", call { email.openWith("nosuchmail", it) }.rejection)
    }
}
