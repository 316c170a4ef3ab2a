/*
 * Handles a tap on one of four donation actions chosen by actionId. 0 shows a dialog of donor text
 * with clickable web links, 1 opens a link string in a viewing app, and 2 or any other value
 * copies a string resource through the fragment's copyToClipboard. The dialog path stores the
 * shown dialog in the fragment's openDialog, so a later tap does nothing while that dialog is
 * still showing.
 */
package app.diagnostics

import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.oops.eros.R

class ActionClickListener(
    private val fragment: SupportFragment,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Any id other than 0, 1 or 2 takes the last branch, so an unexpected id copies the key
        // string instead of failing.
        when (this.actionId) {
            0 -> {
                // Get the strings from resources
                val donorsMessage = fragment.getString(R.string.donors)
                val donorsTitle = fragment.getString(R.string.donors_title)

                // openDialog is shared with InfoDialogClickListener, so only one of these
                // dialogs can be open at a time.
                if (fragment.openDialog == null || !fragment.openDialog!!.isShowing()) {
                    // Create TextView and set its text
                    val messageTextView = TextView(fragment.requireContext())

                    // The text has to be set before Linkify runs, because addLinks scans the
                    // view's current text for URLs and replaces it with spannable text holding the
                    // links.
                    messageTextView.setText(donorsMessage)

                    // --- Linkify Setup ---
                    Linkify.addLinks(messageTextView, Linkify.WEB_URLS)
                    messageTextView.setMovementMethod(LinkMovementMethod.getInstance()) // MUST make links clickable
                    // --- End Linkify Setup ---

                    // --- Set Padding ---
                    val horizontalPadding =
                        (16 * fragment.requireContext().getResources().getDisplayMetrics().density).toInt()
                    // Horizontal padding is 16dp converted to pixels and vertical is half of it;
                    // at density 2.0 that gives 32 px left and right and 16 px top and bottom.
                    val verticalPadding =
                        horizontalPadding / 2
                    messageTextView.setPadding(
                        horizontalPadding,
                        verticalPadding,
                        horizontalPadding,
                        verticalPadding
                    )
                    // --- End Set Padding ---


                    // Create and show dialog
                    val builder = MaterialAlertDialogBuilder(fragment.requireContext())
                    builder.setTitle(donorsTitle)
                        .setView(messageTextView) // Pass the TextView
                        .setPositiveButton(
                            fragment.getString(R.string.ok),
                            PositiveButtonListener(3)
                        )
                    // show() builds and displays the dialog in one step, and keeping its result is
                    // what the isShowing guard checks on the next tap.
                    fragment.openDialog = builder.show()
                }
            }
            1 -> {
                synchronized(fragment) {
                    val link = fragment.getString(R.string.donate_kofi_link)
                    try {
                        // Any exception, such as no installed app able to handle the link, ends in
                        // a short toast instead of a crash.
                        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    } catch (e: Exception) {
                        Toast.makeText(fragment.context, "Could not open link", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            2 -> {
                synchronized(fragment) {
                    val email = fragment.getString(R.string.donate_paypal_email)
                    fragment.copyToClipboard(email, "PayPal Email")
                }
            }
            else -> {
                synchronized(fragment) {
                    val email = fragment.getString(R.string.donate_pix_key)
                    fragment.copyToClipboard(email, "PIX Email")
                }
            }
        }
    }
}
