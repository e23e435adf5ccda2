/*
 * Lays out one note's board inside a BoxWithConstraints by mapping a 230 by 162 world area, which
 * the comments call meters, onto the available pixels with the world origin at the box centre.
 * Each asset icon whose file iconFile resolves is sized from uiScale, its pxSize and its image
 * aspect, then placed at its converted position. Icons whose names match S, two digits and an
 * underscore are held back, so they compose after the RoadCanvasPainter canvas and sit on top of
 * it; all other icons compose before the canvas. The painter is remembered per idx and note.
 */
package com.nortatro.rb_reader

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import coil.request.ImageRequest

class BoxWithConstraintsContent(
    private val note: NoteUI,
    private val ctx: Context,
    private val uiScale: Float,
    private val idx: Int,
    private val notesState: MutableState<List<NoteUI>>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
// spazio attorno alla lavagna
        val pad = 0.dp
        // The available size minus padding on both sides; with pad at 0 these equal the
        // constraints.
        val w = scope.maxWidth - (pad * 2)
        val h = scope.maxHeight - (pad * 2)

        val dens = LocalDensity.current
        val padPx = with(dens) { pad.toPx() }
        val wPx = with(dens) { w.toPx() }
        val hPx = with(dens) { h.toPx() }

// mondo macchina (m) → px UI
        val pxPerMeterX = wPx / 230f
        // X and Y get separate factors, so the world area is stretched to fill the box without
        // keeping its shape: a 460 by 162 px box gives 2 px per unit across and 1 px per unit
        // down.
        val pxPerMeterY = hPx / 162f

// centro della lavagna in px
        val centerX = padPx + wPx / 2f
        // World point (0,0) lands at these pixel coordinates.
        val centerY = padPx + hPx / 2f

// separo i segnali per disegnarli dopo il canvas
        val signalDraws = mutableListOf<IconDraw>()

// --- Icone dagli assets ---

        note.draws.forEach { d ->
            val file = iconFile(ctx, d.name) ?: return@forEach

            // The match ignores case, so "s01_" also counts; such entries go to the second pass
            // unchanged.
            val isSignalH = Regex("^S\\d{2}_", RegexOption.IGNORE_CASE).containsMatchIn(d.name)
            if (isSignalH) {
                signalDraws += d
                return@forEach
            }

            // Clamping keeps very tall or very wide images from producing extreme widths.
            val aspect = imageAspect(file).coerceIn(0.5f, 3.0f)
            val scaleBoost = when {
                isSignalH && aspect in 0.85f..1.15f -> 1.25f
                else -> 1.0f
            }

            // Height grows linearly with pxSize against 28: a pxSize of 56 doubles the scaled base
            // height before the clamp below.
            var h = (ICON_H_BASE * uiScale).dp * scaleBoost * (d.pxSize / 28f)
            h = h.coerceIn(
                (ICON_H_MIN * uiScale).dp,
                if (isSignalH) (ICON_H_MAX_SIGNAL * uiScale).dp else (ICON_H_MAX * uiScale).dp
            )

            // Width is clamped on its own, so at either limit the box no longer matches the image
            // ratio, and ContentScale.Fit then leaves empty margins inside it.
            val w = (aspect * h).coerceIn((ICON_W_MIN * uiScale).dp, (ICON_W_MAX * uiScale).dp)
            val wPx = with(dens) { w.toPx() }
            val hPx = with(dens) { h.toPx() }

// posizione mondo:
// - se c’è il punto fermata (Dₓ,Dᵧ) → usa quello
// - altrimenti fallback su x,y normalizzati
            val (wxRaw, wyRaw, hasPos) = when {
                // A pos with two or more values is taken as world units directly; otherwise x and
                // y are fractions that are recentred, e.g. x 0.75 gives (0.75 - 0.5) * 230 = 57.5.
                d.pos != null && d.pos.size >= 2 -> Triple(d.pos[0], d.pos[1], true)
                else -> Triple(
                    (d.x - 0.5f) * 230f, // -> m
                    (d.y - 0.5f) * 162f, // -> m
                    false
                )
            }

// con Dₓ,Dᵧ: X < 0 e Y > -10 → X un filo più negativo (sinistra); X > 0 e Y < 0 → Y ridotto
            var wx = wxRaw
            var wy = wyRaw
            // Only pos-based points are nudged, and at most one rule can fire: pos (-20, 5)
            // becomes (-26, 5), and pos (20, -3) becomes (20, -7).
            if (hasPos) {
                if (wx < 0f && wy > -10f) wx -= 6f
                if (wx > 0f && wy < 0f) wy -= 4f
            }

            // With the 460 px example width, wx 57.5 gives 230 + 57.5 * 2 = 345 px.
            val xPx = centerX + wx * pxPerMeterX
            val yPx = centerY + wy * pxPerMeterY

            val x = with(dens) { xPx.toDp() }
            val y = with(dens) { yPx.toDp() }
            // The offset places the icon's top-left corner on the point, and rotation pivots about
            // that same corner.
            Box(
                modifier = Modifier
                    .offset(x, y)
                    .graphicsLayer(
                        rotationZ = d.rot,
                        transformOrigin = TransformOrigin(0f, 0f)
                    )
            ) {
                // Scaling X by -1 around the left edge mirrors the image into negative space, and
                // translating by its width moves it back into its box.
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(file).build(),
                    contentDescription = d.name,
                    modifier = Modifier
                        .width(w)
                        .height(h)
                        .graphicsLayer(
                            scaleX = if (d.flipX) -1f else 1f,
                            translationX = if (d.flipX) wPx else 0f,
                            transformOrigin = TransformOrigin(0f, 0f)
                        ),
                    contentScale = ContentScale.Fit
                )
            }
        }
