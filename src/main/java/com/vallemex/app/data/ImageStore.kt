/*
 * Turns camera shots and gallery picks into downscaled JPEGs in imagesDir, where each image is
 * identified by its absolute path. It can also read an image back as base64 or cut a figure out of
 * it. Every import goes through decodeScaled: decodeSampled first picks a power-of-two sample size
 * from the image bounds, then an exact resize brings the longest edge down to maxEdge. After that,
 * save writes a UUID-named JPEG at quality 88. A camera shot is first written to a capture file
 * and then goes through importPath like any other local file.
 */
package com.vallemex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 题目图片仓库：导入时缩放为 JPEG 存入 imagesDir（绝对路径即图片标识），
 * 相机先写入 capturesDir 的临时文件。
 */
class ImageStore(private val imagesDir: File, private val capturesDir: File) {

    /** 相机拍照要写入的新文件。 */
    fun newCaptureFile(): File {
        // mkdirs runs on every call, so a removed directory is created again; the random UUID
        // keeps each capture name unique.
        capturesDir.mkdirs()
        return File(capturesDir, "capture_${UUID.randomUUID()}.jpg")
    }

    /** 从相册等来源导入，返回保存后的路径；无法解码时返回 null。 */
    fun importUri(context: Context, uri: Uri, maxEdge: Int): String? =
        decodeScaled(maxEdge) { context.contentResolver.openInputStream(uri) }?.let { save(it, "img") }

    /** 导入本地文件（如相机拍摄的原图），返回保存后的路径；无法解码时返回 null。 */
    fun importPath(path: String, maxEdge: Int): String? =
        decodeScaled(maxEdge) { File(path).takeIf { it.isFile }?.inputStream() }?.let { save(it, "img") }

    /** 读成 base64 JPEG，最长边不超过 maxEdge；读不出时返回 null。 */
    fun toBase64(path: String, maxEdge: Int): String? {
        val bitmap = decodeScaled(maxEdge) { File(path).takeIf { it.isFile }?.inputStream() } ?: return null
        return Base64.getEncoder().encodeToString(jpeg(bitmap))
    }

    /** 按归一化裁剪框从原图裁出附图并保存；框落在图外或原图读不出时返回 null。 */
    fun crop(path: String, figure: FigureRef, caption: String): CropImage? {
        // The image is decoded at full resolution so the normalized box maps straight onto stored
        // pixels. Example: x=0.2 and w=0.5 on a 1000-px-wide image give left 200 and right 700.
        val src = BitmapFactory.decodeFile(path) ?: return null
        val left = (figure.x.coerceIn(0f, 1f) * src.width).roundToInt()
        val top = (figure.y.coerceIn(0f, 1f) * src.height).roundToInt()
        val right = ((figure.x + figure.w).coerceIn(0f, 1f) * src.width).roundToInt()
        val bottom = ((figure.y + figure.h).coerceIn(0f, 1f) * src.height).roundToInt()
        // Each edge is clamped before rounding. Example: x=1.1 clamps both left and right to the
        // full width, so the width is 0 and null is returned.
        if (right - left < 1 || bottom - top < 1) return null
        val cut = Bitmap.createBitmap(src, left, top, right - left, bottom - top)
        return CropImage(save(cut, "crop"), caption)
    }

    private fun decodeScaled(maxEdge: Int, open: () -> InputStream?): Bitmap? {
        val bitmap = decodeSampled(maxEdge, open) ?: return null
        val longest = max(bitmap.width, bitmap.height)
        // A maxEdge of zero or less turns resizing off, and an image already within the limit is
        // returned as decoded.
        if (maxEdge <= 0 || longest <= maxEdge) return bitmap
        // Example: a 3000x2000 image with maxEdge 1600 is sampled at 1 (3000/2 = 1500 < 1600) and
        // then scaled by 0.533 to 1600x1067. coerceAtLeast(1) keeps a very thin image from
        // reaching a zero dimension.
        val scale = maxEdge.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    private fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()

    private fun save(bitmap: Bitmap, prefix: String): String {
        imagesDir.mkdirs()
        val file = File(imagesDir, "${prefix}_${UUID.randomUUID()}.jpg")
        file.writeBytes(jpeg(bitmap))
        return file.absolutePath
    }
}

/** 解码图片，按 2 的幂采样，使最长边不小于 maxEdge 的前提下尽量小；读不出时返回 null。 */
internal fun decodeSampled(maxEdge: Int, open: () -> InputStream?): Bitmap? {
    // The first pass reads only the bounds. Because the stream is consumed, open is called again
    // for the real decode and must return a fresh stream each time.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
    // Bounds that are zero or negative mean the stream held no image that BitmapFactory could
    // decode.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val edge = max(bounds.outWidth, bounds.outHeight)
    var sample = 1
    // The sample doubles while the next halving still leaves the edge at or above maxEdge.
    // Example: edge 4000 and maxEdge 1000 give sample 4, which yields a 1000-px edge. A maxEdge of
    // zero or less keeps sample 1.
    while (maxEdge > 0 && edge / (sample * 2) >= maxEdge) sample *= 2
    return open()?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
