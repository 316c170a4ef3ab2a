/*
 * Serves as the callback for a picked file. It passes the Uri on to the wrapped onFileSelected
 * function, then writes a display name into the text field, shortened with an ellipsis so that it
 * fits the field's width. Shortening keeps the extension and the last character of the base name
 * and trims characters from the end of the rest. Any exception during this leaves the field
 * showing "Unknown".
 */
package app.diagnostics

import android.net.Uri
import android.util.Log
import com.google.android.material.textfield.TextInputEditText
import util.FilePathResolver

class FileNameShortener(
    private val onFileSelected: (Any?) -> Any?,
    private val fileNameView: TextInputEditText,
    private val fragment: UsbDeviceFragment
) : (Any?) -> Any? {
    override fun invoke(selection: Any?): Any? {
        // The cast throws if the selection is null or not a Uri, and it sits outside the try, so
        // such a failure is not caught here.
        val uri = selection as Uri
        // The callback runs before name resolution, so it still gets the Uri when the shown name
        // ends up as "Unknown".
        onFileSelected.invoke(uri)

        var shortenedName = "Unknown"
        try {
            val originalFileName = FilePathResolver.getFileName(
                fragment.requireContext(),
                uri
            )
            if (originalFileName != "Unknown" && originalFileName != "NULL" && !originalFileName.isBlank()) {
                val textPaint = fileNameView.paint
                val availableWidth: Float
                if (fileNameView.width > 0) {
                    availableWidth =
                        (fileNameView.width - fileNameView.paddingLeft - fileNameView.paddingRight).toFloat()
                } else {
                    // Before layout the field's width is 0, so 65% of the screen width is used
                    // instead; a 1080 px wide screen gives 702 px.
                    availableWidth =
                        fragment.requireContext().getResources().getDisplayMetrics().widthPixels * 0.65f
                }

                val parts: List<String> = originalFileName.split('.')
                var baseName = parts[0]
                var extension = ""
                if (parts.size >= 3) {
                    // Only the last two dot-separated parts form the extension. "boot.img.tar"
                    // gives "boot" and ".img.tar", while "a.b.c.d" gives "a" and ".c.d", so middle
                    // parts drop out of the shown name.
                    extension = "." + parts[parts.size - 2] + "." + parts.last()
                } else if (parts.size == 2) {
                    extension = "." + parts.last()
                }
                val simpleFileName = baseName + extension

                // Shorten the name if the full text is wider than the available width.
                if (textPaint.measureText(simpleFileName) > availableWidth) {
                    if (baseName.isNotEmpty()) {
                        val charToShow = baseName.get(baseName.length - 1).toString()
                        val namePartToTruncate = if (baseName.length > 1)
                            baseName.substring(
                                0,
                                baseName.length - 1
                            )
                        else
                            ""

                        val ellipsesAndTwoChars = "..." + charToShow + extension

                        var fittingName: String? = null
                        // i runs down to -1 so the final try uses an empty prefix. For base
                        // "firmware" with ".tar" the tries are "firmwar...e.tar", then
                        // "firmwa...e.tar", down to "...e.tar"; the first one that fits wins.
                        for (i in namePartToTruncate.length - 1 downTo -1) {
                            val currentName = namePartToTruncate.substring(0, i + 1)
                            val attempt = currentName + ellipsesAndTwoChars
                            if (textPaint.measureText(attempt) <= availableWidth) {
                                fittingName = attempt
                                break
                            }
                        }

                        // Nothing fits: keep the full name
                        shortenedName = fittingName ?: simpleFileName
                    } else { // Handle case like "....dat.xz" where baseName might be empty
                        shortenedName = simpleFileName // Use simpleFileName as is, it might still be long
                        // but ellipsis loop won't work if there's no baseName.
                    }
                } else {
                    shortenedName = simpleFileName
                }
            }
        } catch (e: Exception) {
            Log.e(
                fragment.logTag,
                "Error shortening file name for URI: " + uri,
                e
            )
        }
        fileNameView.setText(shortenedName)
        return Unit
    }
}
