/*
 * A RecyclerView whose pinch gesture scales registered child views: text views get a multiplied
 * pixel text size, other views get a square width and height. Each registered view keeps the base
 * size it had when it was added, so every resize is computed from that base and not from the last
 * scaled size. The scale factor is saved to the default shared preferences on every pinch step and
 * read back at construction. During a pinch, only registered views under this list are resized;
 * onBindZoomingViews reapplies the factor to every registered view.
 */
package io.velvitor.fragment.messenger.chat

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min

class ZoomingRecyclerView : RecyclerView {
    private lateinit var preference: SharedPreferences
    private lateinit var scaleDetector: ScaleGestureDetector
    var scaleFactor = 1f
        private set
    private var zoomLimit = 2f
    private val viewsForResize = HashMap<View, Float>()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        preference = PreferenceManager.getDefaultSharedPreferences(context)
        // Restores the last saved factor, or keeps 1f when nothing is stored; the stored value is
        // used as read, without clamping.
        scaleFactor = preference.getFloat(LAST_SCALE_FACTOR_VIEW, scaleFactor)
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
    }

    /**
     * Each event goes to both the list's own scrolling and the scale detector, and it is always
     * reported as consumed.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        super.onTouchEvent(ev)
        scaleDetector.onTouchEvent(ev)
        return true
    }

    /**
     * Walks the view tree breadth-first from v and resizes only views found in viewsForResize;
     * views that were never registered are passed over, though their children are still visited.
     */
    private fun changeSizeOfAllTextView(v: View) {
        val workList = ArrayList<View>()
        workList.add(v)
        while (!workList.isEmpty()) {
            val view = workList.removeAt(0)
            viewsForResize[view]?.let { sizeDef ->
                resizeView(view, sizeDef)
            }
            if (view is ViewGroup) {
                repeat(view.childCount) { workList.add(view.getChildAt(it)) }
            }
        }
    }

    fun addViewForResize(view: View) {
        // Registering the same view again replaces its base with its current text size or width.
        viewsForResize[view] = if (view is TextView) view.textSize else view.layoutParams.width.toFloat()
    }

    fun onBindZoomingViews() {
        viewsForResize.forEach { mutableEntry: Map.Entry<View, Float> -> resizeView(mutableEntry.key, mutableEntry.value) }
    }

    private fun resizeView(view: View, defaultSize: Float) {
        if (view is TextView) {
            view.setTextSize(COMPLEX_UNIT_PX, defaultSize * scaleFactor)
        } else {
            // Non-text views grow slightly faster than text: at factor 2, base 48 gives 48 * (2 +
            // 1/16) = 99; at factor 1 the size equals the base.
            val size = (defaultSize * (scaleFactor + (scaleFactor - 1) / 16)).toInt()
            view.layoutParams.height = size
            view.layoutParams.width = size
        }
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Multiplies by the gesture's step ratio, then clamps to [1, zoomLimit]: for example,
            // 1.8 * 1.25 = 2.25 becomes 2.
            scaleFactor *= detector.scaleFactor
            scaleFactor = max(1f, min(scaleFactor, zoomLimit))
            // Starts the walk at this list, so only registered views attached under it change now.
            changeSizeOfAllTextView(this@ZoomingRecyclerView)
            preference.edit()
                    .putFloat(LAST_SCALE_FACTOR_VIEW, scaleFactor)
                    .apply()
            return true
        }
    }

    companion object {
        const val LAST_SCALE_FACTOR_VIEW = "last_text_size"
    }
}
