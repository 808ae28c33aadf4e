/*
 * Writes each edit of a birthday field into the card's birthday at the view's id, then passes the
 * card to onChangeItem.
 */
package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class BirthdayTextWatcher(private val contactFragment: ContactFragment, private val editText: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The id is the index itself, with no +1, so a birthday must already exist there.
        contactFragment.vcItem.birthdays[editText.id].text = s.toString()
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
