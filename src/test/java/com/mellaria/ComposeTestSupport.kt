package com.mellaria

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.Choreographer.FrameCallback
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/** Reads and drives a Compose screen in a Robolectric activity through its semantics tree. */
class ComposeScreen(private val activity: Activity) {

    /**
     * Runs Compose's main dispatcher queue, posts its frame callback again and applies pending state
     * writes itself: Robolectric drops the main looper's messages and Choreographer's callbacks between
     * tests, and a dispatch or frame awaited just then would leave AndroidUiDispatcher.Main (one per JVM)
     * waiting forever, so later tests would not recompose.
     */
    fun idle() = repeat(5) {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main)
        (callback as Runnable).run()
        Choreographer.getInstance().run { removeFrameCallback(callback as FrameCallback); postFrameCallback(callback) }
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun composeView(v: View): ComposeView? = when (v) {
        is ComposeView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeView(v.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        val root = composeView(activity.window.decorView)!!.getChildAt(0) as ViewRootForTest
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun allText(): List<String> = nodes().flatMap { texts(it) }

    /** The clickable node whose own or merged texts contain [text]. */
    fun clickable(text: String): SemanticsNode =
        nodes().last { it.config.contains(SemanticsActions.OnClick) && allTextsUnder(it).any { t -> t.contains(text) } }

    private fun allTextsUnder(n: SemanticsNode): List<String> = texts(n) + n.children.flatMap { allTextsUnder(it) }

    fun click(text: String) {
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the clickable node whose content description contains [description] (icon buttons). */
    fun clickDescribed(description: String) {
        nodes().last {
            it.config.contains(SemanticsActions.OnClick) &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { d -> d.contains(description) }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun longClick(text: String) {
        clickable(text).config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    /** Types into the text field whose label or content contains [label]. */
    fun type(label: String, value: String) {
        nodes().first { it.config.contains(SemanticsActions.SetText) && allTextsUnder(it).any { t -> t.contains(label) } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun screenshot(name: String): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target", name)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}

/** The app-wide FilePayloadManager, made anew for this test's application (Robolectric keeps statics between tests). */
fun freshPayloadManager(context: android.content.Context): com.mellaria.data.FilePayloadManager {
    com.mellaria.data.FilePayloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return com.mellaria.data.FilePayloadManager.getInstance(context)
}
