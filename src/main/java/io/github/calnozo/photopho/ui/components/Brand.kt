/*
 * Shared Compose building blocks for a flat visual style, with colors from Photopho.colors, sizes
 * from PhotophoDimens and text styles from PhotophoType. Cards, notices and buttons build their
 * plate the same way: bottom padding equal to the shadow depth, then hardShadow, then clip,
 * background and border. Headline keeps the text layout in state and draws its highlight plates
 * from it. PhotophoButton derives its look from the enabled flag and the pressed state of its own
 * interaction source, and PhotophoSwitch from checked.
 */
package io.github.calnozo.photopho.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.calnozo.photopho.ui.theme.Photopho
import io.github.calnozo.photopho.ui.theme.PhotophoDimens
import io.github.calnozo.photopho.ui.theme.PhotophoType

/**
 * Hard-edged shadow: draws the [shape]'s silhouette in [color] behind the element,
 * offset downward by [offset].
 */
fun Modifier.hardShadow(color: Color, offset: Dp, shape: Shape): Modifier =
    this.drawBehind {
        // The outline is rebuilt from the current size and layout direction on every draw, so the
        // shadow follows resizing and right-to-left mirroring of the shape.
        val outline = shape.createOutline(size, layoutDirection, this)
        // Only a vertical shift is applied. With an offset of 4.dp at density 2.0, the silhouette
        // is drawn 8px lower.
        val dy = offset.toPx()
        // drawBehind paints before the content, so the element's own plate covers the overlap and
        // only the strip below it shows.
        translate(top = dy) { drawOutline(outline, color) }
    }

/**
 * The card: surface plate with a line border and a hard shadow. Children are stacked
 * with a fixed vertical gap.
 */
@Composable
fun PhotophoCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Photopho.colors
    val shape = RoundedCornerShape(PhotophoDimens.radiusMd)
    // The bottom padding comes first, so later modifiers see the plate's size and the shifted
    // shadow fills the reserved strip. hardShadow comes before clip, so the rounded clip does not
    // cut the shadow away.
    Column(
        modifier = modifier
            .padding(bottom = PhotophoDimens.shadowHard)
            .hardShadow(colors.line, PhotophoDimens.shadowHard, shape)
            .clip(shape)
            .background(colors.surface)
            .border(PhotophoDimens.stroke, colors.line, shape)
            .padding(PhotophoDimens.space5),
        verticalArrangement = Arrangement.spacedBy(PhotophoDimens.space2),
        content = content,
    )
}

/**
 * A click-free status badge — pill shape, uppercase text. The [fill] carries the
 * meaning; the label is always in `onAccent`.
 */
@Composable
fun Chip(
    text: String,
    fill: Color,
    modifier: Modifier = Modifier,
) {
    // uppercase() in Kotlin is locale-invariant, so the badge text does not change with the device
    // language.
    BasicText(
        text = text.uppercase(),
        modifier = modifier
            .background(fill, RoundedCornerShape(PhotophoDimens.radiusFull))
            .padding(horizontal = PhotophoDimens.space3, vertical = 5.dp),
        style = PhotophoType.chip.copy(color = Photopho.colors.onAccent),
    )
}

/**
 * A display headline whose [highlight] segment sits on a rounded `inverse` plate drawn
 * behind it, slightly widened on both sides. [plain]+[highlight]+[after] split the
 * sentence around the highlighted word.
 */
