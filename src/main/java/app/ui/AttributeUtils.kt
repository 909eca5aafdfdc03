package app.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Color
import android.util.TypedValue
import androidx.core.content.res.getBooleanOrThrow
import androidx.core.content.res.getColorOrThrow
import androidx.core.content.res.getDimensionPixelSizeOrThrow
import androidx.core.content.res.getIntOrThrow
import androidx.core.content.res.getStringOrThrow
import calbedex.sdk.CalbedexMeManager
import model.DynamicData
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

object AttributeUtils {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    fun hasPhysicalKeyboard(context: Context): Boolean =
        context.resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS

    // Throws when the SDK instance has not been set up yet.
    fun ensureInitialized(context: Context) {
        CalbedexMeManager.instance
    }

    /**
     * An empty array gives null, not "[]". Each attribute becomes its own one-key object:
     * [{"a":"1"},{"b":"2"}].
     */
    fun Array<DynamicData>.toJson(): String? {
        if (isEmpty()) {
            return null
        }
        val json = JSONArray()
        for (attribute in this) {
            json.put(JSONObject().put(attribute.key, attribute.value))
        }
        return json.toString()
    }

    /**
     * "f0a" and "#f0a" both become "#ff00aa". A six- or eight-digit value gets its "#" restored, and
     * other lengths are passed on unchanged. Any parse failure returns null.
     */
    fun parseColor(color: String): Int? {
        if (color == "transparent") {
            return Color.TRANSPARENT
        }
        try {
            var colorStr = color.substring(if (color.startsWith("#")) 1 else 0)
            if (colorStr.length == 3) {
                colorStr = "" + colorStr[0] + colorStr[0] +
                        colorStr[1] + colorStr[1] +
                        colorStr[2] + colorStr[2]
            }
            if (colorStr.length == 6 || colorStr.length == 8) {
                colorStr = "#$colorStr"
            }
            return Color.parseColor(colorStr)
        } catch (ignored: Exception) {
            return null
        }
    }

    /**
     * A null dp stays null. The result is truncated: 3 dp at density 1.5 gives 4.5, then 4.
     */
    fun dpToPx(dp: Int?): Int? =
        dp?.let { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, it.toFloat(), CalbedexMeManager.instance.resources.displayMetrics).toInt() }

    /**
     * In every getter below, any exception from the *OrThrow check or from the read turns into
     * null.
     */
    fun getString(attrs: TypedArray, index: Int) = try {
        // A missing or null string throws here, so the catch below returns null.
        attrs.getStringOrThrow(index)
    } catch (e: Exception) {
        null
    }

    fun getColor(attrs: TypedArray, index: Int) = try {
        attrs.getColorOrThrow(index)
    } catch (e: Exception) {
        null
    }

    fun getDimension(attrs: TypedArray, index: Int) = try {
        attrs.getDimensionPixelSizeOrThrow(index)
    } catch (e: Exception) {
        null
    }

    fun getInteger(attrs: TypedArray, index: Int) = try {
        attrs.getIntOrThrow(index)
    } catch (e: Exception) {
        null
    }

    fun getBoolean(attrs: TypedArray, index: Int) = try {
        attrs.getBooleanOrThrow(index)
    } catch (e: Exception) {
        null
    }
}
