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
        // Empty Addresses fill any gap before the index first, so a missing slot is appended right
        // at it: the first keystroke creates addresses[id + 1] and later ones edit it.
        while (contactFragment.vcItem.addresses.size < editText.id + 1) contactFragment.vcItem.addresses.add(Address())
        if (contactFragment.vcItem.addresses.size > editText.id + 1) {
            contactFragment.vcItem.addresses[editText.id + 1].streetAddress = s.toString()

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
