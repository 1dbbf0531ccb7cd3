package com.norvibex.lanvodex.phoneclaim.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norvibex.lanvodex.phoneclaim.PhoneClaimViewModel
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

/**
 * Standalone debug screen for PhoneClaim flows. Uses
 * [SimulatedPhoneClaimRepository], with configurable error injection
 * via [PhoneClaimErrorSimulator].
 */
class PhoneClaimDebugActivity : ComponentActivity() {

    /**
     * The factory ignores modelClass and always builds a PhoneClaimViewModel over a new
     * SimulatedPhoneClaimRepository, which viewModels() then keeps across configuration changes.
     */
    private val viewModel: PhoneClaimViewModel by viewModels {
        @Suppress("UNCHECKED_CAST")
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The cast holds only because this delegate never requests any other class.
                return PhoneClaimViewModel(SimulatedPhoneClaimRepository()) as T
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            LanvodexTheme {
                DebugContent(viewModel)
            }
        }
    }
}
