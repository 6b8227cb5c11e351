/*
 * Resolves UiText trees against the app's real string resources under Robolectric. One test builds
 * a device subtitle from its blocking reasons, and the other covers nested joins whose parts carry
 * their own separators and format arguments.
 */
package com.lorvilia.localization

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceBlockingReason
import com.lorvilia.model.statusSubtitle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTextResolveTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun deviceSubtitleJoinsItsBlockingReasons() {
        val device = Device(
            id = "d1",
            name = "Kitchen",
            blockingReasons = listOf(DeviceBlockingReason.WATER, DeviceBlockingReason.BEANS),
        )
        // Each reason maps to its own string in list order, and the strings are joined with the "
        // · " status separator.
        assertEquals("Out of water · Out of beans", device.statusSubtitle().resolve(context))
    }

    @Test
    fun joinResolvesNestedPartsWithTheirArguments() {
        val text = UiText.Join(
            parts = listOf(
                UiText.Dynamic("a"),
                uiText(R.string.error_busy_message, 30),
                UiText.Join(listOf(UiText.Dynamic("b"), UiText.Dynamic("c")), R.string.reason_separator),
            ),
            separatorId = R.string.status_separator,
        )
        // The outer join uses status_separator (" · ") and the nested one uses reason_separator
        // (", "), so each level keeps its own separator. The argument 30 fills
        // error_busy_message's placeholder.
        assertEquals("a · The machine is making another drink. About 30 s left. · b, c", text.resolve(context))
        // An empty join resolves to an empty string, with no separator.
        assertEquals("", UiText.Join(emptyList(), R.string.status_separator).resolve(context))
    }
}
