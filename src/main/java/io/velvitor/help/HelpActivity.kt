/*
 * Builds the help screen in code: a ScrollView holding one TextView that shows the help string,
 * with equal padding on all four sides.
 */
package io.velvitor.help

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.velvitor.R

/**
 * Help: the app's help text.
 */
class HelpActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Converts 16 dp to pixels by multiplying by the screen density. A density of 2.0, for
		// example, gives 32 px.
		val padding = (16 * resources.displayMetrics.density).toInt()
		setContentView(ScrollView(this).apply {
			addView(TextView(context).apply {
				setPadding(padding, padding, padding, padding)
				setText(R.string.help_text)
			})
		})
	}
}
