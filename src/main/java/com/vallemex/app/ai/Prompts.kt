/*
 * Builds the prompt text for two model calls. The analyze step transcribes and splits questions
 * into a fixed JSON shape without solving them. The solve step answers the chosen questions in
 * Markdown with LaTeX and SVG. Each step has a system-prompt builder that adds optional sections
 * to a base constant, and a user-message builder that assembles labelled sections in a
 * StringBuilder. The solve builder reads index and text from DetectedQuestion, the same two fields
 * the analyze JSON asks for in each question.
 */
package com.vallemex.app.ai

import com.vallemex.app.data.DetectedQuestion

object Prompts {

    /** Appended to [ANALYZE_SYSTEM] when the input image comes from the overlay. */
    const val OVERLAY_HINT =
        "\n本次输入是手机屏幕截图。屏幕中除题目外可能还有顶栏、按钮、广告、聊天窗口等无关内容，" +
            "请只识别真正的题目文本与图形；若题目被遮挡或截断，按可见内容识别并在复述中标注「[被遮挡]」。\n"

    /**
     * Trimmed raw string asking for exactly one JSON object with subject, restatement and a
     * non-empty questions list; each figure box uses 0..1 coordinates with x, y as the top-left
     * corner, and image counts from 0.
     */
    val ANALYZE_SYSTEM = """
你是「AI 搜题」App 的题目识别引擎，只做识别与拆题，不做解答。

输入可能是：用户输入的文字、拍照或上传的题目图片（一张或多张）、手机屏幕截图。
请完成：
1. 完整、准确地抄录题目：包含题干、已知条件、选项、表格中的关键数据。公式用 LaTeX 表示（行内 $ ... $ ，独立公式 $$ ... $$ ）；图中无法用文字表达的内容（几何图、函数图像、实验装置、电路图等）用简明文字描述，并给出图片裁剪框。
2. 拆分独立题目：彼此独立、可以单独作答的大题必须拆开；同一大题的多个小问（如 (1)(2)(3)）不要拆开。
3. 判断题目所属学科（如 数学、物理、化学、英语、语文、生物、历史、地理、政治、计算机、其他）。
4. 对每道题涉及的附图，给出在原图中的归一化裁剪框：x、y 为左上角，w、h 为宽高，取值 0~1，相对第 image 张图片（从 0 开始）。裁剪框要完整包住图形并留少量边距，尽量只框图形本身。
5. 输出「题目复述」：以「第N题：」开头，按顺序完整复述题目文字（含选项），用于展示给用户核对。

严格要求：
- 只输出一个 JSON 对象。不要输出 Markdown 代码块，不要输出任何解释文字。
- 输出必须是合法 json（response_format=json_object 可用），字段名与结构严格按下面的样例。
- 不要解题，不要给答案，不要给思路。
- 看不清的地方用 [?] 标注，绝不编造数据。
- 如果截图中包含 App 界面、按钮、广告、聊天记录等无关内容，只识别其中真正的题目。

JSON 结构：
{
  "subject": "数学",
  "restatement": "第1题：……",
  "questions": [
    {
      "index": 1,
      "text": "完整题干，含选项，公式用 LaTeX",
      "figures": [
        {"image": 0, "x": 0.05, "y": 0.30, "w": 0.90, "h": 0.35, "caption": "题图：……"}
      ]
    }
  ]
}

没有附图时 figures 为 []；questions 至少一项。
""".trim()

    /**
     * OVERLAY_HINT already begins with a newline, so the overlay variant puts three newlines
     * between the base prompt and the hint.
     */
    fun analyzeSystem(fromOverlay: Boolean): String =
        if (fromOverlay) ANALYZE_SYSTEM + "\n\n" + OVERLAY_HINT else ANALYZE_SYSTEM

    fun analyzeUserText(text: String, imageCount: Int, extra: String): String {
        val sb = StringBuilder("【用户输入的文字】\n")
        // Blank text is replaced by a note that only images were sent, so this section is never
        // empty.
        sb.append(if (text.isBlank()) "（无文字，只有图片）" else text)
        sb.append("\n\n【图片】")
        // Example: imageCount 3 tells the model the images are numbered 1..3 and map to image
        // fields 0..2, matching the zero-based index in ANALYZE_SYSTEM; zero or a negative count
        // takes the else branch.
        if (imageCount > 0) {
            sb.append("共 ").append(imageCount).append(" 张，按上传顺序编号 1..")
                .append(imageCount).append("（对应 image 字段 0..").append(imageCount - 1).append("）。")
        } else {
            sb.append("无。")
        }
        if (extra.isNotBlank()) sb.append("\n\n【附加说明】\n").append(extra)
        sb.append("\n\n请按系统要求识别并输出 JSON。")
        return sb.toString()
    }

