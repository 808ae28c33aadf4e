/*
 * Writes each edit of a url field into the card's url at the view's id and notifies onChangeItem.
 */
package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText

class UrlLogTextWatcher(private val contactFragment: ContactFragment, val editText: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Logs the url count beside the id before the lookup, which needs the id to be below that
        // count.
        Log.e("alex",contactFragment.vcItem.urls.size.toString()+" --- "+editText.id)
        contactFragment.vcItem.urls[editText.id].value = s.toString()
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
