/*
 * Renders a collapsible section for extra answer requirements: a clickable header row flips the
 * shared open flag, and the text field below appears only while that flag is true. Both the flag
 * and the typed text live in caller-owned MutableState, so the caller reads edits directly and the
 * state outlives this composable's time in composition.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AskExtraContent(
    extraOpen: MutableState<Boolean>,
    extra: MutableState<String>,
) {
    Column(Modifier.padding(14.dp)) {
        // The whole row is the toggle target, and each tap inverts the flag; for example, false
        // becomes true and opens the editor.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { extraOpen.value = !extraOpen.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Tune,
                null,
                Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the title the leftover width, which pushes the status label and
            // chevron to the row's end.
            Text(
                "附加条件 / 答题要求",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text =
                    when {
                        // The open state is checked first, so while expanded the label always
                        // shows the collapse text, even if text was entered.
                        extraOpen.value -> "收起"
                        // Whitespace-only input counts as blank, so "  " still shows the optional
                        // label.
                        extra.value.isBlank() -> "可选"
                        else -> "已填写"
                    },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Icon(
                if (extraOpen.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Collapsing removes the field from composition but leaves extra.value unchanged.
        if (extraOpen.value) {
            Spacer(Modifier.height(10.dp))
            // The fixed 110dp height keeps the multi-line box the same size whatever its content.
            OutlinedTextField(
                value = extra.value,
                onValueChange = { extra.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp),
                placeholder = { Text("例如：作答限制、关键词、风格") },
                textStyle = MaterialTheme.typography.bodyMedium,
                shape = MaterialTheme.shapes.medium,
            )
        }
    }
}
