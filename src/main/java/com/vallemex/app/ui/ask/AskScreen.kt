/*
 * Builds the screen where a question is typed and images are added from the camera or the photo
 * picker, then turned into a stored session whose analysis is started. The draft is held in local
 * Compose state: question text, a list of stored image paths and an extra-requirements note.
 * Settings come from the settings store flow, and every model or effort change is written straight
 * back through settingsStore.update. Image imports run on the IO dispatcher and raise a counter;
 * that counter, together with a model that rejects images, gates submission. A bottom sheet lists
 * models and can refetch them, and small helper composables draw the add tile, effort buttons and
 * section headers.
 */
package com.vallemex.app.ui.ask

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallemex.app.ai.DeepSeekService
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Effort
import com.vallemex.app.data.Session
import com.vallemex.app.ui.components.AppTopBar
import com.vallemex.app.ui.components.ImageViewer
import com.vallemex.app.ui.setup.ImageSupportBadge
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen for entering a new question as text and/or images.
 *
 * Every submission creates a new session, starts its analysis and opens it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun AskScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onStarted: (String) -> Unit,
    onSettings: () -> Unit,
) {
    // Collected with lifecycle awareness, so every read of settings below sees the latest stored
    // value on each recomposition, including values written back by this screen.
    val settings by container.settingsStore.settings.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Question, extra text and the collapse flag use rememberSaveable and survive recreation.
    var question by rememberSaveable { mutableStateOf("") }
    // Holds the paths returned by the image store, in the order imports finish. It is plain
    // remember, so a recreation starts with an empty list.
    val images = remember { mutableStateListOf<String>() }
    var extra by rememberSaveable { mutableStateOf("") }
    var extraOpen by rememberSaveable { mutableStateOf(false) }
    // Imports still running; a count, so one that ends early does not clear another's.
    var importing by remember { mutableStateOf(0) }
    // UI-only flags for the add-image menu, the model sheet and a running model refresh. They
    // reset on recreation.
    var pickMenu by remember { mutableStateOf(false) }
    var modelsOpen by remember { mutableStateOf(false) }
    var fetchingModels by remember { mutableStateOf(false) }
    // Last refresh error shown in the model sheet. It is cleared when a refresh starts.
    var fetchError by remember { mutableStateOf<String?>(null) }
    // Attached to the extra-requirements field so the effect below can scroll it into view once it
    // appears.
    val extraBring = remember { BringIntoViewRequester() }
    // Path of the image shown full-screen. Null means no viewer.
    var viewingImage by remember { mutableStateOf<String?>(null) }
    // Remember the file we asked the camera to write to; saved, so a recreation while the camera
    // is open still finds it.
    var pendingCamera by rememberSaveable { mutableStateOf<File?>(null) }

    // Keyed on extraOpen, so each toggle restarts the effect, and closing the section cancels a
    // pending scroll.
    LaunchedEffect(extraOpen) {
        if (extraOpen) {
            // The field is only composed after extraOpen turns true. The short wait lets it lay
            // out before bringIntoView asks the list to scroll to it.
            delay(120)
            extraBring.bringIntoView()
        }
    }

    // Read once per recomposition and shared by the bottom bar, the model card and the sheet.
    val effort = settings.effort
    val model = settings.effectiveModel()
    val modelInfo = settings.effectiveModelInfo()
    // True only when at least one image is attached and the active model is flagged as rejecting
    // images. With no images, any model passes.
    val rejectsImages = images.isNotEmpty() && settings.activeModelRejectsImages
    // First listed model that supports images. It is null if none does, and is only handed to the
    // fallback notice.
    val suggestModel = settings.models.firstOrNull { it.supportsImage }

    // The picker returns an empty list when the user cancels, which ends the callback without
    // touching the counter.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Runs on the composition's scope. The counter is raised before switching to IO, so
        // canSubmit turns false for the whole import.
        scope.launch {
            importing++
            val paths = withContext(Dispatchers.IO) {
                // Each URI is imported on its own. A failure shows a toast and yields null, which
                // mapNotNull drops, so the others still land in order.
                uris.mapNotNull { uri ->
                    try {
                        // Uses the imageMaxEdge value from the settings seen at callback time.
                        // Later changes do not affect this batch.
                        container.imageStore.importUri(ctx, uri, settings.imageMaxEdge)
                    } catch (t: Throwable) {
                        // Toasts must be shown on the main thread, so the IO block hops back for
                        // the message only.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(ctx, "无法读取图片：${t.message}", Toast.LENGTH_SHORT).show()
                        }
                        null
                    }
                }
            }
            // Added after the IO block returns, back on the scope's thread, so the state list is
            // changed outside the background work.
            images.addAll(paths)
            importing--
        }
    }

    // The camera writes into the file prepared by openCamera. The contract only reports success as
    // a Boolean.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val file = pendingCamera
        // When the capture was cancelled or no file was remembered, nothing is imported and the
        // counter is not touched.
        if (ok && file != null) {
            scope.launch {
                // Same counter as the gallery path, so a camera import and a gallery import
                // running together both keep submission blocked.
                importing++
                val path = withContext(Dispatchers.IO) {
                    // importPath returns null when the capture cannot be decoded. In that case
                    // nothing is saved and images is left unchanged; otherwise the stored path is
                    // what gets added to images.
                    container.imageStore.importPath(file.absolutePath, settings.imageMaxEdge)
                }
                // Delete the raw capture after compression lands
                runCatching { file.delete() }
                // Only a decoded capture is added, appended after any earlier images.
                if (path != null) images.add(path)
                // Lowered only after the list update, so canSubmit never sees a zero counter
                // before the new path is present.
                importing--
            }
        }
    }

    // Needs text or an image, no import in flight, and no image rejection. Example: blank text
    // with two images and importing = 0 is true; the same with importing = 1 is false.
    val canSubmit = (question.isNotBlank() || images.isNotEmpty()) && importing == 0 && !rejectsImages

    // Any failure while creating the file, building the content URI or launching the camera is
    // caught and shown as a toast.
    fun openCamera() {
        // The authority string must match a FileProvider declared for this package; otherwise
        // getUriForFile throws and the toast below reports it.
        runCatching {
            val file = container.imageStore.newCaptureFile()
            // Stored before launch so the result callback can find the file, even after a
            // recreation.
            pendingCamera = file
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", file,
            )
            takePicture.launch(uri)
        }.onFailure {
            Toast.makeText(ctx, "无法打开相机：${it.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // Turns the current draft into a session, stores it, starts analysis and navigates using the
    // new id.
    fun submit() {
        // Checked again here because submit can be reached whenever the button is enabled; the
        // guard keeps the rules in canSubmit binding.
        if (!canSubmit) return
        // The title is the first non-blank line, trimmed and cut to 30 characters. Example: "\n
        // Solve x+1=2  \nthen graph" gives "Solve x+1=2".
        val firstLine = question.trim()
            .lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(30)
        // With blank text there is no such line, so two images give "图片题目 · 2 张".
        val title = firstLine ?: "图片题目 · ${images.size} 张"
        // The text and extra note are trimmed. toList copies the images, so later edits on this
        // screen do not change the stored session.
        val session = Session(
            title = title,
            questionText = question.trim(),
            extra = extra.trim(),
            images = images.toList(),
        )
        // The session is stored before the engine is started with only its id, and only then is
        // the id passed to onStarted.
        container.sessionStore.upsert(session, immediate = true)
        container.engine.startAnalyze(session.id)
        onStarted(session.id)
    }

    // Refetches the model list with the saved API key and stores it in settings, or records an
    // error for the sheet.
    fun refreshModels() {
        // With a blank key no request is made and the sheet shows a hint instead.
        if (settings.apiKey.isBlank()) { fetchError = "请先填写 API Key"; return }
        scope.launch {
            // Setting the flag disables the refresh button, so a second fetch cannot start while
            // one runs.
            fetchingModels = true; fetchError = null
            val result = runCatching {
                // The network call runs on IO. runCatching turns any thrown error into a failure
                // result.
                withContext(Dispatchers.IO) { DeepSeekService.fetchModels(settings.apiKey) }
            }
            fetchingModels = false
            result.onSuccess { list -> container.settingsStore.update { it.withModels(list) } }
            // Long messages are cut to 200 characters. A failure without a message gets a generic
            // text.
            result.onFailure { t -> fetchError = t.message?.take(200) ?: "刷新失败" }
        }
    }

    // imePadding lifts the whole scaffold, including the bottom input bar, above the soft
    // keyboard.
    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = {
            AppTopBar(
                title = "新题目",
                subtitle = "文字、拍照或相册 · 多题自动拆分",
                onBack = onBack,
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.background) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .navigationBarsPadding(),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            modifier = Modifier.clip(RoundedCornerShape(999.dp)),
                        ) {
                            // Shows the effective model id, or the placeholder "模型" when none is
                            // set.
                            Text(
                                text = model ?: "模型",
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(
                            effort.label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        // Edits the same question state as the large field in the list, so both
                        // always show the same text.
                        OutlinedTextField(
                            value = question,
                            onValueChange = { question = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("问 AI 题目…") },
                            minLines = 1, maxLines = 4,
                            shape = RoundedCornerShape(22.dp),
                            textStyle = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = if (question.isBlank()) 14.sp else 15.sp,
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Disabled by the same canSubmit rule that submit checks.
                        Button(
                            onClick = { submit() },
                            enabled = canSubmit,
                            shape = RoundedCornerShape(22.dp),
                        ) { Text("提交") }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only a banner. canSubmit does not look at settings.ready, so submitting stays
            // possible.
            if (!settings.ready) {
                item { SetupBanner(onSettings) }
            }

            // —— Question input ——
            item {
                // The main editor for the question. It shares its state with the bottom-bar field.
                OutlinedTextField(
                    value = question,
                    onValueChange = { question = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("在这里输入题目 · Enter 换行", style = MaterialTheme.typography.bodyMedium) },
                    minLines = 3, maxLines = 8,
                    shape = RoundedCornerShape(22.dp),
                    textStyle = MaterialTheme.typography.bodyLarge,
                )
            }

            // —— Attachments ——
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    SectionTitle(
                        "题目图片",
                        trailing = {
                            if (importing > 0) {
                                CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(4.dp))
                                Text("处理中", style = MaterialTheme.typography.labelSmall)
                            }
                        },
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box {
                            AddImageTile(
                                hasImages = images.isNotEmpty(),
                                onClick = { pickMenu = true },
                            )
                            // Anchored to the Box, so the menu opens at the add tile.
                            DropdownMenu(
                                expanded = pickMenu,
                                onDismissRequest = { pickMenu = false },
                            ) {
                                // The menu is closed before the camera opens, so it is not still
                                // expanded on return.
                                DropdownMenuItem(
                                    text = { Text("拍照", maxLines = 1) },
                                    leadingIcon = { Icon(Icons.Rounded.CameraAlt, null) },
                                    onClick = { pickMenu = false; openCamera() },
                                )
                                DropdownMenuItem(
                                    text = { Text("相册", maxLines = 1) },
                                    leadingIcon = { Icon(Icons.Rounded.PhotoLibrary, null) },
                                    onClick = {
                                        pickMenu = false
                                        pickMedia.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                        )
                                    },
                                )
                            }
                        }
                        Spacer(Modifier.width(6.dp))
                        // Shows the attached paths. Removal drops only the first equal path from
                        // the list and does not touch the stored file here.
                        ImageThumbStrip(
                            container = container,
                            images = images,
                            modifier = Modifier.weight(1f),
                            onOpen = { viewingImage = it },
                            onRemove = { name -> images.remove(name) },
                        )
                    }
                }
            }

            // —— Block notice ——
            if (rejectsImages) {
                item {
                    // Shown only while rejectsImages holds. suggestModel may be null when no
                    // listed model supports images.
                    VisionFallbackItem(
                        model = model,
                        visionFallback = suggestModel,
                        container = container,
                    )
                }
            }

            // —— Model + effort ——
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionTitle("模型")
                    // Tapping the card opens the model sheet. The card itself only shows the
                    // current choice.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .clickable { modelsOpen = true },
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                        tonalElevation = 1.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = modelInfo?.label?.take(22) ?: model ?: "选择模型",
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // Without model info the badge shows no image support.
                            ImageSupportBadge(supportsImage = modelInfo?.supportsImage ?: false)
                        }
                    }

                    // Effort choices
                    Spacer(Modifier.height(4.dp))
                    SectionTitle("推理强度")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // One equal-width button per Effort entry. Each tap persists the choice
                        // through settingsStore.update, which then flows back into settings.
                        Effort.entries.forEach { e ->
                            EffortChoice(
                                effort = e,
                                selected = effort == e,
                                enabled = true,
                                onClick = { container.settingsStore.update { it.copy(effort = e) } },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            // —— Extra requirements ——
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // "补充要求" section — collapsed by default, toggled by tapping.
                    SectionTitle(
                        "补充要求",
                        trailing = {
                            TextButton(onClick = { extraOpen = !extraOpen }) {
                                Icon(Icons.Rounded.EditNote, null)
                                Spacer(Modifier.width(6.dp))
                                Text(if (extraOpen) "收起" else "补充")
                            }
                        },
                    )
                    if (extraOpen) {
                        // Composed only while open. The requester here is the one the
                        // LaunchedEffect uses to scroll it into view.
                        OutlinedTextField(
                            value = extra,
                            onValueChange = { extra = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .bringIntoViewRequester(extraBring),
                            placeholder = {
                                Text("例如：开启两位小数，结果负号放前面；数字符号用英文格式。",
                                    style = MaterialTheme.typography.bodySmall)
                            },
                            minLines = 3, maxLines = 8,
                            shape = RoundedCornerShape(18.dp),
                        )
                    }
                }
            }
        }
    }

    // —— Model picker sheet ——
    if (modelsOpen) {
        // Drawn outside the Scaffold while modelsOpen is true. Dismissing it only clears the flag.
        ModalBottomSheet(onDismissRequest = { modelsOpen = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 28.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("选择模型", style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f))
                    TextButton(
                        onClick = { refreshModels() },
                        enabled = !fetchingModels,
                    ) {
                        // The label switches to a spinner while fetchingModels is true, matching
                        // the disabled state.
                        if (fetchingModels) {
                            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(4.dp))
                            Text("读取中")
                        } else Text("刷新")
                    }
                }
                Spacer(Modifier.height(4.dp))
                if (fetchError != null) {
                    // fetchError is a delegated property, so the null check above cannot
                    // smart-cast it and !! is used instead.
                    Text(fetchError!!, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                // With no stored models, the sheet explains how to get them and offers a shortcut
                // to settings.
                if (settings.models.isEmpty()) {
                    Text(
                        "还没有获取到模型列表，请刷新或到设置里填写 API Key。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = { modelsOpen = false; onSettings() }) { Text("打开设置") }
                }
                // Picking a row stores its id as activeModel and closes the sheet. The new
                // effective model then reaches every label through settings.
                settings.models.forEach { m ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                container.settingsStore.update { it.copy(activeModel = m.id) }
                                modelsOpen = false
                            }
                            .padding(horizontal = 2.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole row handles taps. The selection compares
                        // against the effective model id.
                        RadioButton(selected = model == m.id, onClick = null)
                        Spacer(Modifier.width(6.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = m.label, style = MaterialTheme.typography.bodyLarge,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(m.id, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Spacer(Modifier.width(8.dp))
                        ImageSupportBadge(supportsImage = m.supportsImage)
                    }
                }
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Closes the sheet before navigating, so it is not showing when the user returns.
                TextButton(onClick = { modelsOpen = false; onSettings() }, modifier = Modifier.fillMaxWidth()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Icon(Icons.Rounded.Settings, null)
                        Spacer(Modifier.width(6.dp))
                        Text("模型设置")
                    }
                }
            }
        }
    }

    // —— Full-screen image viewer ——
    val viewing = viewingImage
    // Copied to a local value so the null check smart-casts. Dismissing clears viewingImage, which
    // removes the viewer.
    if (viewing != null) {
        ImageViewer(path = viewing, onDismiss = { viewingImage = null })
    }
}

