// Stand-in for ML Kit's TextRecognizer: ML Kit's recognizer is Android-native, so this one writes
// the bitmap to a temporary PNG, runs Debian's tesseract on it (`-l deu+eng tsv`) on a worker
// thread and builds blocks, lines and words from the TSV, returned as a real play-services Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.DetectorClient
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.detectorExecutor
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable

/** Recognizes German and English text with tesseract. */
class TextRecognizer internal constructor() : DetectorClient() {

    /**
     * Recognizes the text in [image]. The listeners of the returned task run on the main thread;
     * the task fails when tesseract cannot be run or exits with an error.
     */
    fun process(image: InputImage): Task<Text> =
        detect { parseTsv(runTesseract(image.uprightBitmap())) }

    private fun runTesseract(bitmap: Bitmap): String {
        val png = File.createTempFile("mlkit-text-", ".png")
        try {
            png.outputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw IOException("Could not write the bitmap to $png")
                }
            }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "deu+eng", "tsv")
                .start()
            // stderr is drained on its own thread so a chatty tesseract cannot block on it.
            val errors = detectorExecutor.submit(Callable { process.errorStream.bufferedReader().readText() })
            val tsv = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                throw IOException("tesseract exited with $exitCode: ${errors.get().trim()}")
            }
            return tsv
        } finally {
            png.delete()
        }
    }

    /**
     * Builds the Text from tesseract's TSV (level page_num block_num par_num line_num word_num
     * left top width height conf text). Level 5 rows are words; words are grouped into lines by
     * (block, par, line) and lines into blocks by block_num, in the order tesseract reports them.
     * Empty words are skipped, so lines and blocks without words do not appear.
     */
    private fun parseTsv(tsv: String): Text {
        val lineWords = LinkedHashMap<Triple<Int, Int, Int>, MutableList<Text.Element>>()
        for (row in tsv.lineSequence()) {
            val columns = row.split('\t', limit = 12)
            if (columns.size < 12 || columns[0] != "5") continue
            val word = columns[11].trim()
            if (word.isEmpty()) continue
            val (left, top, width, height) = columns.subList(6, 10).map { it.toInt() }
            val box = Rect(left, top, left + width, top + height)
            val key = Triple(columns[2].toInt(), columns[3].toInt(), columns[4].toInt())
            lineWords.getOrPut(key) { ArrayList() }
                .add(Text.Element(word, box, corners(box), LANGUAGE))
        }

        val blockLines = LinkedHashMap<Int, MutableList<Text.Line>>()
        for ((key, words) in lineWords) {
            val box = union(words.map { it.boundingBox!! })
            blockLines.getOrPut(key.first) { ArrayList() }.add(
                Text.Line(words.joinToString(" ") { it.text }, box, corners(box), LANGUAGE, words),
            )
        }

        return Text(
            blockLines.values.map { lines ->
                val box = union(lines.map { it.boundingBox!! })
                Text.TextBlock(lines.joinToString("\n") { it.text }, box, corners(box), LANGUAGE, lines)
            },
        )
    }

    private fun union(boxes: List<Rect>) = Rect(
        boxes.minOf { it.left },
        boxes.minOf { it.top },
        boxes.maxOf { it.right },
        boxes.maxOf { it.bottom },
    )

    /** The four corners of [box], clockwise from top-left. */
    private fun corners(box: Rect): Array<Point> = arrayOf(
        Point(box.left, box.top),
        Point(box.right, box.top),
        Point(box.right, box.bottom),
        Point(box.left, box.bottom),
    )

    private companion object {
        /** tesseract's TSV does not say which of deu and eng matched a word: undetermined. */
        const val LANGUAGE = "und"
    }
}
