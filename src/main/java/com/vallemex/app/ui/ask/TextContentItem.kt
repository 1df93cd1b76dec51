/*
 * Shows the question text twice: as a two-line preview under a section title, and in a bordered
 * multi-line field that edits the same state.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class TextContentItem(
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The preview reads text.value directly, so each keystroke in the field below updates
            // it too. Longer text is cut at two lines with an ellipsis.
            SectionTitle("题目内容") {
                Text(text.value, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(6.dp))
            // The Surface supplies the rounded outline border and background, and the field inside
            // is inset by 12 dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // Each edit is written straight back to the shared state, which makes both the
                // field and the preview recompose. minLines = 8 keeps the field eight lines tall
                // even when it is empty.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    minLines = 8,
                    label = { Text("输入题目") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                )
            }
        }
    }
}
