package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import ezvcard.property.Address

class AddressLocalityTextWatcher(private val contactFragment: ContactFragment, val editText: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The index is id + 1, so id 2 edits addresses[3]. Empty Addresses fill any gap before it,
        // so street and locality of one view share the Address at that index.
        while (contactFragment.vcItem.addresses.size < editText.id + 1) contactFragment.vcItem.addresses.add(Address())
        if (contactFragment.vcItem.addresses.size > editText.id + 1) {
            contactFragment.vcItem.addresses[editText.id + 1].locality = s.toString()
            // Logs the stored locality, the index and the list size.
            Log.e(
                "alex",
                "${contactFragment.vcItem.addresses[editText.id + 1].locality}-1-${editText.id + 1} ${contactFragment.vcItem.addresses.size}"
            )

        } else {
            // With no slot, a new Address carrying only the locality is appended at the index.
            val address = Address()
            address.locality = s.toString()
            contactFragment.vcItem.addresses.add(address)
        }
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
