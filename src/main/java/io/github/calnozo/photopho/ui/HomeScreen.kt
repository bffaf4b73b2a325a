/*
 * Draws the home screen as one scrolling column from a single read of Hub.state and from the
 * access value the caller passes in. Each section is chosen by a state field. A failure, waiting
 * or connected header comes first. The pairing code card shows only while a code exists. The
 * address list, the numbered steps, the sent totals and the paired laptops follow, then either the
 * delete switch or a notice. User actions go out through Hub.forget and Hub.setAllowDelete for the
 * server side. For media permissions they go through askAccess and openSettings, which the caller
 * supplies.
 */
package io.github.calnozo.photopho.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.calnozo.photopho.Hub
import io.github.calnozo.photopho.R
import io.github.calnozo.photopho.ui.components.ButtonVariant
import io.github.calnozo.photopho.ui.components.Chip
import io.github.calnozo.photopho.ui.components.Headline
import io.github.calnozo.photopho.ui.components.Label
import io.github.calnozo.photopho.ui.components.Notice
import io.github.calnozo.photopho.ui.components.NoticeTone
import io.github.calnozo.photopho.ui.components.PhotophoButton
import io.github.calnozo.photopho.ui.components.PhotophoCard
import io.github.calnozo.photopho.ui.components.PhotophoSwitch
import io.github.calnozo.photopho.ui.theme.Photopho
import io.github.calnozo.photopho.ui.theme.PhotophoDimens
import io.github.calnozo.photopho.ui.theme.PhotophoType

/**
 * Private to this file; title and desc must be string resource IDs.
 */
private class Step(val fill: Color, @StringRes val title: Int, @StringRes val desc: Int)

/**
 * The home screen: what [Hub.state] holds, plus the media [access] notices. [denied] means a
 * permission request was answered and access is still none; [askAccess] asks again (on Android 14
 * this also picks more photos) and [openSettings] opens the app's details settings.
 */
