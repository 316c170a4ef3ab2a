/*
 * Builds a support screen: onCreateView inflates the layout, then onViewCreated looks up the
 * donation text views and the question buttons, stores them in lateinit fields and attaches click
 * listeners. The donation entries and buttonUpdates get a FragmentClickListener carrying an action
 * code. Each question button gets an InfoDialogClickListener carrying its pair of question and
 * answer string ids. The Pix entry is shown only when its string resource has visible text, and
 * copyToClipboard puts a labelled plain-text value on the system clipboard, then confirms with a
 * toast.
 */
package app.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.oops.eros.R

/**
 * Its state is the view references plus openDialog; when the view is recreated, onViewCreated runs
 * again and reassigns every field and listener.
 */
class SupportFragment : Fragment() {

    /**
     * The dialog last opened by ActionClickListener or InfoDialogClickListener, so only one shows
     * at a time.
     */
    var openDialog: AlertDialog? = null
    /**
     * These view fields are assigned only in onViewCreated, so reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var textViewDonateKofi: MaterialTextView
    lateinit var textViewDonatePaypal: MaterialTextView
    lateinit var textViewDonatePix: MaterialTextView
    lateinit var buttonQ1: MaterialButton
    lateinit var buttonQ2: MaterialButton
    lateinit var buttonQ3: MaterialButton
    lateinit var buttonQ4: MaterialButton
    lateinit var buttonQ5: MaterialButton
    lateinit var buttonQ6: MaterialButton
    lateinit var buttonQ7: MaterialButton
    lateinit var buttonQ8: MaterialButton
    lateinit var buttonQ9: MaterialButton
    lateinit var buttonQ10: MaterialButton
    lateinit var buttonQ11: MaterialButton
    lateinit var buttonQ12: MaterialButton
    lateinit var buttonQ13: MaterialButton
    lateinit var buttonQ14: MaterialButton
    lateinit var buttonQ15: MaterialButton
    lateinit var buttonQ16: MaterialButton
    lateinit var buttonUpdates: MaterialButton
    lateinit var buttonQ17: MaterialButton

    /**
     * value is the text placed on the clipboard and label is the ClipData description label;
     * setting the primary clip replaces whatever was copied before.
     */
    fun copyToClipboard(value: String, label: String) {
        // context is nullable, and a null result makes the cast to ClipboardManager throw, so this
        // should only be called while the fragment is attached.
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        // getString also needs an attached fragment, so this line fails when the fragment is
        // detached, just as the cast above does.
        Toast.makeText(context, getString(R.string.text_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself; passing container still lets the layout root resolve its layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.support_fragment, container, false)
    }

    /**
     * Runs after onCreateView with the view it returned, so every findViewById here searches the
     * support_fragment layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        textViewDonateKofi = view.findViewById(R.id.textViewDonateKofi)
        textViewDonatePaypal = view.findViewById(R.id.textViewDonatePaypal)
        textViewDonatePix = view.findViewById(R.id.textViewDonatePix)
        buttonQ1 = view.findViewById(R.id.buttonQ1)
        buttonQ2 = view.findViewById(R.id.buttonQ2)
        buttonQ3 = view.findViewById(R.id.buttonQ3)
        buttonQ4 = view.findViewById(R.id.buttonQ4)
        buttonQ5 = view.findViewById(R.id.buttonQ5)
        buttonQ6 = view.findViewById(R.id.buttonQ6)
        buttonQ7 = view.findViewById(R.id.buttonQ7)
        buttonQ8 = view.findViewById(R.id.buttonQ8)
        buttonQ9 = view.findViewById(R.id.buttonQ9)
        buttonQ10 = view.findViewById(R.id.buttonQ10)
        buttonQ11 = view.findViewById(R.id.buttonQ11)
        buttonQ12 = view.findViewById(R.id.buttonQ12)
        buttonQ13 = view.findViewById(R.id.buttonQ13)
        buttonQ14 = view.findViewById(R.id.buttonQ14)
        buttonQ15 = view.findViewById(R.id.buttonQ15)
        buttonQ16 = view.findViewById(R.id.buttonQ16)
        buttonUpdates = view.findViewById(R.id.buttonUpdates)
        buttonQ17 = view.findViewById(R.id.buttonQ17)

        // Action codes: 0 = updates, 1 = Ko-fi, 2 = PayPal, 3 = Pix
        textViewDonateKofi.setOnClickListener(FragmentClickListener(this, 1))

        textViewDonatePaypal.setOnClickListener(FragmentClickListener(this, 2))

        val pix = getString(R.string.support_donate_pix)
        // isNotBlank treats an empty or whitespace-only resource as absent, so then the Pix entry
        // is hidden with GONE, takes no space and gets no listener.
        if (pix.isNotBlank()) {
            textViewDonatePix.text = pix
            textViewDonatePix.visibility = View.VISIBLE
            textViewDonatePix.setOnClickListener(FragmentClickListener(this, 3))
        } else {
            textViewDonatePix.visibility = View.GONE
        }

        // Each button maps to its (question, answer) string resources
        val map = mapOf(
            buttonQ1 to (R.string.support_q1 to R.string.support_a1),
            buttonQ2 to (R.string.support_q2 to R.string.support_a2),
            buttonQ3 to (R.string.support_q3 to R.string.support_a3),
            buttonQ4 to (R.string.support_q4 to R.string.support_a4),
            buttonQ5 to (R.string.support_q5 to R.string.support_a5),
            buttonQ6 to (R.string.support_q6 to R.string.support_a6),
            buttonQ7 to (R.string.support_q7 to R.string.support_a7),
            buttonQ8 to (R.string.support_q8 to R.string.support_a8),
            buttonQ9 to (R.string.support_q9 to R.string.support_a9),
            buttonQ10 to (R.string.support_q10 to R.string.support_a10),
            buttonQ11 to (R.string.support_q11 to R.string.support_a11),
            buttonQ12 to (R.string.support_q12 to R.string.support_a12),
            buttonQ13 to (R.string.support_q13 to R.string.support_a13),
            buttonQ14 to (R.string.support_q14 to R.string.support_a14),
            buttonQ15 to (R.string.support_q15 to R.string.support_a15),
            buttonQ16 to (R.string.support_q16 to R.string.support_a16),
            buttonUpdates to (R.string.support_q18 to R.string.support_a18),
            buttonQ17 to (R.string.support_q17 to R.string.support_a17),
        )

        // Each key is a distinct button, so each of the 18 entries gets exactly one
        // InfoDialogClickListener; entry.value is the (question, answer) id pair, for example
        // support_q18 and support_a18 for buttonUpdates.
        for (entry in map) {
            entry.key.setOnClickListener(
                InfoDialogClickListener(
                    fragment = this,
                    labelIds = entry.value,
                ),
            )
        }

        // This call must stay after the loop: a View keeps only one OnClickListener, so it
        // replaces the InfoDialogClickListener the loop gave buttonUpdates with action code 0.
        // Placed before the loop, it would be overwritten instead.
        buttonUpdates.setOnClickListener(FragmentClickListener(this, 0))
    }
}
