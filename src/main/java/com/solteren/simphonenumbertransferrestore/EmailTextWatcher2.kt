package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import ezvcard.property.Email
import kotlin.jvm.internal.Ref

/**
 * Same mapping as the first email watcher: view id 0 edits emails[1].
 */
class EmailTextWatcher2(private val contactFragment: ContactFragment, val emailEdit: Ref.ObjectRef<EditText>) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // When the list has no slot at id + 1, a new Email is appended at the end.
        if (contactFragment.vcItem.emails.size - 1 >= emailEdit.element!!.id + 1) {
            contactFragment.vcItem.emails[emailEdit.element!!.id + 1].value = s.toString()

        } else {
            val email = Email("")
            email.value = s.toString()
            contactFragment.vcItem.emails.add(email)

        }
        // The whole card is reported after every text change.
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
