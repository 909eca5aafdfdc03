package app.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Color
import android.util.TypedValue
import model.DynamicData
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkManager
import java.text.SimpleDateFormat
import java.util.Locale

object AttributeUtils {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    fun hasPhysicalKeyboard(context: Context): Boolean =
        context.resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS

    // Throws when the SDK instance has not been set up yet.
    fun ensureInitialized(context: Context) {
        SdkManager.instance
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
     * "f0a" and "#f0a" both become "#ff00aa". A six-digit value gets its "#" restored, and other
     * lengths are passed on unchanged. Any parse failure returns null.
     */
    fun String.parseColor(): Int? {
        if (this == "transparent") {
            return Color.TRANSPARENT
        }
        try {
            var colorStr = substring(if (startsWith("#")) 1 else 0)
            if (colorStr.length == 3) {
                colorStr = "" + colorStr[0] + colorStr[0] +
                        colorStr[1] + colorStr[1] +
                        colorStr[2] + colorStr[2]
            }
            if (colorStr.length == 6) {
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
        dp?.let { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, it.toFloat(), SdkManager.instance.resources.displayMetrics).toInt() }

    /**
     * In every getter below, any exception from the K.b_2.b check or from the read turns into
     * null.
     */
    fun getStringAttribute(attrs: TypedArray, index: Int) = try {
        K.b_2.b(attrs, index)
        // A null string throws here, so the catch below returns null.
        attrs.getString(index) ?: error("Attribute value could not be coerced to String.")
    } catch (e: Exception) {
        null
    }

    fun getColorAttribute(attrs: TypedArray, index: Int) = try {
        K.b_2.b(attrs, index)
        attrs.getColor(index, Color.TRANSPARENT)
    } catch (e: Exception) {
        null
    }

    fun getDimensionAttribute(attrs: TypedArray, index: Int) = try {
        K.b_2.b(attrs, index)
        attrs.getDimensionPixelSize(index, 0)
    } catch (e: Exception) {
        null
    }

    fun getIntAttribute(attrs: TypedArray, index: Int) = try {
        K.b_2.b(attrs, index)
        attrs.getInt(index, 0)
    } catch (e: Exception) {
        null
    }

    fun getBooleanAttribute(attrs: TypedArray, index: Int) = try {
        K.b_2.b(attrs, index)
        attrs.getBoolean(index, false)
    } catch (e: Exception) {
        null
    }
}
