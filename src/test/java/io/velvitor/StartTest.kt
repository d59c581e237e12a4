/*
 * Starts the local request and VPN servers and launches ApplicationActivity. It prints the visible
 * texts of its view tree, indented by depth, then draws the decor view into a bitmap saved as a
 * PNG. Native graphics mode and the fixed screen qualifiers give a real drawing of a fixed size.
 */
package io.velvitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.velvitor.server.RequestServer
import io.velvitor.server.VpnServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: mvn -B -q test -Dtest=StartTest
 * Launches ApplicationActivity, prints every visible text and writes target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

	@Test
	fun start() {
		RequestServer.start(RuntimeEnvironment.getApplication())
		VpnServer.start()
		Robolectric.buildActivity(ApplicationActivity::class.java).setup().use { controller ->
			val activity = controller.get()
			val root = activity.window.decorView
			println("=== ${activity.javaClass.name} started; visible texts:")
			dump(root)
			// The bitmap takes the decor view's size after setup has laid it out; createBitmap
			// throws on a zero width or height.
			val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
			root.draw(Canvas(bitmap))
			val out = File("target/screenshots/main.png").absoluteFile
			out.parentFile.mkdirs()
			FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
			println("=== screenshot: $out (${out.length()} bytes)")
		}
	}

	private fun dump(v: View, depth: Int = 0) {
		// An invisible or gone view is skipped together with all its children, so texts under a
		// hidden container are not printed.
		if (v.visibility != View.VISIBLE) return
		if (v is TextView && v.text.isNotEmpty()) println("  ".repeat(depth) + "${v.javaClass.simpleName}: ${v.text}")
		if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
	}
}
