package io.velvitor.navigation

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The bottom navigator: a row of [MenuItem]s, each tagged with the [NavigationState.State] of its screen.
 */
class MFNavigationView(ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs) {

	/**
	 * Stays null until a state with a matching item is set.
	 */
	private var activeItem: MenuItem? = null

	fun getActiveItem(): MenuItem? = activeItem

	/**
	 * Highlight the item of [state]; a state that no item shows keeps the current one.
	 */
	fun setActiveItem(state: NavigationState.State) {
		val item = findViewWithTag<MenuItem>(state.name) ?: return
		// The old item is cleared before the new one is selected, so selecting the current item
		// again leaves it selected.
		activeItem?.setItemUnselected()
		item.setItemSelected()
		activeItem = item
	}
}
