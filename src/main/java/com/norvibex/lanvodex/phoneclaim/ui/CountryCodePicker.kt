/*
 * Shows a full-screen dialog listing countries with flag, name and dialing code, narrows the list
 * by a typed query, and reports the tapped country through onSelect. The query lives in saveable
 * state inside the dialog content. A remembered filter recomputes the visible list only when the
 * query or the countries list changes, and the lazy list renders that result. Back press, an
 * outside tap and the cancel label all route to onDismiss; tapping a country calls only onSelect,
 * so closing the dialog afterwards is up to the caller.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneclaim.Country

/**
 * Full-screen country-code picker presented as a [Dialog]. Search filters
 * display name or dialing code.
 */
@Composable
fun CountryCodePickerDialog(
    onSelect: (Country) -> Unit,
    onDismiss: () -> Unit,
    countries: List<Country> = Country.all
) {
    Dialog(
        onDismissRequest = onDismiss,
        // usePlatformDefaultWidth = false → full-screen presentation
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        val pc = phoneClaimColors()
        // rememberSaveable keeps the typed query across configuration changes; it starts empty, so
        // the full list shows first.
        var query by rememberSaveable { mutableStateOf("") }
        // Keyed on both query and countries, so a different list passed by the caller is filtered
        // again even if the query is unchanged.
        val filtered = remember(query, countries) {
            // isBlank means a query of only spaces also returns the caller's list unfiltered.
            if (query.isBlank()) countries
            else {
                // Trimming and lowercasing make "  Fr " become "fr", which matches a display name
                // like "France" regardless of case.
                val q = query.trim().lowercase()
                countries.filter {
                    // The dialing code is matched as typed, without lowercasing, so a code such as
                    // "+44" matches the queries "44" or "+4".
                    it.displayName.lowercase().contains(q) || it.dialingCode.contains(q)
                }
            }
        }

        // The dialog fills the screen, so statusBarsPadding keeps the title bar below the status
        // bar, and imePadding shrinks the column while the keyboard is open so the bottom rows
        // stay reachable.
        Column(
            Modifier
                .fillMaxSize()
                .background(pc.background)
                .statusBarsPadding()
                .imePadding()
        ) {
            // Title bar
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // This label is a third way to dismiss, besides back press and tapping outside,
                // and calls the same onDismiss.
                Text(
                    stringResource(R.string.claim_cancel),
                    color = pc.textPrimary,
                    fontSize = 16.sp,
                    modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onDismiss)
                )
                Text(
                    stringResource(R.string.claim_country_code_title),
                    color = pc.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // Search field
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(CircleShape)
                    .background(pc.subtleFill)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // BasicTextField draws no hint of its own, so this text sits beneath it in the
                // Box. It uses isEmpty, so typed spaces hide the hint even though the filter still
                // shows every country.
                if (query.isEmpty()) {
                    Text(
                        stringResource(R.string.claim_search_countries),
                        color = pc.textSecondary,
                        fontSize = 16.sp
                    )
                }
                // The test tag lets UI tests find and type into the search field.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("country_search_field"),
                    textStyle = TextStyle(color = pc.textPrimary, fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(pc.textPrimary)
                )
            }

            LazyColumn(Modifier.fillMaxSize()) {
                // Rows have no explicit keys, so items are identified by position in the filtered
                // list.
                items(filtered) { country ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(country) }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed 30dp width keeps names aligned however wide each flag renders.
                        Text(country.flag, fontSize = 17.sp, modifier = Modifier.width(30.dp),
                            textAlign = TextAlign.Center)
                        // weight(1f) takes the remaining width, pushing the dialing code to the
                        // right edge.
                        Text(
                            country.displayName,
                            color = pc.textPrimary,
                            fontSize = 17.sp,
                            modifier = Modifier.weight(1f).padding(start = 8.dp)
                        )
                        Text(country.dialingCode, color = pc.textSecondary, fontSize = 17.sp)
                    }
                    // The 54dp inset is 16dp row padding plus the 30dp flag plus 8dp name padding,
                    // so each divider starts under the country name.
                    HorizontalDivider(
                        color = pc.subtleFill,
                        modifier = Modifier.padding(start = 54.dp)
                    )
                }
            }
        }
    }
}
