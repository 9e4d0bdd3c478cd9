/*
 * Test support shared across suites. A plugin puts SoLoader in test mode, and StandIn starts the
 * stub server in a child JVM and points the app's URLs at it. waitUntil pumps the main looper
 * while other threads finish work, and answerPermissions replays a permission answer through the
 * activity.
 */
package io.ellato

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.facebook.soloader.SoLoader
import com.vk.sdk.VKSdk
import io.ellato.android.AppInfoCallable
import io.ellato.android.ExternalShareHelper
import io.ellato.sdk.StickerWebView
import io.ellato.sdk.stickerAuthority
import io.ellato.sdk.util.ImageUploader
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The host's part: Fresco's SoLoader has no native library folder under Robolectric. */
class SoLoaderTestMode : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = SoLoader.setInTestMode()
}

/** The stand-in server from stubs/, started once, with every server address pointed at it. */
object StandIn {
    /**
     * The nearest ancestor of the working directory that holds stubs/server; first throws if there
     * is none.
     */
    private val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server").isDirectory }

    /**
     * lazy starts the server at the first read of port and reuses it for the rest of the JVM; url
     * and pointSettings both read it, so either one triggers the start.
     */
    val port: Int by lazy {
        // Binding port 0 makes the system pick a free port, which is released again for the server
        // to bind.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("java", "stubs/server/StandInServer.java", "$port", "stubs/server")
            .directory(root).redirectErrorStream(true)
            .redirectOutput(File(root, "app/target/stand-in-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls every 100 ms until a connection succeeds, failing after 60 s.
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "stand-in server did not start" }
            Thread.sleep(100)
        }
        port
    }

    val url get() = "http://127.0.0.1:$port"

    fun pointSettings() {
        ImageUploader.processUrl = "$url/api/process"
        stickerAuthority = "127.0.0.1:$port"
        StickerWebView.baseUrl = "$url/layer"
        AppInfoCallable.url = "$url/api/app_info?platform=android"
        ExternalShareHelper.telegramBotUrl = "$url/bot/share_telegram_bot"
        VKSdk.apiUrl = url
    }
}

/** Runs the main looper until the condition holds, as the device would while background work ends. */
fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Runs due main-looper work, then checks the condition; the 20 ms sleep lets background
        // threads post more. The timeout is measured in wall-clock time.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
    }
}

/** The system's answer to the permission dialog that the activity opened last. */
fun answerPermissions(activity: Activity, granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    // Sends the permission names with one result per name, all granted or all denied.
    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    // The who prefix makes the activity route this result to its permission callback rather than
    // to onActivityResult.
    ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchActivityResult",
        ClassParameter.from(String::class.java, "@android:requestPermissions:"), ClassParameter.from(Int::class.java, request.requestCode),
        ClassParameter.from(Int::class.java, Activity.RESULT_OK), ClassParameter.from(Intent::class.java, answer),
        ClassParameter.from(String::class.java, "permissions"))
}
