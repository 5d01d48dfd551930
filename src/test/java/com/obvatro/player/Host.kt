package com.obvatro.player

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.obvatro.player.playback.PlaybackService
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** What the host does here: the stand-in server, the service binding Robolectric skips, and a look at the screen. */
object Host {
    const val PORT = 8787

    /** Starts stubs/server.py once per test JVM unless something already answers on [PORT]. */
    fun standIn() {
        if (runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess) return
        val process = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "--port", "$PORT")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess) return
            Thread.sleep(50)
        }
        fail("stand-in did not start")
    }

    private var running: ServiceController<PlaybackService>? = null

    /** Creates PlaybackService and hands its binder to bindService, as Android would; one at a time. */
    fun bindPlaybackService(): PlaybackService {
        standIn()
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java).also { running = it }.create().get()
        for (action in listOf(MediaSessionService.SERVICE_INTERFACE, "androidx.media3.session.MediaLibraryService")) {
            val intent = Intent(action).setClassName(component.packageName, component.className)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        }
        return service
    }

    /** A second controller on the session, as Android Auto or any MediaController would have. */
    fun controller(): MediaController {
        val app = RuntimeEnvironment.getApplication()
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil("controller") { future.isDone }
        return future.get()
    }

    /** Destroys the service within the test that made it; call from @After. */
    fun release() {
        running?.destroy()
        running = null
    }

    fun idleUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen shows ${texts(null)}")
    }

    /** Runs the main looper a frame's time on and lays the screen out, as the host's frames would. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        current?.let { view(it)?.measureAndLayoutForTest() }
    }

    private var current: Activity? = null

    /** The Compose root on top: a showing dialog's, else the activity's. */
    private fun view(activity: Activity): ViewRootForTest? {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { d -> d.window?.decorView?.let(::find) }
        return dialogs.lastOrNull() ?: find(activity.window.decorView)
    }

    private fun root(activity: Activity?): SemanticsNode? {
        val act = activity ?: current ?: return null
        current = act
        return view(act)?.semanticsOwner?.unmergedRootSemanticsNode
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun label(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()).orEmpty()

    /** Every text and content description on the activity's screen, in order. */
    fun texts(activity: Activity?): List<String> =
        root(activity)?.let { r -> all(r).map(::label).filter { it.isNotBlank() } }.orEmpty()

    /** Clicks the first element labelled [text], or its nearest clickable parent. */
    fun click(activity: Activity, text: String) = act(activity, text, SemanticsActions.OnClick) { it() }

    /** Moves the first slider on screen to [value]. */
    fun slide(activity: Activity, value: Float) {
        val slider = root(activity)?.let { r -> all(r).firstOrNull { it.config.getOrNull(SemanticsActions.SetProgress) != null } }!!
        slider.config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    /** The styled text of the element reading [text]. */
    fun styled(activity: Activity, text: String): AnnotatedString? = root(activity)?.let { r ->
        all(r).firstNotNullOfOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull { it.text == text } }
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) =
        act(activity, label, SemanticsActions.SetText) { it(AnnotatedString(value)) }

    private fun <F : Function<Boolean>> act(activity: Activity, text: String, key: SemanticsPropertyKey<AccessibilityAction<F>>, run: (F) -> Unit) {
        var node = root(activity)?.let { r -> all(r).firstOrNull { label(it) == text } }
            ?: fail("no \"$text\" on screen ${texts(activity)}").let { return }
        while (node.config.getOrNull(key) == null) node = node.parent ?: fail("\"$text\" takes no ${key.name}").let { return }
        run(node.config[key].action!!)
        idle()
    }
}
