/*
 * Draws a circular avatar: a disc filled with solid blue or a vertical gradient, with up to two
 * initials centred on it. If the view has a background, the disc and text are not drawn. Layout
 * XML attributes are read once in init into the Attrs holder, and the text and text colour setters
 * trigger a redraw. The gradient shader spans the view's height, so it is rebuilt in onSizeChanged
 * once the real size is known. setDefaultColors rereads the XML colours, and setColors(Int, Int)
 * replaces the first two stops.
 */
package io.velvitor.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class AvatarImage constructor(
    context: Context,
    attrs: AttributeSet
)
    : View(context, attrs) {

    val attrs = Attrs()
    private val bgdPaint = Paint()
    private val fontPaint = Paint()
    private var font: Typeface? = null
    private var defAttrSet: AttributeSet? = null


    /**
     * Inner class, so its setters can call this view's invalidate.
     */
    inner class Attrs {
        internal var colors: MutableList<Int> = mutableListOf()
            set(value) {
                field = value
            }
        /**
         * Colour stops for LinearGradient; empty until two or more XML colours exist or
         * setColors(Int, Int) sizes it to two.
         */
        internal var arrColors = intArrayOf()

        // Keeps the first letter of each of the (at most two) space-separated parts
        var text: String = ""
            set(value) {
                // Example: "john ronald smith" is split once into "JOHN" and "RONALD SMITH",
                // giving "JR". A leading space yields an empty first part, which the filter drops,
                // so only one letter remains.
                field = value.toUpperCase().split(Regex(" "), 2)
                    .filter { it.isNotEmpty() }
                    .map { it.get(0) }
                    .joinToString(separator = "") { "$it" }
                invalidate()
            }
        var width: Int = 0
        var height: Int = 0
        var textColor: Int = 0
            set(value) {
                field = value
                invalidate()
            }
        /**
         * Assigning textSize directly does not redraw; setTextSize(Int) converts the value and
         * invalidates.
         */
        var textSize = 0f

        fun setTextSize(size: Int) {
            textSize = size.toFloat()
            invalidate()
        }
    }

    init {
        // This solid fill is used while fewer than two XML colours exist, because no shader is set
        // then.
        bgdPaint.color = Color.BLUE
        font = ResourcesCompat.getFont(context, R.font.roboto_regular_)
        // Kept so setDefaultColors can read the layout colours again later.
        defAttrSet = attrs
        provideAttrs(attrs)
    }

    private fun provideAttrs(attr: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attr, R.styleable.AvatarImage)
        setColors(typedArray)
        attrs.text = typedArray.getString(R.styleable.AvatarImage_ci_text) ?: ""
        // White text by default.
        attrs.textColor = typedArray.getColor(R.styleable.AvatarImage_ci_textColor, Color.parseColor("#FFFFFF"))
        // Default of 24sp in pixels, e.g. 48px at a scaled density of 2.
        attrs.textSize = typedArray.getDimension(
            R.styleable.AvatarImage_ci_textSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 24f,  resources.displayMetrics)
        )
        typedArray.recycle()
    }

    private fun setColors(typedArray: TypedArray) {
        // Colours missing from XML read as -1 and are filtered out, so the list holds zero to
        // three entries.
        attrs.colors = arrayOf(
            R.styleable.AvatarImage_color1,
            R.styleable.AvatarImage_color2,
            R.styleable.AvatarImage_color3)
            .toList()
            .map { typedArray.getColor(it, -1) }
            .filter { it != -1 }.toMutableList()
        // With fewer than two colours, the current shader or solid fill is left as it was. With
        // color1 and color3 set, a two-stop gradient runs from top to bottom.
        if (attrs.colors.size >= 2) {
            attrs.arrColors = IntArray(attrs.colors.size)
            for (i in 0..attrs.colors.size -1) {
                attrs.arrColors[i] = attrs.colors[i]
            }
            // The vertical gradient runs from y=0 to the current height and clamps beyond it; null
            // positions spread the stops evenly.
            bgdPaint.shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                attrs.arrColors, null, Shader.TileMode.CLAMP)
        }
    }
    /**
     * Does not invalidate, so the restored colours show on the next redraw.
     */
    fun setDefaultColors() {
        val typedArray = context.obtainStyledAttributes(defAttrSet, R.styleable.AvatarImage)
        setColors(typedArray)
        typedArray.recycle()
    }

    /**
     * Only the first two stops change, so a third XML colour stays as the last stop. There is no
     * invalidate here.
     */
    fun setColors(color1: Int, color2: Int) {
        if (attrs.arrColors.size < 2) attrs.arrColors = IntArray(2)
        attrs.arrColors[0] = color1
        attrs.arrColors[1] = color2
        bgdPaint.shader = LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            attrs.arrColors, null, Shader.TileMode.CLAMP)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A non-null shader means arrColors has at least two entries, so indexes 0 and 1 exist.
        // The gradient is rebuilt for the new height.
        if (bgdPaint.shader != null) setColors(attrs.arrColors[0], attrs.arrColors[1])
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (background == null) {
            // Centred disc with a radius of half the shorter side, e.g. a 100x80 view gives radius
            // 40 at (50, 40).
            canvas.drawCircle(
                ((width) / 2).toFloat(),
                ((height) / 2).toFloat(), (Math.min(width, height) / 2).toFloat(), bgdPaint
            )
            if (attrs.text.isNotEmpty()) {
                fontPaint.textSize = attrs.textSize
                fontPaint.color = attrs.textColor
                font?.let {
                    fontPaint.typeface = it
                }
                // x centres the measured text width. The baseline sits a third of the text size
                // below the centre, e.g. height 80 and size 24 give y = 40 + 8 = 48.
                canvas.drawText(
                    attrs.text,
                    (width - fontPaint.measureText(attrs.text)) / 2,
                    (height / 2) + (attrs.textSize / 3), fontPaint)
            }
        }
    }
}
