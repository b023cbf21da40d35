/*
 * Checks shaders built from angle and corner gradients, the resolution of stop positions and the
 * failure on an unknown spec.
 */
package unnamed

import android.graphics.Color
import android.graphics.LinearGradient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GradientTest {
    /**
     * LinearGradient exposes no getters for its geometry, so the test reads its private fields by
     * reflection.
     */
    private fun field(shader: Any?, name: String): Any? =
        LinearGradient::class.java.getDeclaredField(name).apply { isAccessible = true }.get(shader)

    private fun assertShader(shader: Any?, points: FloatArray, colors: IntArray, positions: FloatArray) {
        val actual = listOf("mX0", "mY0", "mX1", "mY1").map { field(shader, it) as Float }
        assertArrayEquals(points, actual.toFloatArray(), 0.01f)
        // Colors are stored as color longs and turned back into ARGB ints for comparison.
        assertArrayEquals(colors, (field(shader, "mColorLongs") as LongArray).map { Color.toArgb(it) }.toIntArray())
        assertArrayEquals(positions, field(shader, "mPositions") as FloatArray, 0.001f)
    }

    @Test
    fun angleAndCornerGradients() {
        val ends = arrayListOf(ColorStop(Color.RED, null), ColorStop(Color.BLUE, null))
        // At 90 degrees on 100 by 50, the line runs left to right from (0, 0) to (100, 0), and the
        // two unplaced stops get 0 and 1.
        assertShader(
            TaggedValue(0, AngleGradient(90.0), ends).createShader(100f, 50f),
            floatArrayOf(0f, 0f, 100f, 0f), intArrayOf(Color.RED, Color.BLUE), floatArrayOf(0f, 1f)
        )
        // 200 x 100 toward the top right: the line from (60, 130) to (140, -30) is about 178.9 long.
        val stops = arrayListOf(ColorStop(Color.RED, null), ColorStop(Color.GREEN, 89.44f), ColorStop(Color.BLUE, null))
        // The line's midpoint is (100, 50), the centre of the box, and 89.44 / 178.9 is about 0.5
        // for the middle stop.
        assertShader(
            TaggedValue(0, CornerGradient(GradientCorner.TOP_RIGHT), stops).createShader(200f, 100f),
            floatArrayOf(60f, 130f, 140f, -30f), intArrayOf(Color.RED, Color.GREEN, Color.BLUE), floatArrayOf(0f, 0.5f, 1f)
        )
    }

    @Test
    fun resolveFillsAndOrdersPositions() {
        val stops = listOf(null, 20f, null, null, 80f, 50f, null).map { ColorStop(Color.RED, it) }
        // After the ends are set to 0 and 1, 0.5 is raised to 0.8, and the gap between 0.2 and 0.8
        // fills with 0.4 and 0.6.
        val resolved = ColorStops.resolve(stops, 100f)
        assertArrayEquals(
            floatArrayOf(0f, 0.2f, 0.4f, 0.6f, 0.8f, 0.8f, 1f), resolved.map { it.position!! }.toFloatArray(), 0.0001f
        )
        val single = ColorStops.resolve(listOf(ColorStop(null, null)), 10f).single()
        assertNull(single.color)
        // A single unplaced stop keeps its null color and gets position 0.
        assertEquals(0f, single.position)
    }

    @Test
    fun unknownSpecHasNoBranch() {
        val tv = TaggedValue(0, object : GradientSpec {}, arrayListOf<ColorStop>())
        // A spec that is neither AngleGradient nor CornerGradient has no branch.
        assertThrows(NoWhenBranchMatchedException::class.java) { tv.createShader(10f, 10f) }
    }
}
