package io.velvitor.navigation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.velvitor.R

@SuppressLint("ViewConstructor", "CustomViewStyleable")
	/**
	 * Single item of the navigation menu
	 */
class MenuItem(ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs) {

	@SuppressLint("InflateParams")
	private var itemIcon: ImageView
	/**
	 * Display menu item text
	 */
	var itemText: TextView

	private val unselectedIconDrawable: Drawable?
	private val selectedIconDrawable: Drawable?

	private var count: Int = 0

	/**
	 * Set current menu item state.
	 * If value is <b>true</b> menu item is shown unselected.
	 */
	var active: Boolean = true
	set(value) {
		// Only true resets to the unselected look; false keeps the current icon, text and
		// background.
		field = value
		if (value)
			setItemUnselected()
	}

	init {
		// Attaching to this before the lookups below is required, since item_icon, item_text and
		// tvCount only exist once the layout is inflated.
		LayoutInflater.from(context).inflate(R.layout.mfc_menu_item, this, true)
        itemIcon = findViewById(R.id.item_icon)
        itemText = findViewById(R.id.item_text)

		val ta = context.obtainStyledAttributes(attrs, R.styleable.MenuItem, 0, 0)
		try {
			unselectedIconDrawable = ta.getDrawable(R.styleable.MenuItem_unselected_icon)
            itemIcon.setImageDrawable(unselectedIconDrawable)

			itemText.text = ta.getString(R.styleable.MenuItem_title)

			selectedIconDrawable = ta.getDrawable(R.styleable.MenuItem_selected_icon)
			selectedIconDrawable?.invalidateSelf()
		} finally {
			// Recycled in finally so the typed array is released even if reading an attribute
			// throws.
			ta.recycle()
		}
		// Count starts at 0, so the badge is hidden until setItemCount is called with a positive
		// value.
		setItemCount(count)
	}

	/**
	 * Highlight this menu item.
	 * This method removes menu item text and replace unselected icon with selectedIcon.
	 */
	fun setItemSelected() {
		itemText.visibility = View.GONE
		itemIcon.setImageDrawable(selectedIconDrawable)
        background = ContextCompat.getDrawable(context, R.drawable.ic_cutout)
	}

	/**
	 * UnSelect menu item.
	 * This method displays menu text and replace selectedIcon with unselectedIcon.
	 */
	fun setItemUnselected() {
        itemIcon.setImageDrawable(unselectedIconDrawable)
		itemText.visibility = View.VISIBLE
        background = ContextCompat.getDrawable(context, R.color.bottom_nav_bar_color)
	}

	/**
	 * Mark this menu item as disable in the user interface.
	 * This method changed menu item text and icon color to gray.
	 */
	fun setItemDisabled() {
		itemIcon.setColorFilter(ContextCompat.getColor(context, R.color.gray_disabled))
		itemText.setTextColor(ContextCompat.getColor(context, R.color.gray_disabled))
		// Greys the item but leaves its selection state unchanged.
		active = false
	}

	/**
	 * Mark this menu item as enabled in the user interface.
	 * This method changed menu item text and icon color to normal.
	 */
	fun setItemEnabled() {
		itemIcon.clearColorFilter()
		itemText.setTextColor(ContextCompat.getColor(context, R.color.text_gray))
		active = true
	}

	/**
	 * Only positive counts show the badge: 3 shows "3", while 0 or a negative value hides it.
	 */
	fun setItemCount(count: Int) {
		this.count = count
		if (count > 0) {
			findViewById<TextView>(R.id.tvCount).run {
				text = count.toString()
				visibility = View.VISIBLE
			}
		} else {
			findViewById<TextView>(R.id.tvCount).visibility = View.GONE
		}
	}

}