// ─────────────────────────────────────────────────────────────
// Sub-composables
// ─────────────────────────────────────────────────────────────

@Composable
internal fun AddImageTile(
    hasImages: Boolean, onClick: () -> Unit,
) {
    // A fixed 84 dp tile. Its label changes to a continue-adding text once any image is attached.
    Surface(
        modifier = Modifier
            .size(84.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Rounded.AddPhotoAlternate, "添加图片", tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(4.dp))
            Text(
                if (hasImages) "继续添加" else "添加图片",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one effort button whose fill, border, text color and clickability follow three cases.
 * Disabled uses faded surfaceVariant at 45% alpha with no border and ignores taps. Selected uses
 * the primary fill with onPrimary text and no border. Otherwise it uses surfaceVariant with an
 * outlineVariant border. Width comes from the caller's modifier, so the effort row can split space
 * equally.
 */
@Composable
internal fun EffortChoice(effort: Effort, selected: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val containerColor = if (!enabled) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        else if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.surfaceVariant
    Surface(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        border = if (selected || !enabled) null
            else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = effort.label,
                style = MaterialTheme.typography.labelLarge,
                color = when {
                    !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                    selected -> MaterialTheme.colorScheme.onPrimary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
    }
}

/**
 * Draws a section label that takes all free width, with the optional trailing content placed after
 * it at the row's end; without trailing content only the label is drawn.
 */
@Composable
internal fun SectionTitle(text: String, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        trailing?.invoke()
    }
}
