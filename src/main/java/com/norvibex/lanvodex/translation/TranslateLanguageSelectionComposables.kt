/*
 * Renders a language picker screen from a TranslateLanguageSelectionViewModel.State. The screen
 * composable picks either a centered spinner or a scrollable list of radio rows, and wraps both in
 * a scaffold whose top bar can switch into a search field. Data flows one way: the caller passes
 * the state down, and each user action (query text, back, chosen language) goes back up through a
 * callback so the caller can produce a new state. Colors are chosen per call from a dark-theme
 * flag, which defaults to ThemeUtils.isDarkThemeSelected() unless a preview passes it. Only the
 * search bar keeps its own remembered state (open flag and text); everything else is stateless.
 */
package com.norvibex.lanvodex.translation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

/**
 * Chooses the body from the state's subtype and gives the top bar the current query. While Loading
 * there is no query, so the bar receives an empty string. The when handles Loading and Loaded, so
 * any new State subtype needs its own branch here.
 */
@Composable
fun TranslateLanguageSelectionScreen(
    state: TranslateLanguageSelectionViewModel.State,
    onSearchQueryChange: (String) -> Unit,
    onBackPressed: () -> Unit,
    onLanguageSelected: (TranslateLanguageSelectionViewModel.Language) -> Unit,
    onLoadLanguages: () -> Unit
) {
    LanvodexTheme {
        // Scaffold passes paddingValues that include the top bar's height. Both bodies apply them,
        // otherwise their first rows would sit under the bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                SearchTopAppBar(
                    onSearchQueryChange = onSearchQueryChange,
                    onBackPressed = onBackPressed,
                    searchQuery = if (state is TranslateLanguageSelectionViewModel.State.Loaded) state.searchQuery else ""
                )
            }
        ) { paddingValues ->
            when (state) {
                is TranslateLanguageSelectionViewModel.State.Loading -> {
                    LoadingContent(
                        paddingValues = paddingValues
                    )
                }
                is TranslateLanguageSelectionViewModel.State.Loaded -> {
                    // Only filteredLanguages is shown, so the list narrows to the search only
                    // after the caller turns the reported query into a new Loaded state.
                    LoadedContent(
                        paddingValues = paddingValues,
                        languageList = state.filteredLanguages,
                        selectedLanguage = state.selectedLanguage,
                        selectLanguage = onLanguageSelected
                    )
                }
            }
        }
    }
}

/**
 * Full-screen progress view. The isDarkTheme default is evaluated on each call that omits it,
 * which lets previews force either theme.
 */
@Composable
fun LoadingContent(
    paddingValues: PaddingValues,
    isDarkTheme: Boolean = ThemeUtils.isDarkThemeSelected()
) {
    val bgColor = if (isDarkTheme) Color(0xFF1D2328) else Color(0xFFEBF0F4)
    val textColor = if (isDarkTheme) Color(0xFFB9B9B9) else Color.Gray
    
    // Background is applied before padding, so the color also fills the area under the top bar
    // while the spinner and text are centered within the padded area only.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .padding(paddingValues),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator()
        Text(
            text = "Loading...",
            color = textColor,
            fontSize = 18.sp
        )
    }
}

/**
 * Lists languages as single-choice rows. A row counts as selected when it equals selectedLanguage,
 * so matching relies on Language's equality rather than on list position.
 */
@Composable
fun LoadedContent(
    paddingValues: PaddingValues,
    languageList: List<TranslateLanguageSelectionViewModel.Language>,
    selectedLanguage: TranslateLanguageSelectionViewModel.Language,
    selectLanguage: (TranslateLanguageSelectionViewModel.Language) -> Unit,
    isDarkTheme: Boolean = ThemeUtils.isDarkThemeSelected()
) {
    // Background colors
    val bgColor = if (isDarkTheme) Color(0xFF1D2328) else Color(0xFFEBF0F4)
    val dividerColor = if (isDarkTheme) Color(0xFF383533) else Color(0xFFEEEEEE)
    
    // contentPadding, unlike a padding modifier, lets rows scroll through the padded region while
    // the first row still starts clear of the bar. The background spans the whole screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        contentPadding = paddingValues
    ) {
        // No key is given, so rows are identified by position. Each row is followed by a divider,
        // including the last one.
        items(languageList) { language ->
            LanguageItem(
                modifier = Modifier.selectable(
                    selected = selectedLanguage == language,
                    role = Role.RadioButton,
                    onClick = { selectLanguage(language) }
                ),
                language = language,
                isSelected = selectedLanguage == language,
                isDarkTheme = isDarkTheme
            )
            // The 73dp start inset equals the width of the radio column in LanguageItem: 24dp
            // start padding + 24dp box + 25dp (36 - 11) end padding. The line therefore begins
            // under the names, not under the radio.
            HorizontalDivider(
                modifier = Modifier.padding(start = 73.dp, end = 4.dp),
                thickness = 1.dp,
                color = dividerColor
            )
        }
    }
}

