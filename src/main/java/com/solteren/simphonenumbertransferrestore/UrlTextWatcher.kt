/*
 * Writes each edit of a url field into the card's url at the view's id, then passes the card to
 * onChangeItem.
 */
package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class UrlTextWatcher(private val contactFragment: ContactFragment, val editText: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Same lookup as UrlLogTextWatcher without its log, so the url must already exist.
        contactFragment.vcItem.urls[editText.id].value = s.toString()
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
