/*
 * Writes each edit of a related-person field into the card's relation at the view's id, then
 * passes the card to onChangeItem.
 */
package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class RelatedTextWatcher(private val contactFragment: ContactFragment, val editText: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The relation must already sit at index id, since this watcher never appends.
        contactFragment.vcItem.relations[editText.id].text = s.toString()
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