/**
 * Draws one row: a custom radio circle, then the English name above the native name. It holds no
 * state and handles no input itself; clicks arrive through the modifier the caller passes in.
 */
@Composable
fun LanguageItem(
    modifier: Modifier = Modifier,
    language: TranslateLanguageSelectionViewModel.Language,
    isSelected: Boolean,
    isDarkTheme: Boolean
) {
    // Determine colors based on theme
    val itemBgColor = if (isDarkTheme) Color(0xFF232120) else Color.White
    // Text colors depend only on the theme. Selection changes only the radio's look, not the
    // names.
    val englishNameColor = if (isDarkTheme) Color(0xFFB9B9B9) else Color(0xFF333333)
    val nativeNameColor = if (isDarkTheme) Color(0xFF6C6C6C) else Color(0xFF8F8F8F)
    val radioButtonSelectedColor = if (isDarkTheme) Color(0xFFF5F5F5) else Color(0xFFF2621C)
    val radioButtonUnselectedColor = if (isDarkTheme) Color(0xFFB9B9B9) else Color(0xFF666666)
    
    // The caller's modifier comes first in the chain, so its selectable area spans the full width,
    // including the vertical padding added after it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(itemBgColor)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Radio button - custom implementation with color based on theme
        Box(
            modifier = Modifier
                .padding(start = 24.dp, end = 36.dp - 11.dp)
                .size(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // A 20dp ring centered in the 24dp box, with a 2dp border in both states. Selected and
            // unselected differ only in ring color.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color.Transparent)
                    .then(
                        if (isSelected) Modifier.border(
                            width = 2.dp, 
                            color = radioButtonSelectedColor, 
                            shape = CircleShape
                        )
                        else Modifier.border(
                            width = 2.dp, 
                            color = radioButtonUnselectedColor, 
                            shape = CircleShape
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The 10dp filled dot appears only when selected. The ring's 20dp minus two 2dp
                // borders leaves 16dp inside, so the dot has a 3dp gap on each side.
                if (isSelected) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(radioButtonSelectedColor)
                    )
                }
            }
        }

        // weight(1f) gives the name column all width left after the radio, so long names wrap
        // inside it instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = language.englishName,
                modifier = Modifier.fillMaxWidth(),
                color = englishNameColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal
            )
            // The native name is drawn smaller and in the dimmer color beneath the English name.
            Text(
                text = language.nativeName,
                modifier = Modifier.fillMaxWidth(),
                color = nativeNameColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * App bar with two modes toggled by isSearchActive: a fixed title with a search action, or a
 * transparent text field that reports every edit to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchTopAppBar(
    onSearchQueryChange: (String) -> Unit,
    onBackPressed: () -> Unit,
    searchQuery: String
) {
    // remember keeps this flag across recompositions, but it resets once the bar leaves the
    // composition.
    var isSearchActive by remember { mutableStateOf(false) }
    val isDarkTheme = ThemeUtils.isDarkThemeSelected()
    // searchQuery only seeds the initial text. Later changes to the parameter do not reset the
    // field, which is then driven by its own edits and by the clear when search closes.
    var searchText by remember { mutableStateOf(searchQuery) }
    
    val context = LocalContext.current
    
    // Memoize colors based on theme
    val orangeColor = remember(isDarkTheme) {
        // Keyed on isDarkTheme, so this color is recomputed only when the theme flag changes
        // between compositions.
        if (isDarkTheme) Color(0xFF4B4643) else Color(0xFFFF6600)
    }
    val whiteTextColor = remember(isDarkTheme) {
        if (isDarkTheme) Color(0xFFF5F5F5) else Color.White
    }
    // Icons reuse the text color, so changing whiteTextColor also retints the back and search
    // icons.
    val iconTintColor = remember(isDarkTheme) {
        whiteTextColor
    }

    TopAppBar(
        title = {
            if (isSearchActive) {
                // Each change updates the local text first and then reports it. The field
                // therefore shows typed text even before the caller's state catches up.
                TextField(
                    value = searchText,
                    onValueChange = {
                        searchText = it
                        onSearchQueryChange(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(
                            text = "Search languages"
                        )
                    },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                        focusedTextColor = whiteTextColor,
                        unfocusedTextColor = whiteTextColor,
                        focusedPlaceholderColor = whiteTextColor.copy(alpha = 0.7f),
                        unfocusedPlaceholderColor = whiteTextColor.copy(alpha = 0.7f)
                    )
                )
            } else {
                // Title shown while search is closed, in the same color as the icons.
                Text(
                    text = "Translation Language",
                    color = whiteTextColor,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        },
        navigationIcon = {
            if (isSearchActive) {
                // In search mode, back closes the search instead of leaving the screen. It hides
                // the field, empties the text and reports an empty query so the caller can restore
                // the full list; onBackPressed is not called.
                IconButton(onClick = {
                    isSearchActive = false
                    searchText = ""
                    onSearchQueryChange("")
                }) {
                    Icon(
                        painter = painterResource(id = R.drawable.actionbar_back),
                        contentDescription = "Back",
                        tint = iconTintColor
                    )
                }
            } else {
                // Outside search mode, back is passed straight to the caller.
                IconButton(onClick = onBackPressed) {
                    Icon(
                        painter = painterResource(id = R.drawable.actionbar_back),
                        contentDescription = "Back",
                        tint = iconTintColor
                    )
                }
            }
        },
        actions = {
            if (!isSearchActive) {
                // The search icon is shown only while search is closed. Tapping it swaps the title
                // for the text field on the next composition.
                IconButton(onClick = { isSearchActive = true }) {
                    Icon(
                        painter = painterResource(id = R.drawable.translation_search_icon),
                        contentDescription = "Search",
                        tint = iconTintColor
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = orangeColor
        )
    )
}

// Preview composables
@Composable
@Preview
fun PreviewLoadingContentLight() {
    // Previews pass an empty PaddingValues() and an explicit theme flag, so they render without a
    // scaffold and without calling ThemeUtils.
    LoadingContent(paddingValues = PaddingValues(), isDarkTheme = false)
}

@Composable
@Preview
fun PreviewLoadingContentDark() {
    LoadingContent(paddingValues = PaddingValues(), isDarkTheme = true)
}

@Composable
@Preview
fun PreviewLoadedContentLight() {
    // Sample list of English and native names. The first entry is passed as selected so the
    // preview shows one filled radio.
    val languages = listOf(
        TranslateLanguageSelectionViewModel.Language("English", "English"),
        TranslateLanguageSelectionViewModel.Language("Arabic", "العربية"),
        TranslateLanguageSelectionViewModel.Language("Belarusian", "беларуская"),
        TranslateLanguageSelectionViewModel.Language("Catalan", "català"),
        TranslateLanguageSelectionViewModel.Language("Croatian", "hrvatski"),
        TranslateLanguageSelectionViewModel.Language("Czech", "čeština"),
        TranslateLanguageSelectionViewModel.Language("Dutch", "Nederlands"),
        TranslateLanguageSelectionViewModel.Language("Finnish", "suomi"),
        TranslateLanguageSelectionViewModel.Language("French", "français"),
        TranslateLanguageSelectionViewModel.Language("German", "Deutsch")
    )
    LoadedContent(
        paddingValues = PaddingValues(),
        languageList = languages,
        selectedLanguage = languages[0],
        selectLanguage = {},
        isDarkTheme = false
    )
}

@Composable
@Preview
fun PreviewLoadedContentDark() {
    // Same data as the light preview, rendered with the dark-theme colors for comparison.
    val languages = listOf(
        TranslateLanguageSelectionViewModel.Language("English", "English"),
        TranslateLanguageSelectionViewModel.Language("Arabic", "العربية"),
        TranslateLanguageSelectionViewModel.Language("Belarusian", "беларуская"),
        TranslateLanguageSelectionViewModel.Language("Catalan", "català"),
        TranslateLanguageSelectionViewModel.Language("Croatian", "hrvatski"),
        TranslateLanguageSelectionViewModel.Language("Czech", "čeština"),
        TranslateLanguageSelectionViewModel.Language("Dutch", "Nederlands"),
        TranslateLanguageSelectionViewModel.Language("Finnish", "suomi"),
        TranslateLanguageSelectionViewModel.Language("French", "français"),
        TranslateLanguageSelectionViewModel.Language("German", "Deutsch")
    )
    LoadedContent(
        paddingValues = PaddingValues(),
        languageList = languages,
        selectedLanguage = languages[0],
        selectLanguage = {},
        isDarkTheme = true
    )
}
