/*
 * Builds the About screen in code as one centered TextView. It shows the app name and, on a second
 * line, the version name read from the package manager.
 */
package io.velvitor

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * About: the app's name and version.
 */
class AboutActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val version = packageManager.getPackageInfo(packageName, 0).versionName
		setContentView(TextView(this).apply {
			gravity = Gravity.CENTER
			text = getString(R.string.velvitor) + "\n" + getString(R.string.about_version, version)
		})
	}
}
