/*
 * Draws the inside of a test-connection button: a small spinner while testing is true, otherwise a
 * science icon, then the fixed label.
 */
package com.vallemex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.TestConnectionContent(testing: MutableState<Boolean>) {
    // The flag is only read here, and the caller is responsible for setting and clearing it around
    // the test.
    if (testing.value) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else {
        // The icon gets a slightly narrower gap than the spinner, which keeps the label's offset
        // close in both states.
        Icon(Icons.Rounded.Science, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
    }
    Text("测试连接")
}
