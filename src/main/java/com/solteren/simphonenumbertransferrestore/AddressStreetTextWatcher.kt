package com.solteren.simphonenumbertransferrestore

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import ezvcard.property.Address

/**
 * Street field of one address. The view id plus one is the index, so id 0 targets addresses[1].
 */
class AddressStreetTextWatcher(private val contactFragment: ContactFragment, val editText: EditText) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // size > index is the bounds check. Otherwise a new Address holding only the street is
        // appended.
        if (contactFragment.vcItem.addresses.size > editText.id + 1) {
            (contactFragment.vcItem.addresses[editText.id + 1] as Address).streetAddress = s.toString()

        } else {
            val address = Address()
            address.streetAddress = s.toString()
            contactFragment.vcItem.addresses.add(address)

        }
        contactFragment.onChangeItem.invoke(contactFragment.vcItem)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