@Composable
fun Headline(
    plain: String,
    highlight: String,
    modifier: Modifier = Modifier,
    after: String = "",
    style: TextStyle = PhotophoType.displayLg,
) {
    val colors = Photopho.colors
    // The whole headline is uppercased here so every call site can pass mixed case.
    val lead = if (plain.isEmpty()) "" else plain.uppercase() + " "
    // The highlight is uppercased separately because its length, not the raw argument's, sets the
    // plate range.
    val hl = highlight.uppercase()
    // Nothing is inserted between highlight and after, so the caller must supply any leading space
    // in after. For example, plain "Shoot" and highlight "fast" give "SHOOT FAST" with start 6 and
    // end 10.
    val text = buildAnnotatedString {
        append(lead)
        pushStyle(SpanStyle(color = colors.onInverse))
        append(hl)
        pop()
        append(after.uppercase())
    }
    // Highlight range in the string, in the UPPERCASED text the plates measure.
    val start = lead.length
    val end = start + hl.length
    // The layout is filled in by onTextLayout. Because drawBehind reads this state, the plates are
    // redrawn whenever a new layout arrives.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    // The horizontal widening is 14% of the font size. At 40sp with density 2 and font scale 1,
    // that is 80px and padX is 11.2px. The style must carry an sp font size, because the
    // conversion to pixels rejects other units.
    val padX = with(density) { style.fontSize.toPx() } * 0.14f
    val radius = with(density) { PhotophoDimens.radiusXs.toPx() }
    // ink colors the lead and trailing text; the highlight span overrides it with onInverse.
    BasicText(
        text = text,
        modifier = modifier.drawBehind {
            // No plate is drawn until a layout result exists.
            val l = layout ?: return@drawBehind
            // An empty highlight gives end equal to start. Stopping here also avoids looking up
            // offset end - 1 when it would be before the range.
            if (end <= start) return@drawBehind
            val firstLine = l.getLineForOffset(start)
            // end is exclusive, so the last highlighted character is end - 1. A highlight that
            // wraps gets one plate per line it touches.
            val lastLine = l.getLineForOffset(end - 1)
            for (line in firstLine..lastLine) {
                val from = maxOf(start, l.getLineStart(line))
                // visibleEnd = true leaves trailing whitespace out of the line end, so a plate
                // does not stretch over the space at a wrap point.
                val to = minOf(end, l.getLineEnd(line, true))
                // This skips a line whose clamped range is empty, such as one where only
                // whitespace of the highlight falls.
                if (to <= from) continue
                val left = l.getHorizontalPosition(from, true)
                val right = l.getHorizontalPosition(to, true)
                // Each plate spans the full line height, not just the glyph box.
                val top = l.getLineTop(line)
                val bottom = l.getLineBottom(line)
                // With left 100, right 300 and padX 11.2, the plate starts at x 88.8 and is
                // 222.4px wide.
                drawRoundRect(
                    color = colors.inverse,
                    topLeft = Offset(left - padX, top),
                    size = Size(right - left + 2 * padX, bottom - top),
                    cornerRadius = CornerRadius(radius),
                )
            }
        },
        style = style.copy(color = colors.ink),
        onTextLayout = { layout = it },
    )
}

/**
 * Button with a line border and a hard shadow; while pressed the face moves down by the
 * shadow depth. Minimum height 44dp, 52dp when [large].
 */
@Composable
fun PhotophoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    large: Boolean = false,
    enabled: Boolean = true,
) {
    val colors = Photopho.colors
    val shape = RoundedCornerShape(PhotophoDimens.radiusSm)
    val interaction = remember { MutableInteractionSource() }
    // pressed follows the clickable below, which shares this interaction source.
    val pressed by interaction.collectIsPressedAsState()

    // Disabled wins over any variant, and any variant other than Primary or Danger falls to the
    // surface colors.
    val (container, content) = when {
        !enabled -> colors.surfaceSoft to colors.inkMuted
        variant == ButtonVariant.Primary -> colors.inverse to colors.onInverse
        variant == ButtonVariant.Danger -> colors.danger to colors.onDanger
        else -> colors.surface to colors.ink
    }
    val depth = PhotophoDimens.shadowHardSm
    // While pressed, the face drops exactly the shadow depth, landing where the shadow was.
    val press = if (pressed && enabled) depth else 0.dp

    // The outer box reserves the depth at the bottom, so neither the shadow nor the pressed face
    // changes the button's footprint.
    Box(
        modifier = modifier.padding(bottom = depth),
        contentAlignment = Alignment.TopStart,
    ) {
        // offset comes first, so the shadow, clip and touch target all move with the face. The
        // shadow is dropped while pressed and while disabled. With indication null, this movement
        // is the only press feedback.
        Box(
            modifier = Modifier
                .offset(y = press)
                .then(if (enabled && !pressed) Modifier.hardShadow(colors.line, depth, shape) else Modifier)
                .clip(shape)
                .background(container)
                .border(
                    PhotophoDimens.stroke,
                    if (enabled) colors.line else colors.lineSoft,
                    shape,
                )
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .heightIn(min = if (large) 52.dp else 44.dp)
                .padding(
                    horizontal = if (large) PhotophoDimens.space6 else PhotophoDimens.space5,
                ),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                text = text,
                style = PhotophoType.button.copy(color = content, textAlign = TextAlign.Center),
            )
        }
    }
}

