/*
 * Stretches each line of a TextView except the last to the view's full width by covering each
 * space with an ImageSpan, whose drawable bounds set that space's width. justify waits for layout,
 * reads line boundaries from the view's Layout, gives each line one space width, and uses
 * findEdgeSpaces to give edge spaces zero width. Spans go onto the existing Spannable or a new
 * SpannableString, which is then set back on the view.
 */
package unnamed

import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean

class TextJustifier {

    /**
     * Widens the inner spaces of every line except the last one so that
     * each line fills the width of the view.
     */
    fun justify(textView: TextView) {
        val done = AtomicBoolean(false)

        var textString = textView.text.toString()
        var paint = textView.paint
        var text = textView.text
        var spannableText = if (text is Spannable) text else SpannableString(textString)

        try {
            // Posted so it runs after layout; before that, lineCount, width and layout may not be
            // ready.
            textView.post {
                if (!done.get()) {
                    val lineCount = textView.lineCount
                    val contentWidth = textView.width

                    for (i in 0..lineCount - 1) {
                        val start = textView.layout.getLineStart(i)
                        val end = textView.layout.getLineEnd(i)
                        val lineString = textString.substring(start, end)
                        // The last line is skipped, so it keeps its normal spacing.
                        if (i == lineCount - 1)
                            break
                        val trimmedLine = lineString.trim { it <= ' ' }
                        val removedSpacesLine = lineString.replace(" ".toRegex(), "")
                        // Pixels left for the spaces: view width minus the measured width of the
                        // line's non-space characters.
                        val twFull = contentWidth - paint.measureText(removedSpacesLine)
                        // The divisor counts only inner spaces. Example: width 300, letters 240,
                        // line "ab cd ef " gives trimmed length 8 minus 6 letters, so 2 spaces of
                        // 30 pixels each.
                        val spaceWidth = twFull / (trimmedLine.length - removedSpacesLine.length)
                        val saveSpace = findEdgeSpaces(lineString)
                        for (j in 0..lineString.length - 1) {
                            val c = lineString[j]
                            val imageSpace = ColorDrawable(0xFFFFFF)
                            if (c == ' ') {
                                if (saveSpace.contains(j)) {
                                    imageSpace.setBounds(0, 0, 0, 0)
                                } else {
                                    imageSpace.setBounds(0, 0, spaceWidth.toInt(), 0)
                                }
                                val span = ImageSpan(imageSpace)
                                // Line start plus j maps the offset within the line to the whole
                                // text, so the span covers exactly this space.
                                spannableText.setSpan(span, start + j, start + j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
                    textView.text = spannableText
                    done.set(true)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns the indices of the leading and trailing spaces of a line;
     * these spaces keep a zero width.
     */
    private fun findEdgeSpaces(line: String): Set<Int> {
        val spaceIndices = HashSet<Int>()
        for (index in 0..line.length - 1) {
            val c = line[index]
            if (c == ' ') {
                spaceIndices.add(index)
            } else {
                break
            }
        }
        // A line made only of spaces, or an empty line, returns here with every index already in
        // the set.
        if (spaceIndices.size == line.length) {
            return spaceIndices
        }

        // Scans back from the end and stops at 1, since index 0 was handled by the forward scan.
        // Example: "  ab " yields {0, 1, 4}.
        for (index in line.length - 1 downTo 1) {
            val c = line[index]
            if (c == ' ') {
                spaceIndices.add(index)
            } else {
                break
            }
        }
        return spaceIndices
    }
}
