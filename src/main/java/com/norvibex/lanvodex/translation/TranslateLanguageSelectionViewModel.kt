/*
 * Backs a language picker by holding its state in a StateFlow. loadLanguages pairs two resource
 * string arrays into Language entries, marks the stored choice as selected and moves the state
 * from Loading to Loaded. selectLanguage and updateSearchQuery then copy that Loaded state. Both
 * do nothing until loadLanguages has run.
 */
package com.norvibex.lanvodex.translation

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import com.norvibex.lanvodex.Preferences.PreferencesCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TranslateLanguageSelectionViewModel(
    private val prefs: PreferencesCache = LanvodexApplication
        .getInstance()
        .preferences
) : ViewModel() {
    
    /**
     * Starts as Loading, and only loadLanguages moves it to Loaded.
     */
    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State>
        get() = _state.asStateFlow()
    
    /**
     * Master list that every search filters from scratch; searching never narrows it.
     */
    private val allLanguages = mutableListOf<Language>()
    
    fun loadLanguages(resources: Resources) {
        val englishNames = resources.getStringArray(R.array.translation_options_title)
        val nativeNames = resources.getStringArray(R.array.translation_options_subtext)
        
        // Entries pair by position, title i with subtext i, so the subtext array needs at least as
        // many entries as the title array.
        val languages = englishNames.mapIndexed { index, englishName ->
            Language(
                englishName = englishName,
                nativeName = nativeNames[index]
            )
        }
        
        // Clearing first means a repeated load replaces the list rather than appending to it.
        allLanguages.clear()
        allLanguages.addAll(languages)
        
        val currentLanguageName = Utils.getTranslationLanguage(LanvodexApplication.getContext())
        // An empty title array makes this fallback to the first entry throw.
        val selectedLanguage = languages.firstOrNull { it.englishName == currentLanguageName }
            ?: languages[0] // Default to first if not found
        
        _state.value = State.Loaded(
            languages = languages,
            filteredLanguages = languages,
            selectedLanguage = selectedLanguage
        )
    }
    
    /**
     * Keeps the current query and filtered list; before loading, neither the state nor the saved
     * preference changes.
     */
    fun selectLanguage(language: Language) {
        val currentState = _state.value
        if (currentState is State.Loaded) {
            _state.update {
                currentState.copy(selectedLanguage = language)
            }
            
            // Save to preferences
            prefs.write("translation_language", language.englishName)
        }
    }
    
    fun updateSearchQuery(query: String) {
        val currentState = _state.value
        if (currentState is State.Loaded) {
            // Example: query "an" would keep "Spanish" and "German"; a blank query, including one
            // of only spaces, restores the full list.
            val filteredLanguages = if (query.isBlank()) {
                allLanguages
            } else {
                allLanguages.filter { language ->
                    language.englishName.contains(query, ignoreCase = true) ||
                    language.nativeName.contains(query, ignoreCase = true)
                }
            }
            
            _state.update {
                currentState.copy(
                    searchQuery = query,
                    filteredLanguages = filteredLanguages
                )
            }
        }
    }
    
    data class Language(
        val englishName: String,
        val nativeName: String
    )
    
    sealed class State {
        data object Loading : State()
        data class Loaded(
            val languages: List<Language>,
            val filteredLanguages: List<Language>,
            val selectedLanguage: Language,
            val searchQuery: String = ""
        ) : State()
    }
}
