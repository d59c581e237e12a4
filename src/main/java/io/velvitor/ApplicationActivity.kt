package io.velvitor

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.NavigationState

class ApplicationActivity : AppCompatActivity() {

	val navigationState = NavigationState
	private val disposables = CompositeDisposable()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_application)
		val navigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
		disposables.add(navigationState.getSubject().subscribe { navigationView.setActiveItem(it) })
	}

	override fun onDestroy() {
		disposables.clear()
		super.onDestroy()
	}
}