/**
 * An inline message: card plate with a small dot colored by [tone], a title, a line of
 * body copy and an optional [action] below them.
 */
@Composable
fun Notice(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    tone: NoticeTone = NoticeTone.Info,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = Photopho.colors
    val shape = RoundedCornerShape(PhotophoDimens.radiusMd)
    // The when is used as a value, so every tone needs its own branch.
    val dot = when (tone) {
        NoticeTone.Info -> colors.sky
        NoticeTone.Success -> colors.volt
        NoticeTone.Danger -> colors.danger
    }
    // This is the same plate chain as PhotophoCard, laid out as a row with smaller inner padding.
    Row(
        modifier = modifier
            .padding(bottom = PhotophoDimens.shadowHard)
            .hardShadow(colors.line, PhotophoDimens.shadowHard, shape)
            .clip(shape)
            .background(colors.surface)
            .border(PhotophoDimens.stroke, colors.line, shape)
            .padding(PhotophoDimens.space4),
        horizontalArrangement = Arrangement.spacedBy(PhotophoDimens.space3),
        verticalAlignment = Alignment.Top,
    ) {
        // offset moves the dot 5dp down without changing the row's layout; the text column stays
        // top-aligned.
        Box(
            modifier = Modifier
                .size(12.dp)
                .offset(y = 5.dp)
                .clip(RoundedCornerShape(PhotophoDimens.radiusFull))
                .background(dot)
                .border(PhotophoDimens.stroke, colors.line, RoundedCornerShape(PhotophoDimens.radiusFull)),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(text = title, style = PhotophoType.title.copy(color = colors.ink))
            BasicText(text = body, style = PhotophoType.bodySm.copy(color = colors.inkMuted))
            // The action and its extra top gap are added only when an action is given, so a notice
            // without one ends at its body text.
            if (action != null) Box(Modifier.padding(top = PhotophoDimens.space2)) { action() }
        }
    }
}

/**
 * A small uppercase label in `inkMuted`.
 */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The text is uppercased the same locale-invariant way as Chip.
    val colors = Photopho.colors
    BasicText(
        text = text.uppercase(),
        modifier = modifier,
        style = PhotophoType.label.copy(color = colors.inkMuted),
    )
}

/**
 * A label + description row with a toggle: a 52×32 capsule channel with a 26dp surface
 * knob that slides right when [checked]; the channel turns `volt` when on.
 */
@Composable
fun PhotophoSwitch(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    label: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    val colors = Photopho.colors
    // The travel is 20dp: the 52dp channel minus 3dp padding on each side leaves 46dp, minus the
    // 26dp knob. The easing's 1.4 control point overshoots, so the knob briefly passes its target
    // and settles within the 160ms tween.
    val knobX by animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        animationSpec = tween(160, easing = CubicBezierEasing(0.3f, 1.4f, 0.5f, 1.0f)),
        label = "thumb",
    )
    val capsule = RoundedCornerShape(PhotophoDimens.radiusFull)
    // The whole row is the toggle target, so tapping the text also flips it. toggleable passes the
    // negated value to onChange.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                interactionSource = null,
                indication = null,
                role = Role.Switch,
                onValueChange = onChange,
            ),
        horizontalArrangement = Arrangement.spacedBy(PhotophoDimens.space4),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text all width left after the fixed 52dp channel, so long
        // descriptions wrap instead of pushing the switch out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            BasicText(text = label, style = PhotophoType.title.copy(color = colors.ink))
            BasicText(text = description, style = PhotophoType.bodySm.copy(color = colors.inkMuted))
        }
        // The channel.
        Box(
            modifier = Modifier
                .size(width = 52.dp, height = 32.dp)
                .clip(capsule)
                .background(if (checked) colors.volt else colors.surfaceSoft)
                .border(PhotophoDimens.stroke, colors.line, capsule)
                .padding(3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The knob, offset by the animated position.
            Box(
                modifier = Modifier
                    .offset(x = knobX)
                    .size(26.dp)
                    .clip(capsule)
                    .background(colors.surface)
                    .border(PhotophoDimens.stroke, colors.line, capsule),
            )
        }
    }
}
