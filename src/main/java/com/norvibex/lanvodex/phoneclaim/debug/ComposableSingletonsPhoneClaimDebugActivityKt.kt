package com.norvibex.lanvodex.phoneclaim.debug

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Content of the "Reset All to 200" button. */
internal val resetAllButtonContent: @Composable RowScope.() -> Unit = {
    Text("Reset All to 200", fontSize = 12.sp)
}
