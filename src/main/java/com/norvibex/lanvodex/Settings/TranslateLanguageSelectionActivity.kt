/*
 * Shows the translation language picker in a Compose view, drawing it from a view model that
 * survives configuration changes. The screen's search, selection and reload callbacks go to that
 * model, and finishing the activity handles back.
 */
package com.norvibex.lanvodex.Settings

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.translation.TranslateLanguageSelectionScreen
import com.norvibex.lanvodex.translation.TranslateLanguageSelectionViewModel

class TranslateLanguageSelectionActivity : LanvodexActivity() {
    private val model: TranslateLanguageSelectionViewModel by viewModels()

    override fun shouldIncludeActionBarInTheme(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val composeView = ComposeView(this)
        composeView.setContent {
            // collectAsState recomposes the screen each time the model publishes a new state.
            val state by model.state.collectAsState()
            TranslateLanguageSelectionScreen(
                state = state,
                onSearchQueryChange = model::updateSearchQuery,
                onBackPressed = { finish() },
                onLanguageSelected = model::selectLanguage,
                onLoadLanguages = { model.loadLanguages(composeView.resources) },
            )
        }
        // The content is set before the load starts, so the screen is already attached when state
        // updates arrive.
        setContentView(composeView)
        // Runs on every onCreate, so a recreated activity reloads into the retained view model.
        // onLoadLanguages lets the screen request the same load again.
        model.loadLanguages(resources)
    }
}
