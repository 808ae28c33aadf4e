/*
 * Writes each edit of a note field into the card's note at the view's id, then notifies
 * onChangeItem.
 */
package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class NoteTextWatcher(private val contactFragment: ContactFragment, val editText: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The id is the index itself and nothing is appended, so the note must already exist.
        contactFragment.vcItem.notes[editText.id].value = s.toString()
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