// 1) Canvas della lavagna
        Canvas(
            modifier = Modifier
                .width(w)
                .height(h)
                .offset(pad, pad),
            onDraw = remember(idx, note) { RoadCanvasPainter(idx, note, notesState) }
        )

// 2) segnali sopra il canvas
        signalDraws.forEach { d ->
            val file = iconFile(ctx, d.name) ?: return@forEach

            val aspect = imageAspect(file).coerceIn(0.5f, 3.0f)
            // Every entry here passed this match in the first loop, so near-square images, aspect
            // 0.85 to 1.15, always get the 1.25 boost, e.g. aspect 1.0 is 25% taller before
            // clamping.
            val isSignalH = Regex("^S\\d{2}_", RegexOption.IGNORE_CASE).containsMatchIn(d.name)
            val scaleBoost = if (isSignalH && aspect in 0.85f..1.15f) 1.25f else 1.0f

            var h = (ICON_H_BASE * uiScale).dp * scaleBoost * (d.pxSize / 28f)
            h = h.coerceIn(
                (ICON_H_MIN * uiScale).dp,
                if (isSignalH) (ICON_H_MAX_SIGNAL * uiScale).dp else (ICON_H_MAX * uiScale).dp
            )

            val w = (aspect * h).coerceIn((ICON_W_MIN * uiScale).dp, (ICON_W_MAX * uiScale).dp)

// le rotonde vanno centrate sulla lavagna
            val isRot = d.name.contains("rotonda", true) || d.name.contains("rotatoria", true)
            val x: Dp
            val y: Dp
            // Names containing "rotonda" or "rotatoria", in any case, ignore their position and
            // are centred by subtracting half their width and height from the board centre.
            if (isRot) {
                x = with(dens) { (centerX - w.toPx() / 2f).toDp() }
                y = with(dens) { (centerY - h.toPx() / 2f).toDp() }
            } else {
                val (wxRaw, wyRaw, hasPos) = when {
                    d.pos != null && d.pos.size >= 2 -> Triple(d.pos[0], d.pos[1], true)
                    else -> Triple(
                        (d.x - 0.5f) * 230f, // -> m
                        (d.y - 0.5f) * 162f, // -> m
                        false
                    )
                }

// con Dₓ,Dᵧ: X < 0 e Y > -10 → X un filo più negativo (sinistra); X > 0 e Y < 0 → Y ridotto
                var wx = wxRaw
                var wy = wyRaw
                if (hasPos) {
                    if (wx < 0f && wy > -10f) wx -= 6f
                    if (wx > 0f && wy < 0f) wy -= 4f
                }

                val xPx = centerX + wx * pxPerMeterX
                val yPx = centerY + wy * pxPerMeterY
                x = with(dens) { xPx.toDp() }
                y = with(dens) { yPx.toDp() }
            }

            // Unlike the first pass, these icons get no rotation or flip.
            Box(
                Modifier
                    .offset(x, y)
                    .size(w, h)
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(file).crossfade(false).build(),
                    contentDescription = d.name,
                    modifier = Modifier.fillMaxSize(), // PROPORZIONI MANTENUTE
                    contentScale = ContentScale.Fit        // niente deformazioni
                )
            }
        }
    }
}
