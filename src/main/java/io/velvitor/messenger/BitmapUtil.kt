/*
 * Converts avatars between Base64 text, raw bytes, bitmaps and drawables, and crops them round.
 * stringToBitMap runs stringToByteArray and then BitmapFactory, and bitMapToString goes the other
 * way through a PNG byte stream.
 */
package io.velvitor.messenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import java.io.ByteArrayOutputStream

// Avatars travel as Base64 strings of PNG images
object BitmapUtil {

    fun bitmapDrawableFromByteArray(context: Context, bytes: ByteArray?): BitmapDrawable? {
        // Empty or undecodable bytes give null instead of a drawable.
        if (bytes == null || bytes.isEmpty()) return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    fun stringToByteArray(value: String): ByteArray? {
        return try {
            // Malformed Base64 throws IllegalArgumentException, which becomes null here. A string
            // that decodes to no bytes also gives null, so callers see a single failure value.
            Base64.decode(value, Base64.DEFAULT).takeIf { it.isNotEmpty() }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun getCircularBitmap(bitmap: Bitmap): Bitmap {
        // Takes the centred square. A 200×120 bitmap gives size 120, left 40 and top 0, so its
        // middle 120×120 part is copied.
        val size = Math.min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // The circle is drawn first. SRC_IN then keeps the bitmap's pixels only inside it, which
        // leaves the corners transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val left = (bitmap.width - size) / 2
        val top = (bitmap.height - size) / 2
        canvas.drawBitmap(bitmap, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
        return output
    }

    fun bitMapToString(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        // NO_WRAP keeps the whole string on one line.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    fun stringToBitMap(value: String): Bitmap? {
        val bytes = stringToByteArray(value) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
