package io.velvitor

import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.NavigationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ApplicationActivityTest {

	@Test
	fun startsWithTheNavigatorAndMarksTheSelectedItem() {
		Robolectric.buildActivity(ApplicationActivity::class.java).setup().use { controller ->
			val activity = controller.get()
			assertNotNull(activity.findViewById(R.id.content))
			val navigator = activity.findViewById<MFNavigationView>(R.id.bottom_navigator)
			assertEquals(5, navigator.childCount)
			NavigationState.putState(NavigationState.State.WALLET)
			shadowOf(Looper.getMainLooper()).idle()
			assertEquals(activity.findViewById(R.id.menu_item_wallet), navigator.getActiveItem())
		}
	}
}
