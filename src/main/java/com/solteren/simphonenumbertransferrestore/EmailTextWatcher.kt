/*
 * Mirrors each edit of an email field into the card's emails, then passes the card to
 * onChangeItem.
 */
package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import ezvcard.property.Email

class EmailTextWatcher(private val contactFragment: ContactFragment, val emailEdit: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The index is id + 1: id 0 with two emails gives 1 >= 1, so emails[1] is rewritten.
        if (contactFragment.vcItem.emails.size - 1 >= emailEdit.id + 1) {
            contactFragment.vcItem.emails[emailEdit.id + 1].value = s.toString()

        } else {
            // The new Email is appended at the list's end, and no empty entries fill a gap before
            // it.
            val email = Email("")
            email.value = s.toString()
            contactFragment.vcItem.emails.add(email)

        }
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