@Composable
fun HomeScreen(
    access: Access,
    denied: Boolean,
    askAccess: () -> Unit,
    openSettings: () -> Unit,
) {
    /**
     * Read once here and used by every section below, so each section shows fields of the same
     * state object.
     */
    val state = Hub.state
    val colors = Photopho.colors
    val context = LocalContext.current
    /**
     * One muted body style serves every hint and empty-list line, so they all look alike.
     */
    val muted = PhotophoType.bodySm.copy(color = colors.inkMuted)
    /**
     * Modifier order matters here. The background comes before safeDrawingPadding, so the canvas
     * also fills behind the system bars. verticalScroll comes before padding, so the padding
     * scrolls with the content instead of staying fixed at the edges.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(PhotophoDimens.space5),
        verticalArrangement = Arrangement.spacedBy(PhotophoDimens.space5),
    ) {
        Image(painterResource(R.drawable.photopho_wordmark), stringResource(R.string.app_name))
        Headline(stringResource(R.string.home_headline), stringResource(R.string.home_headline_highlight))

        // The first true branch wins. A failed server shows the danger notice even if a laptop was
        // seen earlier, and the connected header appears only once lastLaptop is non-null.
        when {
            state.failed -> Notice(
                title = stringResource(R.string.server_failed_title),
                body = stringResource(R.string.server_failed_body),
                tone = NoticeTone.Danger,
            )
            state.lastLaptop == null -> Headline(
                stringResource(R.string.server_waiting),
                stringResource(R.string.server_waiting_highlight),
                style = PhotophoType.displaySm,
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(PhotophoDimens.space2)) {
                Headline(
                    stringResource(R.string.server_connected),
                    stringResource(R.string.server_connected_highlight),
                    style = PhotophoType.displaySm,
                )
                // Names the last laptop seen; this branch runs only when lastLaptop is set, so the
                // argument is never null here.
                BasicText(stringResource(R.string.server_connected_to, state.lastLaptop), style = muted)
            }
        }

        // The code card appears only while state.code is set. It shows code.display, while
        // Laptop.pair in the tests types code.symbols.
        state.code?.let { code ->
            PhotophoCard(Modifier.fillMaxWidth()) {
                Label(stringResource(R.string.code_label))
                BasicText(code.display, style = PhotophoType.numeral.copy(color = colors.ink))
                BasicText(stringResource(R.string.code_hint), style = muted)
            }
        }

        PhotophoCard(Modifier.fillMaxWidth()) {
            Label(stringResource(R.string.address_label))
            // With no address an explanatory line takes the list's place, and the loop below then
            // draws nothing.
            if (state.addresses.isEmpty()) BasicText(stringResource(R.string.address_none), style = muted)
            for (a in state.addresses) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(PhotophoDimens.space3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every address is joined with the one shared port, shown as ip:port.
                    BasicText("${a.ip}:${state.port}", style = PhotophoType.monoStrong.copy(color = colors.ink))
                    // Cable addresses get the cable chip in volt; any other address gets the Wi-Fi
                    // chip in sky.
                    if (a.cable) Chip(stringResource(R.string.address_cable), colors.volt)
                    else Chip(stringResource(R.string.address_wifi), colors.sky)
                }
            }
        }

        PhotophoCard(Modifier.fillMaxWidth()) {
            Label(stringResource(R.string.cable_label))
            BasicText(stringResource(R.string.cable_body), style = muted)
        }

        Label(stringResource(R.string.step_label))
        val steps = listOf(
            Step(colors.volt, R.string.step1_title, R.string.step1_desc),
            Step(colors.sun, R.string.step2_title, R.string.step2_desc),
            Step(colors.sky, R.string.step3_title, R.string.step3_desc),
            Step(colors.magenta, R.string.step4_title, R.string.step4_desc),
        )
        // The shown number is the list index plus one, so reordering the steps above also
        // renumbers them.
        steps.forEachIndexed { i, step ->
            Row(horizontalArrangement = Arrangement.spacedBy(PhotophoDimens.space3)) {
                // The step's number on a round plate of its fill.
                val round = RoundedCornerShape(PhotophoDimens.radiusFull)
                // A 32 dp box whose fill and border both use the full-radius shape, so the outline
                // follows the round plate.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(step.fill, round)
                        .border(PhotophoDimens.stroke, colors.line, round),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText("${i + 1}", style = PhotophoType.displaySm.copy(color = colors.onAccent))
                }
                // The step's title sits 2 dp above its description, to the right of the number.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BasicText(stringResource(step.title), style = PhotophoType.title.copy(color = colors.ink))
                    BasicText(stringResource(step.desc), style = muted)
                }
            }
        }

        // Totals appear only once at least one file was sent. The transfer notification differs:
        // once a laptop is seen, it shows them even at zero.
        if (state.sentFiles > 0) {
            // The plural quantity must be an Int, so sentFiles is capped at Int.MAX_VALUE only for
            // picking the form. Format.count still gets the full Long. For example, 3 sent files
            // pick the form for 3, filled with "3" and the formatted byte total.
            BasicText(
                pluralStringResource(
                    R.plurals.notify_sent,
                    state.sentFiles.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    Format.count(state.sentFiles),
                    Format.bytes(state.sentBytes),
                ),
                style = PhotophoType.body.copy(color = colors.ink),
            )
        }

        PhotophoCard(Modifier.fillMaxWidth()) {
            Label(stringResource(R.string.laptops_label))
            // An empty list of paired laptops shows one line instead of rows.
            if (state.laptops.isEmpty()) BasicText(stringResource(R.string.laptops_none), style = muted)
            for (laptop in state.laptops) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(PhotophoDimens.space3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the name all the width the button leaves, which pushes the
                    // button to the row's end.
                    BasicText(laptop.name, Modifier.weight(1f), style = PhotophoType.title.copy(color = colors.ink))
                    // Forgetting goes to Hub by laptop id. ScreenTest checks that the row then
                    // disappears and that the laptop's token gets 401.
                    PhotophoButton(
                        stringResource(R.string.laptop_forget),
                        { Hub.forget(laptop.id) },
                        variant = ButtonVariant.Secondary,
                    )
                }
            }
        }

        // Where delete is unsupported only a notice is shown, so the switch cannot be turned on
        // there.
        if (state.deleteSupported) {
            PhotophoCard(Modifier.fillMaxWidth()) {
                // The switch shows state.allowDelete and passes each change with the context to
                // Hub. ScreenTest sees /v1/info report delete as on after one tap.
                PhotophoSwitch(
                    checked = state.allowDelete,
                    onChange = { Hub.setAllowDelete(context, it) },
                    label = stringResource(R.string.delete_label),
                    description = stringResource(R.string.delete_desc),
                )
            }
        } else {
            Notice(
                title = stringResource(R.string.delete_unsupported_title),
                body = stringResource(R.string.delete_unsupported_body),
            )
        }

        // Access notices: none yet asked or answered, partial, or refused.
        when {
            // Order matters: Partial is checked first. None with denied must come before plain
            // None; otherwise a refused user would keep seeing the allow card instead of the
            // settings link.
            access == Access.Partial -> Notice(
                title = stringResource(R.string.access_partial_title),
                body = stringResource(R.string.access_partial_body),
                action = { PhotophoButton(stringResource(R.string.access_choose), askAccess) },
            )
            access == Access.None && denied -> Notice(
                title = stringResource(R.string.access_denied_title),
                body = stringResource(R.string.access_denied_body),
                tone = NoticeTone.Danger,
                action = { PhotophoButton(stringResource(R.string.access_open_settings), openSettings) },
            )
            // None with no refusal recorded offers the first request; any other access value shows
            // no notice at all.
            access == Access.None -> PhotophoCard(Modifier.fillMaxWidth()) {
                BasicText(stringResource(R.string.access_body), style = PhotophoType.body.copy(color = colors.ink))
                PhotophoButton(stringResource(R.string.access_allow), askAccess)
            }
            else -> {}
        }

        BasicText(stringResource(R.string.screen_off), style = muted)
    }
}
