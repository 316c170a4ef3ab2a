/*
 * Holds the TextView it was built with in a public field.
 */
package app.text

import android.widget.TextView

class TextViewHelper(@JvmField val view: TextView)
