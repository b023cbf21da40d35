/*
 * Describes linear gradients by angle or by corner and prepares their color stops.
 * ColorStops.resolve turns optional pixel positions into ordered fractions of the gradient line's
 * length and fills the gaps, so every stop has a position before a shader is built.
 */
package unnamed

import android.graphics.Shader

fun interface ShaderFactory {
    fun createShader(width: Float, height: Float): Shader?
}

interface GradientSpec

/** Degrees: 0 points up, 90 right. */
class AngleGradient(val angle: Double) : GradientSpec

class CornerGradient(val corner: GradientCorner) : GradientSpec

enum class GradientCorner {
    TOP_RIGHT,
    BOTTOM_RIGHT,
    TOP_LEFT,
    BOTTOM_LEFT
}

class ColorStop(val color: Int?, val position: Float?)

object ColorStops {
    /**
     * Turns positions given in pixels along the gradient line into fractions of its length. A
     * missing first position is 0 and a missing last one 1; a position below an earlier one is
     * raised to it, and a run of missing positions is spaced evenly between its neighbours.
     */
    @JvmStatic
    fun resolve(stops: List<*>, gradientLength: Float): List<ColorStop> {
        // Every element must be a ColorStop or the cast throws; a given position becomes a
        // fraction, so 20 px on a 100 px line is 0.2.
        val positions = Array(stops.size) { i -> (stops[i] as ColorStop).position?.let { it / gradientLength } }
        if (positions.isEmpty()) {
            return emptyList()
        }
        if (positions[0] == null) {
            positions[0] = 0f
        }
        // With a single stop, the first rule has already set it to 0, so it stays 0.
        if (positions[positions.size - 1] == null) {
            positions[positions.size - 1] = 1f
        }
        var highest = positions[0]!!
        // Clamping runs before filling, so each gap is filled between neighbours that are already
        // in order.
        for (i in positions.indices) {
            val position = positions[i] ?: continue
            if (position < highest) {
                positions[i] = highest
            } else {
                highest = position
            }
        }
        var i = 1
        while (i < positions.size) {
            if (positions[i] != null) {
                i++
                continue
            }
            var next = i
            // This loop ends because the last position is never null at this point.
            while (positions[next] == null) {
                next++
            }
            val before = positions[i - 1]!!
            // For [0, 0.2, null, null, 0.8]: i is 2, next is 4, and step is (0.8 - 0.2) / 3 = 0.2,
            // giving 0.4 and 0.6.
            val step = (positions[next]!! - before) / (next - i + 1)
            for (k in i until next) {
                positions[k] = before + step * (k - i + 1)
            }
            // Skips ahead past the run just filled.
            i = next
        }
        return stops.indices.map { ColorStop((stops[it] as ColorStop).color, positions[it]) }
    }
}