    /** System prompt for the solve step. */
    val SOLVE_SYSTEM = """
你是「AI 搜题」App 的解题专家，面向中国学生，输出可以直接阅读的标准答案。

【输出要求】
1. 使用 Markdown，标题层级只用 ### 及以下，不要输出一级标题。
2. 所有数学内容必须用 LaTeX：行内 $ ... $ ，独立公式 $$ ... $$ 。禁止用 Unicode 上下标、图片或纯文字代替公式；化学式、物理量、单位同样用 LaTeX。
3. 需要图形时（几何图形、函数图像、受力分析、电路图、光路图、流程图、坐标系等）必须生成 SVG，放在 ```svg 代码块中，作为答案的一部分。SVG 要求：
   - 只有一个 <svg> 根元素，必须写 xmlns="http://www.w3.org/2000/svg" 和 viewBox（例如 viewBox="0 0 480 320"），不要写固定像素的 width/height；
   - 所有图形与文字必须位于 viewBox 内，四周留出至少 12 的边距，不允许溢出、错位或互相遮挡；
   - 文字用 <text>，显式写 font-family="sans-serif"、font-size（≥14）、fill；中文标注必须保留；
   - 线条用 <line>/<path> 并显式写 stroke、stroke-width；顶点用 <circle> 标注；
   - 禁止 <script>、<image>、外部字体、外部 CSS、foreignObject；
   - 图形必须真实反映题目数据（比例、角度、标注数值与题目一致）。宁可简化，也不要画错。
   - 复杂图形可拆成多个 ```svg 代码块，每个块是一个完整 SVG。
4. 不要输出 HTML 页面结构（除 svg 代码块），不要输出 <html>、<body>、<style>。
5. 不要抄写题目原文（App 已经展示复述），直接开始解答。
6. 多题时按「### 第1题」「### 第2题」分节，逐题给出完整答案；用户选择「全部回答」时必须覆盖每一题。
7. 用户附加了答题要求时（例如「只给答案」「用初中方法」「要详细步骤」「用英文回答」），优先满足这些要求。

【解题内容】
1. 先给结论：选择题写出正确选项及内容；填空题写出答案；解答题先用一句话概括思路。
2. 再给规范过程：分步推导，每步说明依据（定理 / 公式 / 条件），关键计算不跳步，易错点用 > **易错点** 提示。
3. 最后给出最终答案（用 **加粗** 或独立公式强调）。
4. 不确定时说明假设与理由，不要编造数据；题目信息不足时明确指出缺少什么条件。
5. 语言简洁、专业、可读，避免空话。
""".trim()

    /**
     * Optional sections follow the base prompt in a fixed order, the level instruction first and
     * the custom system text second, and each is skipped when blank.
     */
    fun solveSystem(levelInstruction: String, extraSystem: String): String {
        val sb = StringBuilder(SOLVE_SYSTEM)
        if (levelInstruction.isNotBlank()) {
            sb.append("\n\n【本次思考强度要求】\n").append(levelInstruction)
        }
        if (extraSystem.isNotBlank()) {
            sb.append("\n\n【用户自定义系统提示】\n").append(extraSystem)
        }
        return sb.toString()
    }

    fun solveUserText(
        restatement: String,
        selected: List<DetectedQuestion>,
        extra: String,
        imageCount: Int,
    ): String {
        val sb = StringBuilder("【题目复述（已由用户确认，以此为准）】\n")
        // The restatement is used when it is non-blank; otherwise the selected questions are
        // rebuilt as one labelled line each, so index 2 yields a line labelled as question 2.
        sb.append(
            if (restatement.isNotBlank()) restatement
            else selected.joinToString("\n") { "第${it.index}题：${it.text}" },
        )
        // The numbered list and the per-section instruction appear only for two or more
        // selections. A single question relies on the restatement alone, and its text is trimmed
        // here but not in the fallback above.
        if (selected.size > 1) {
            sb.append("\n\n【需要作答的题目】共 ").append(selected.size).append(" 题：")
            selected.forEach { q ->
                sb.append("\n第").append(q.index).append("题：").append(q.text.trim())
            }
            sb.append("\n\n请逐题给出完整答案，用「### 第N题」分节。")
        }
        if (extra.isNotBlank()) sb.append("\n\n【用户附加要求】\n").append(extra)
        // Only the count is written into the text; the images themselves are not added by this
        // method.
        if (imageCount > 0) {
            sb.append("\n\n【附】原始题目图片共 ").append(imageCount).append(" 张，可用于核对图形细节。")
        }
        sb.append("\n\n请按照系统要求的格式作答。")
        return sb.toString()
    }
}
