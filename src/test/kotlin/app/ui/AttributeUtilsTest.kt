/*
 * Checks that AttributeUtils.parseColor turns colour strings into packed colour ints. Hex is
 * accepted with or without a leading hash, in three-digit shorthand, and in eight-digit form with
 * alpha first, and the name transparent is accepted too. A five-digit hex, free text or an empty
 * string gives null instead of an exception.
 */
package app.ui

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Theme colours from the backend and the widget settings go through AttributeUtils.parseColor.
 */
@RunWith(RobolectricTestRunner::class)
class AttributeUtilsTest {

    @Test
    fun parsesShortLongAndAlphaColoursAndGivesNullForABadOne() {
        assertEquals(Color.rgb(0x12, 0x34, 0x56), AttributeUtils.parseColor("#123456"))
        assertEquals(Color.rgb(0x12, 0x34, 0x56), AttributeUtils.parseColor("123456"))
        // Each shorthand digit is doubled, so f0a expands to ff00aa.
        assertEquals(Color.rgb(0xff, 0x00, 0xaa), AttributeUtils.parseColor("#f0a"))
        // With eight digits the first pair is alpha, 0x80 here, followed by red, green and blue.
        assertEquals(Color.argb(0x80, 0x12, 0x34, 0x56), AttributeUtils.parseColor("#80123456"))
        assertEquals(Color.TRANSPARENT, AttributeUtils.parseColor("transparent"))
        assertNull(AttributeUtils.parseColor("#12345"))
        assertNull(AttributeUtils.parseColor("not a colour"))
        assertNull(AttributeUtils.parseColor(""))
    }
}
