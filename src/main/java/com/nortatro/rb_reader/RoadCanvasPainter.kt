/*
 * Paints one note's junction diagram on a Compose canvas, centred on the canvas middle. The
 * painter is handed to a canvas as its draw lambda. invoke draws the note's side branches in grey,
 * then the incoming road pointing down and the outgoing road at the turn angle, then an arrowhead
 * on the outgoing road, and finally a centre disc on top. roadStyleFor maps a road type id to
 * colour, width, dash and centre-line settings. drawRoad and drawOutHead use the same radius
 * formula, so the arrowhead lands on the road's end. notesState is only read, to tell whether the
 * note is first or last and to borrow the previous note's outgoing road type.
 */
package com.nortatro.rb_reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class RoadCanvasPainter(
    private val idx: Int,
    private val n: NoteUI,
    private val notesState: MutableState<List<NoteUI>>
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope): Unit = with(drawScope) {
            val cx = size.width / 2f
            val cy = size.height / 2f

            val segStart = (idx == 0)
            val segEnd   = (idx == notesState.value.lastIndex)
            // Scales so that 150 branch units span the shorter side; on a 300 by 200 canvas that
            // is 200/150 ≈ 1.33 px per unit, so an offset of 30 lands 40 px from the centre.
            val pxPerM = kotlin.math.min(size.width, size.height) / 150f
            val grey = Color(0xFF9E9E9E)
            // in ogni segmento
            for (b in n.branches) {
                // The y offsets are negated here and negated again in toScreen, so a positive oy
                // moves down on screen.
                val a = toScreen(cx, cy, b.ox * pxPerM, -b.oy * pxPerM)
                val c = toScreen(cx, cy, b.dx * pxPerM, -b.dy * pxPerM)
                // The branch thickness is converted with density and never drops below 1 px.
                val w = maxOf(1f, b.th * density)
                drawLine(grey, a, c, w, StrokeCap.Round)

                // linea centrale bianca (tipi 1 e 2)
                val style = roadStyleFor(b.rt)
                val center = style.centerThick
                if (center != null) {
                    val wc = maxOf(1f, center * density)
                    drawLine(Color.White, a, c, wc, StrokeCap.Round)
                }

                val dx = c.x - a.x
                val dy = c.y - a.y
                // Clamped to 1 so a zero-length branch causes no division by zero; dirX and dirY
                // then stay 0.
                val len = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
                val dirX = dx / len
                val dirY = dy / len
                // (perpX, dirX) is the branch direction rotated by 90°, and it is passed to tick
                // as perpY.
                val perpX = -dirY

                val offsetStart = 2f
                val offsetEnd   = 8f
                // cross tick placed mPosDp back from the branch end, across the branch direction
                fun tick(from: Offset, dirX: Float, dirY: Float, perpX: Float, perpY: Float,
                         b: BranchVec, color: Color, mPosDp: Float, mLenDp: Float) {

                    val mPos = mPosDp.dp.toPx()
                    // Half-length of the tick: for mLenDp 11 at density 2 and w 6, (22 + 2.4) / 2
                    // = 12.2 px on each side of the branch.
                    val len = (mLenDp.dp.toPx() + 0.4f * w) / 2f
                    val a = from.x - dirX * mPos
                    val c = from.y - dirY * mPos
                    val d0 = Offset(a - perpX * len, c - perpY * len)
                    val d1 = Offset(a + perpX * len, c + perpY * len)
                    // Types 1 and 2 get a fixed 6 px tick; other types scale with the branch
                    // width.
                    val thick = if (b.rt != 1 && b.rt != 2) maxOf(1f, 0.9f * w)
                    else 6f
                    drawLine(color, d0, d1, thick, StrokeCap.Round)
                }
                // Both ticks are measured back from the branch end c, at 2 dp and 8 dp, and the
                // farther tick is slightly longer.
                tick(c, dirX, dirY, perpX, dirX, b, grey, offsetStart, 11f)
                tick(c, dirX, dirY, perpX, dirX, b, grey, offsetEnd,   13f)
            }


            // vincoli fronte
            var deltaOut: Float? = null
            if (!segStart && !segEnd) {
                deltaOut = n.bearingOut?.let {
                    val bIn = n.bearingIn
                    // Turns the outgoing bearing into an angle relative to the incoming one, kept
                    // in 0..360: out 10 and in 350 give (-340 + 360) % 360 = 20. Without an
                    // incoming bearing the raw outgoing bearing is used; without an outgoing
                    // bearing deltaOut stays null.
                    if (bIn != null) ((it - bIn) % 360f + 360f) % 360f else it
                }

                // Falls back to the previous note's outgoing type, then to type 0, which is drawn
                // as a thin light grey road.
                val headIn = n.roadTypeIn
                    ?: notesState.value.getOrNull(idx - 1)?.roadTypeOut
                ?: 0
                // Heading 180 points straight down, because heading 0 is up and angles run
                // clockwise.
                drawRoad(
                    this, cx, cy,
                    headingDeg = 180f,
                    roadId = headIn,
                    lengthScale = 1
                )

                // A null deltaOut makes drawRoad return without drawing, and the head is skipped
                // as well.
                drawRoad(this, cx, cy, deltaOut, n.roadTypeOut ?: 0, lengthScale = 1)

                if (deltaOut != null) drawOutHead(n, this, cx, cy, deltaOut)
            } else {
                val headIn = n.roadTypeIn
                    ?: notesState.value.getOrNull(idx - 1)?.roadTypeOut
                    ?: 0
                drawRoad(
                    this, cx, cy,
                    headingDeg = 180f,
                    roadId = headIn,
                    lengthScale = 1
                )
                // For the first or last note, or a list with a single note, the outgoing road is
                // drawn straight up whatever the bearings are.
                drawRoad(this, cx, cy, 0f, n.roadTypeOut ?: 0, lengthScale = 1)

                drawOutHead(n, this, cx, cy, 0f)
            }


            // blob
            val BLOB_RADIUS = 11f
            // Drawn last so the disc covers the point where all roads and branches meet; the
            // radius is in pixels, not dp.
            drawCircle(Color.White, BLOB_RADIUS, Offset(cx, cy))
            drawCircle(
                Color.Black,
                BLOB_RADIUS,
                Offset(cx, cy),
                style = Stroke(width = 2f)
            )
        }


    /**
     * Screen y grows downwards, so dy is subtracted to make a positive dy point up.
     */
    private fun toScreen(cx: Float, cy: Float, dx: Float, dy: Float)
            = Offset(cx + dx, cy - dy)

    private fun DrawScope.drawArrow(
        from: Offset,
        to: Offset,
        color: Color,
        strokePx: Float
    ) {
        val Lp = strokePx + 10f
        val Wp = 0.5f * strokePx + 6f

        drawLine(color, from, to, strokePx, StrokeCap.Round)
        val dx = to.x - from.x
        val dy = to.y - from.y
        val L  = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
        val ux = dx / L
        val uy = dy / L
        val nx = -uy
        val ny =  ux
        val tipX = to.x - ux * Lp
        val tipY = to.y - uy * Lp

        val p1 = Offset(tipX + nx * Wp, tipY + ny * Wp)
        val p2 = Offset(tipX - nx * Wp, tipY - ny * Wp)
        drawLine(color, to, p1, strokePx, StrokeCap.Round)
        drawLine(color, to, p2, strokePx, StrokeCap.Round)
    }

    /**
     * Ids other than 0 to 4 get zero width, which makes drawRoad draw nothing.
     */
    private fun roadStyleFor(roadId: Int): RoadStyle = when (roadId) {
        0 -> RoadStyle(
            color = Color(0xFFDCDCDC),
            thick = 5f,
            dashUnits = null,
            centerThick = null
        )

        1 -> RoadStyle(
            color = Color.Blue,
            thick = 12f,
            centerThick = 5f,
        )

        2 -> RoadStyle(
            color = Color.Blue,
            thick = 8f,
            centerThick = 2.5f,
        )

        3 -> RoadStyle(
            color = Color.Black,
            thick = 3.5f
        )

        4 -> RoadStyle(
            color = Color.Red,
            thick = 3.5f,
            dashUnits = floatArrayOf(10f, 8f)
        )

        else -> RoadStyle(Color.Transparent, 0f, null)
    }

    private fun drawRoad(
        scope: DrawScope,
        cx: Float,
        cy: Float,
        headingDeg: Float?,
        roadId: Int,
        lengthScale: Int
    ) {
        if (headingDeg == null) return
        val style = roadStyleFor(roadId)
        if (style.thick <= 0f) return

        val px = (style.thick * scope.density).coerceAtLeast(1f)
        // Dash lengths scale with the stroke: type 4 at density 2 has px 7, so 10 and 8 become
        // about 46.7 px on and 37.3 px off.
        val dashPath: PathEffect? = style.dashUnits?.let { u ->
            PathEffect.dashPathEffect(FloatArray(u.size) { u[it] * (px / 1.5f) }, 0f)
        }
        // Leaves an 8 dp margin plus half the stroke width, so the round cap stays inside the
        // canvas edge.
        val radius = (kotlin.math.min(scope.size.width, scope.size.height) / 2f) -
                (with(scope) { 8.dp.toPx() } + px / 2f)

        val rad = Math.toRadians(headingDeg.toDouble())
        // Using sin for x and cos for y makes 0° point up and 90° point right.
        val dx = (radius * kotlin.math.sin(rad)).toFloat() * lengthScale
        val dy = (radius * kotlin.math.cos(rad)).toFloat() * lengthScale
        val a = toScreen(cx, cy, 0f, 0f)
        val b = toScreen(cx, cy, dx, dy)

        if (dashPath != null) {
            scope.drawLine(style.color, a, b, strokeWidth = px, cap = StrokeCap.Round, pathEffect = dashPath)
        } else {
            scope.drawLine(style.color, a, b, strokeWidth = px, cap = StrokeCap.Round)
        }

        val center = style.centerThick
        // The white centre line is added only to solid roads, never to dashed ones.
        if (center != null && dashPath == null) {
            val pxC = (center * scope.density).coerceAtLeast(1f)
            scope.drawLine(Color.White, a, b, strokeWidth = pxC, cap = StrokeCap.Round)
        }
    }

    /**
     * Draws a chevron at the end of the outgoing road, using the same radius as drawRoad so that
     * the tip meets the road's end.
     */
    private fun drawOutHead(
        ui: NoteUI,
        scope: DrawScope,
        cx: Float,
        cy: Float,
        deg: Float
    ) {
        // Uses the outgoing road's style so the chevron matches its colour and width; unknown
        // types give a 1 px transparent head.
        val style = roadStyleFor(ui.roadTypeOut ?: 0)
        val px = (style.thick * scope.density).coerceAtLeast(1f)
        val radius = (kotlin.math.min(scope.size.width, scope.size.height) / 2f) -
                (with(scope) { 8.dp.toPx() } + px / 2f)
        val rad = Math.toRadians(deg.toDouble())
        val dx = (radius * kotlin.math.sin(rad)).toFloat()
        val dy = (radius * kotlin.math.cos(rad)).toFloat()
        val from = toScreen(cx, cy, 0f, 0f)
        val to   = toScreen(cx, cy, dx, dy)
        val L = 10f
        val W = 6f

        val vx = to.x - from.x
        val vy = to.y - from.y
        val len = kotlin.math.hypot(vx.toDouble(), vy.toDouble()).toFloat().coerceAtLeast(1f)
        val ux = vx / len
        val uy = vy / len
        val nx = -uy
        val ny =  ux

        // The arms go back L + px and out W + px/2 from the tip; type 1 at density 2 (px 24) gives
        // 34 px back and 18 px to each side.
        val p1 = Offset(to.x - ux * (L + px) + nx * (W + px * 0.5f),
            to.y - uy * (L + px) + ny * (W + px * 0.5f))
        val p2 = Offset(to.x - ux * (L + px) - nx * (W + px * 0.5f),
            to.y - uy * (L + px) - ny * (W + px * 0.5f))

        scope.drawLine(style.color, to, p1, strokeWidth = px, cap = StrokeCap.Round)
        scope.drawLine(style.color, to, p2, strokeWidth = px, cap = StrokeCap.Round)
    }
}
