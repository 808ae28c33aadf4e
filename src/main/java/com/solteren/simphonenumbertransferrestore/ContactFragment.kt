/*
 * Shows one vCard in a Fragment for editing and writes each edit back into that same card.
 * onCreateView inflates the layout and looks up its fields. It fills the fixed fields from vcItem,
 * then attaches TextWatchers and click listeners, and finally creates fields for stored relations,
 * dates, notes, websites and X- properties. The watchers shown here change vcItem in place and
 * pass it to onChangeItem. A created field's view id is its slot number, which its watcher maps to
 * an index in the card's matching list, so fields must be numbered in the order their list entries
 * are added. setNameVcard rebuilds FN from the structured name after any of the five name fields
 * changes.
 */
package com.solteren.simphonenumbertransferrestore

import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import de.hdodenhof.circleimageview.CircleImageView

import ezvcard.VCard
import ezvcard.parameter.RelatedType
import ezvcard.parameter.TelephoneType
import ezvcard.property.Address
import ezvcard.property.Birthday
import ezvcard.property.Email
import ezvcard.property.FormattedName
import ezvcard.property.Nickname
import ezvcard.property.Note
import ezvcard.property.Organization
import ezvcard.property.RawProperty
import ezvcard.property.Related
import ezvcard.property.StructuredName
import ezvcard.property.Telephone
import ezvcard.property.Url

/**
 * vcItem is edited in place by every listener set up below, and onChangeItem receives that same
 * instance after an edit rather than a new card. With the default arguments an empty card is
 * edited and the changes are reported to a callback that does nothing.
 */
class ContactFragment(val vcItem: VCard = VCard(),
                      val onChangeItem: (VCard) -> Unit = {}) : Fragment() {

    // viewMain is the inflated root, set at the start of onCreateView. Every created field takes
    // its Context from it, so the click listeners depend on onCreateView having run.
    lateinit var viewMain:View
    lateinit var private_name: EditText
    lateinit var middle_name: EditText
    lateinit var last_name: EditText
    lateinit var  name_suffix: EditText
    lateinit var  prefix_name: EditText
    lateinit var  nickname: EditText
    lateinit var  mobile: EditText
    lateinit var  landline: EditText
    lateinit var  company_phone: EditText
    lateinit var  email: EditText
    lateinit var  add_email: ImageButton
    lateinit var  add_address: ImageButton
    lateinit var  email_layout: LinearLayout
    // Holds the created fields for emails after the first, in creation order. Its size gives the
    // id of the next added field, and its last entry must hold text before add_email creates
    // another.
    var emailsListEdit: MutableList<EditText> =  mutableListOf<EditText>()
    lateinit var street: EditText
    lateinit var city: EditText
    lateinit var state: EditText
    lateinit var zip:EditText
    lateinit var country:EditText
    lateinit var userimage: CircleImageView
    lateinit var job_name:EditText
    lateinit var job_company:EditText
    // Holds the views that carry the fields of extra addresses. The fields of the view just added
    // get the id size minus one, and id n edits addresses[n + 1] because addresses[0] belongs to
    // the fixed address fields.
    var adressEditList = mutableListOf<View>()
    // These four lists hold the fields for relations, dates, notes and websites. Stored entries
    // are added first, in card order, so each list's size is also the index of the card entry that
    // the next added field edits, as long as the list and the card's list grow together.
    var relationsEditList = mutableListOf<View>()
    var datesEditList = mutableListOf<View>()
    var notesEditList = mutableListOf<View>()
    var webEditList = mutableListOf<View>()
    // Holds the fields for X- properties, stored ones included. Its size picks the label and
    // property name of the next field and caps the number of fields at three.
    var accountEditList = mutableListOf<View>()
    lateinit var address_layout: LinearLayout
    lateinit var relation_layout: LinearLayout
    lateinit var dates_layout: LinearLayout
    lateinit var notes_layout: LinearLayout
    lateinit var web_layout: LinearLayout
    lateinit var messenger_layout: LinearLayout
    lateinit var add_relation: ImageButton
    lateinit var add_date: ImageButton
    lateinit var add_note: ImageButton
    lateinit var add_web: ImageButton
    lateinit var add_messenger: ImageButton


    // Runs in four phases: look up the fields, fill the fixed fields from vcItem, attach the
    // watchers and click listeners, then create fields for stored list entries. The stored-entry
    // fields are counted into the edit lists before the view is returned, so later clicks number
    // new fields after them.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        viewMain= inflater.inflate(R.layout.fragment_blank, container, false)
        // All later steps use these references, so every lookup runs before the fill and watcher
        // code below.
        userimage=viewMain.findViewById(R.id.user_profile_photo)
        prefix_name=viewMain.findViewById(R.id.prefix_name)
        private_name=viewMain.findViewById(R.id.private_name)
        middle_name=viewMain.findViewById(R.id.middle_name)
        name_suffix=viewMain.findViewById(R.id.name_suffix)
        last_name=viewMain.findViewById(R.id.last_name)
        mobile=viewMain.findViewById(R.id.mobile)
        landline=viewMain.findViewById(R.id.landline)
        company_phone=viewMain.findViewById(R.id.company_phone)
        nickname=viewMain.findViewById(R.id.nickname)
        email=viewMain.findViewById(R.id.email)
        job_company=viewMain.findViewById(R.id.job_company)
        job_name=viewMain.findViewById(R.id.job_name)
        add_email=viewMain.findViewById(R.id.add_email)
        email_layout=viewMain.findViewById(R.id.email_layout)
        add_address=viewMain.findViewById(R.id.add_address)
        address_layout=viewMain.findViewById(R.id.address_layout)
        street=viewMain.findViewById(R.id.street)
        city=viewMain.findViewById(R.id.city)
        state=viewMain.findViewById(R.id.state)
        zip=viewMain.findViewById(R.id.zip)
        country=viewMain.findViewById(R.id.country)
        relation_layout=viewMain.findViewById(R.id.relation_layout)
        add_relation=viewMain.findViewById(R.id.add_relation)
        dates_layout=viewMain.findViewById(R.id.dates_layout)
        add_date=viewMain.findViewById(R.id.add_date)
        notes_layout=viewMain.findViewById(R.id.notes_layout)
        add_note=viewMain.findViewById(R.id.add_note)
        web_layout=viewMain.findViewById(R.id.web_layout)
        add_web=viewMain.findViewById(R.id.add_web)
        messenger_layout=viewMain.findViewById(R.id.messenger_layout)
        add_messenger=viewMain.findViewById(R.id.add_messenger)

        // A card without N or FN gets empty ones, which the name fields and their watchers fill.
        if (vcItem.structuredName == null) vcItem.structuredName = StructuredName()
        if (vcItem.formattedName == null) vcItem.formattedName = FormattedName("")
        // Nickname values are joined with single spaces and trimmed, so the values "Bo" and "B"
        // show as "Bo B". The nickname watcher splits on spaces again when it saves.
        if(vcItem.nickname!=null) {
            var name = ""
            vcItem.nickname.values.forEach {
                name += "$it "
            }
            nickname.setText(name.trim())
        }
        // Suffixes, and prefixes further down, are joined the same way and only when the list has
        // entries, so an empty list leaves the field untouched.
        if (vcItem.structuredName.suffixes!=null&&vcItem.structuredName.suffixes.size>0 ) {
                var name = ""
                vcItem.structuredName.suffixes.forEach {
                    name += "$it "
                }

            name_suffix.setText(name.trim())
        }
        // Middle names are joined even when the list is empty, which sets the field to an empty
        // string.
        var name = ""
        vcItem.structuredName.additionalNames.forEach {
            name += "$it "
        }
        middle_name.setText(name.trim())
        // Given and family names are copied whole. A null value leaves the field as inflated.
        if(vcItem.structuredName.given!=null) {
            private_name.setText(vcItem.structuredName.given)
        }
        if(vcItem.structuredName.family!=null) {
            last_name.setText(vcItem.structuredName.family)
        }
        if (vcItem.structuredName.prefixes!=null&&vcItem.structuredName.prefixes.size>0) {
            var name = ""
            vcItem.structuredName.prefixes.forEach {
                name += "$it "
            }
            prefix_name.setText(name.trim())
        }
        if (vcItem.emails!=null&&vcItem.emails.size>0) {
            vcItem.emails.forEachIndexed { index, _ ->
                if(index==0){
                    // The first email always goes into the fixed field, and only later emails
                    // become created fields.
                    email.setText(vcItem.emails[0].value)
                }else{
                    // Stored emails after the first get their own field, numbered like the added
                    // ones (id n edits emails[n + 1]) and kept in emailsListEdit, so a field added
                    // later appends a new email.
                    val dynamicEditText=DynamicEditText().emailEditText(viewMain.context)
                    dynamicEditText.setText(vcItem.emails[index].value)
                    // With three stored emails, emails[1] gets id 0 and emails[2] gets id 1.
                    // emailsListEdit then has size 2, so the next added field gets id 2 and writes
                    // emails[3].
                    dynamicEditText.setId(index - 1)
                    email_layout.addView(dynamicEditText)
                    emailsListEdit.add(dynamicEditText)
                    dynamicEditText.addTextChangedListener(EmailTextWatcher(this, dynamicEditText))
                }
            }
        }
        // Each phone whose types include CELL, HOME or WORK fills the matching field. When several
        // phones share a type, the last one in the card is shown, and a phone carrying two of
        // these types fills both fields. Phones with none of these types get no field.
        vcItem.telephoneNumbers.forEach {
            if(it.types.contains(TelephoneType.CELL)){
                mobile.setText(it.text)
            }
            if(it.types.contains(TelephoneType.HOME)){
                landline.setText(it.text)
            }
            if(it.types.contains(TelephoneType.WORK)){
                company_phone.setText(it.text)
            }
        }
        // Each embedded photo replaces the previous image, so the last one is shown; a photo given
        // by a link has no data and is skipped. If the data cannot be decoded, BitmapFactory
        // returns null and the image is cleared.
        vcItem.photos.filter { it.data != null }.forEach {
            userimage.setImageBitmap(BitmapFactory.decodeByteArray(it.data,0,it.data.size))
        }

        // values[0] is shown as the job name and values[1] as the company. The job watchers below
        // keep that order.
        if(vcItem.organization!=null) {

            if(vcItem.organization.values.size>0){
                job_name.setText(vcItem.organization.values[0])
            }
            if(vcItem.organization.values.size>1){
                job_company.setText(vcItem.organization.values[1])
            }
        }


        // The name, phone, email and job fields get their watchers only after they were filled
        // above, so filling them neither writes back into the card nor calls onChangeItem. Moving
        // the fill below this point would make it do both.
        private_name.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // The given name takes the whole text, spaces included, while the list-valued name
                // parts below are split.
                vcItem.structuredName.given=s.toString()
                vcItem.formattedName.value=setNameVcard()
                onChangeItem.invoke(vcItem)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        prefix_name.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The list is cleared and rebuilt from the text split on single spaces. "Dr  Prof"
                // gives ["Dr", "", "Prof"], and an emptied field leaves one empty string rather
                // than an empty list.
                vcItem.structuredName.prefixes.clear()
                val gname=s.toString().split(" ")
                gname.forEach {
                    vcItem.structuredName.prefixes.add(it)
                }
                // FN is recomputed from all five parts after each change to one of them, so FN
                // follows the structured name as it is edited here.
                vcItem.formattedName.value=setNameVcard()
                onChangeItem.invoke(vcItem)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        middle_name.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Same clear-and-split rule as the prefixes: "Ann Marie" becomes ["Ann", "Marie"].
                vcItem.structuredName.additionalNames.clear()
                val gname=s.toString().split(" ")
                gname.forEach {
                    vcItem.structuredName.additionalNames.add(it)
                }
                vcItem.formattedName.value=setNameVcard()
                onChangeItem.invoke(vcItem)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        last_name.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                vcItem.structuredName.family=s.toString()
                vcItem.formattedName.value=setNameVcard()
                onChangeItem.invoke(vcItem)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        name_suffix.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                vcItem.structuredName.suffixes.clear()
                val gname=s.toString().split(" ")
                gname.forEach {
                    vcItem.structuredName.suffixes.add(it)
                }
                vcItem.formattedName.value=setNameVcard()
                onChangeItem.invoke(vcItem)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        nickname.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // A card without a nickname gets a new Nickname on the first edit. In either case
                // the values are replaced by the split text. FN is not touched, since the nickname
                // is not one of its parts.
                if(vcItem.nickname!=null) {
                    vcItem.nickname.values.clear()
                }
                if(vcItem.nickname==null){
                    val nickname=Nickname()
                    vcItem.nickname=nickname
                }
                val gname=s.toString().split(" ")
                gname.forEach {
                    vcItem.nickname.values.add(it)
                }
                onChangeItem.invoke(vcItem)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        email.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // With no stored email, the text becomes a new first email. Once an email exists,
                // this field only rewrites emails[0], so repeated edits never add a second entry.
                if (vcItem.emails.size <=0) {
                    vcItem.emails.clear()
                val email=Email("")
                email.value=(s.toString())
                vcItem.emails.add(email)
                onChangeItem.invoke(vcItem)
                }else{
                    vcItem.emails[0].value=(s.toString())
                    onChangeItem.invoke(vcItem)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        job_name.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // A card without an organization gets one whose only value is the job name.
                // Otherwise values[0] is replaced with the text.
                if (vcItem.organization==null){
                    val organization=Organization()
                    organization.values.add(s.toString())
                    vcItem.organization=organization
                    onChangeItem.invoke(vcItem)
                }else{
                    vcItem.organization.values.set(0, s.toString())
                    onChangeItem.invoke(vcItem)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        job_company.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // A new organization gets an empty job name at values[0], so the company lands in
                // the second slot. Typing text t on a card without an organization gives ["", t].
                if (vcItem.organization==null){
                    val organization=Organization()
                    organization.values.add("")
                    organization.values.add(s.toString())
                    vcItem.organization=organization
                    onChangeItem.invoke(vcItem)

                }else{
                    // With at most one value present the text is appended. Once a second value
                    // exists, values[1] is replaced.
                    if (vcItem.organization.values.size<=1) {
                        vcItem.organization.values.add(s.toString())
                    }else{
                        vcItem.organization.values.set(1, s.toString())
                    }
                    onChangeItem.invoke(vcItem)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        mobile.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // check records whether any phone already carries CELL. Every such phone receives
                // the text, and a new CELL phone is appended only when none exists. Later edits
                // therefore update that phone instead of adding more.
                var check=false
                vcItem.telephoneNumbers.forEachIndexed { index, telephone ->
                    if(telephone.types.contains(TelephoneType.CELL)){
                        vcItem.telephoneNumbers.get(index).text = s.toString()
                        check=true
                    }
                }
                if(!check) {
                    var telephone = Telephone("")
                    telephone.text = s.toString()
                    telephone.types.add(TelephoneType.CELL)
                    vcItem.telephoneNumbers.add(telephone)
                }
                onChangeItem.invoke(vcItem)

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        landline.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // Same rule as the mobile field, applied to phones typed HOME.
                var check=false
                vcItem.telephoneNumbers.forEachIndexed { index, telephone ->
                    if(telephone.types.contains(TelephoneType.HOME)){
                        vcItem.telephoneNumbers.get(index).text = s.toString()
                        check=true
                    }
                }
                if(!check) {
                    var telephone = Telephone("")
                    telephone.text = s.toString()
                    telephone.types.add(TelephoneType.HOME)
                    vcItem.telephoneNumbers.add(telephone)
                }
                onChangeItem.invoke(vcItem)

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        company_phone.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // Same rule as the mobile field, applied to phones typed WORK.
                var check=false
                vcItem.telephoneNumbers.forEachIndexed { index, telephone ->
                    if(telephone.types.contains(TelephoneType.WORK)){
                        vcItem.telephoneNumbers.get(index).text = s.toString()
                        check=true
                    }
                }
                if(!check) {
                    var telephone = Telephone("")
                    telephone.text = s.toString()
                    telephone.types.add(TelephoneType.WORK)
                    vcItem.telephoneNumbers.add(telephone)
                }
                onChangeItem.invoke(vcItem)

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        // A new email field is offered only when the last email field has text. That is the fixed
        // field when no extra field exists yet, and the newest created field otherwise. An empty
        // or blank field makes the click do nothing.
        add_email.setOnClickListener {



            if (emailsListEdit.size<=0) {
                if (email.text.isNullOrEmpty() || email.text.isNullOrBlank()) {
                    return@setOnClickListener

                }
                val emailEdit = DynamicEditText().emailEditText(viewMain.context)
                // The first created field gets id 0 and so writes emails[1]. emailsListEdit is
                // replaced by a list holding just this field.
                emailEdit.setId(0)
                email_layout.addView(emailEdit)
                emailsListEdit = mutableListOf(emailEdit)
                emailEdit.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // id + 1 skips emails[0], which the fixed field owns. With one stored
                        // email, the first keystroke finds size 1, which is not greater than 1, so
                        // it appends emails[1]. Later keystrokes find size 2 and edit emails[1] in
                        // place.
                        if (vcItem.emails.size>emailEdit.id+1) {
                            vcItem.emails[emailEdit.id+1].value=s.toString()
                        }else{
                            val newEmail=Email("")
                            newEmail.value=s.toString()
                            vcItem.emails.add(newEmail)
                        }
                        onChangeItem.invoke(vcItem)
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                })
            } else {

                if (emailsListEdit.elementAt(emailsListEdit.size - 1).text.isNullOrEmpty() || emailsListEdit.elementAt(
                        emailsListEdit.size - 1
                    ).text.isNullOrBlank()
                ) {
                    return@setOnClickListener
                }
                val emailEdit = DynamicEditText().emailEditText(viewMain.context)
                // Ids continue from the list size. With two created fields, the new one gets id 2
                // and writes emails[3].
                emailEdit.setId(emailsListEdit.size)
                email_layout.addView(emailEdit)
                emailEdit.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (vcItem.emails.size>emailEdit.id+1) {
                            vcItem.emails[emailEdit.id+1].value=s.toString()
                        }else{
                            val newEmail=Email("")
                            newEmail.value=s.toString()
                            vcItem.emails.add(newEmail)
                        }
                        onChangeItem.invoke(vcItem)
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                })
                // The list must grow here so that the next click checks this field for text and
                // numbers its own field after it.
                emailsListEdit.add(emailEdit)

            }



        }


        // The five fixed address fields edit addresses[0]. On a card with no address, the first
        // edit to any of them creates that address holding only the edited part, and later edits
        // change it in place.
        city.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (vcItem.addresses!=null) {
                    if (vcItem.addresses.size>0) {
                        vcItem.addresses[0].locality=s.toString()
                    }else{
                        val address=Address()
                        address.locality=s.toString()
                        vcItem.addresses.add(address)}
                }else{
                    val address=Address()
                    address.locality=s.toString()
                    vcItem.addresses.add(address)
                }
                onChangeItem.invoke(vcItem)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })

        state.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (vcItem.addresses!=null) {
                    if (vcItem.addresses.size>0) {
                        vcItem.addresses[0].region=s.toString()
                    }else{
                        val address=Address()
                        address.region=s.toString()
                        vcItem.addresses.add(address)}
                }else{
                    val address=Address()
                    address.region=s.toString()
                    vcItem.addresses.add(address)
                }
                onChangeItem.invoke(vcItem)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
        street.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (vcItem.addresses!=null) {
                    if (vcItem.addresses.size>0) {
                        vcItem.addresses[0].streetAddress=s.toString()
                    }else{
                        val address=Address()
                        address.streetAddress=s.toString()
                        vcItem.addresses.add(address)}
                }else{
                    val address=Address()
                    address.streetAddress=s.toString()
                    vcItem.addresses.add(address)
                }
                onChangeItem.invoke(vcItem)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
        zip.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (vcItem.addresses!=null) {
                    if (vcItem.addresses.size>0) {
                        vcItem.addresses[0].postalCode=s.toString()
                    }else{
                        val address=Address()
                        address.postalCode=s.toString()
                        vcItem.addresses.add(address)}
                }else{
                    val address=Address()
                    address.postalCode=s.toString()
                    vcItem.addresses.add(address)
                }
                onChangeItem.invoke(vcItem)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
        country.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (vcItem.addresses!=null) {
                    if (vcItem.addresses.size>0) {
                        vcItem.addresses[0].country=s.toString()
                    }else{
                        val address=Address()
                        address.country=s.toString()
                        vcItem.addresses.add(address)}
                }else{
                    val address=Address()
                    address.country=s.toString()
                    vcItem.addresses.add(address)
                }
                onChangeItem.invoke(vcItem)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })

        // The fixed address fields are filled after their watchers were attached. Filling
        // addresses[0] here therefore fires those watchers, which write the shown text back into
        // addresses[0] and call onChangeItem once per field.
        vcItem.addresses?.let {
          it.forEachIndexed { index, address ->
              if(index==0){

                  street.setText(vcItem.addresses[0].streetAddress)
                    city.setText(vcItem.addresses[0].locality)
                    state.setText(vcItem.addresses[0].region)
                    zip.setText(vcItem.addresses[0].postalCode)
                    country.setText(vcItem.addresses[0].country)

              }else{
                  // Each address after the first gets its own view. Its child fields are found by
                  // their layout ids, and this must happen before setId renumbers them, because
                  // afterwards findViewById with those ids no longer finds them.
                  val view=DynamicEditText().adressEditText(viewMain.context,"Other")
                  val streetedit=view.findViewById<EditText>(R.id.street)
                  val cityedit=view.findViewById<EditText>(R.id.city)
                  val stateedit=view.findViewById<EditText>(R.id.state)
                  val zipedit=view.findViewById<EditText>(R.id.zip)
                  val countryedit=view.findViewById<EditText>(R.id.country)
                  adressEditList.add(view)
                 streetedit.setText(vcItem.addresses[index].streetAddress)
                  Log.e("jdoe","$index-check-"+vcItem.addresses.size+" "+vcItem.addresses.get(index).streetAddress)
                  Log.e("jdoe","$index-check-"+vcItem.addresses.size+" "+vcItem.addresses.get(index).locality)

                  cityedit.setText(vcItem.addresses[index].locality)
                  stateedit.setText(vcItem.addresses[index].region)
                  zipedit.setText(vcItem.addresses[index].postalCode)
                  countryedit.setText(vcItem.addresses[index].country)
                  // All five fields share one id, the view's slot in adressEditList. With three
                  // stored addresses, addresses[1] gets id 0 and addresses[2] gets id 1, so id + 1
                  // points back at the address being shown.
                  streetedit.setId(adressEditList.size-1)
                  cityedit.setId(adressEditList.size-1)
                  stateedit.setId(adressEditList.size-1)
                  zipedit.setId(adressEditList.size-1)
                  countryedit.setId(adressEditList.size-1)

                  address_layout.addView(view)
                  // The watchers are attached after the text is set, so filling these fields does
                  // not fire them. State, zip and country pad the list with empty Addresses up to
                  // the target index. The street and city watchers below append a single Address
                  // when the index is past the end.
                  stateedit.addTextChangedListener(extraAddressWatcher(stateedit) { a, v -> a.region = v })
                  zipedit.addTextChangedListener(extraAddressWatcher(zipedit) { a, v -> a.postalCode = v })
                  countryedit.addTextChangedListener(extraAddressWatcher(countryedit) { a, v -> a.country = v })

                  streetedit.addTextChangedListener(object : TextWatcher {
                      override fun afterTextChanged(s: Editable) {
                          // size > id + 1 checks that addresses[id + 1] exists. If it does not, a
                          // new Address holding only the street is appended at the end of the
                          // list.
                          if (vcItem.addresses.size>streetedit.id+1) {
                              vcItem.addresses[streetedit.id+1].streetAddress=s.toString()
                          }else{
                              val address=Address()
                              address.streetAddress=s.toString()
                              vcItem.addresses.add(address)
                          }
                          onChangeItem.invoke(vcItem)
                      }

                      override fun beforeTextChanged(
                          s: CharSequence,
                          start: Int,
                          count: Int,
                          after: Int
                      ) {
                      }

                      override fun onTextChanged(
                          s: CharSequence,
                          start: Int,
                          before: Int,
                          count: Int
                      ) {
                      }

                  })


                  cityedit.addTextChangedListener(object : TextWatcher {
                      override fun afterTextChanged(s: Editable) {
                          if (vcItem.addresses.size>cityedit.id+1) {
                              vcItem.addresses[cityedit.id+1].locality=s.toString()
                          }else{
                              val address=Address()
                              address.locality=s.toString()
                              vcItem.addresses.add(address)
                          }
                          onChangeItem.invoke(vcItem)
                      }

                      override fun beforeTextChanged(
                          s: CharSequence,
                          start: Int,
                          count: Int,
                          after: Int
                      ) {
                      }

                      override fun onTextChanged(
                          s: CharSequence,
                          start: Int,
                          before: Int,
                          count: Int
                      ) {
                      }

                  })




              }
            }
        }


        // An extra address can be added only once addresses[0] exists, which typing into a fixed
        // address field creates. On a card with no address the click does nothing.
        add_address.setOnClickListener {
            if (vcItem.addresses.size> 0) {
                val view=DynamicEditText().adressEditText(viewMain.context,"Other")
                val streetedit=view.findViewById<EditText>(R.id.street)
                val cityedit=view.findViewById<EditText>(R.id.city)
                val stateedit=view.findViewById<EditText>(R.id.state)
                val zipedit=view.findViewById<EditText>(R.id.zip)
                val countryedit=view.findViewById<EditText>(R.id.country)
                adressEditList.add(view)
                // Ids continue after the stored addresses. On a card with one address, the first
                // added view gets id 0 and edits addresses[1]. With two stored addresses, it gets
                // id 1 and edits addresses[2].
                streetedit.setId(adressEditList.size-1)
                cityedit.setId(adressEditList.size-1)
                stateedit.setId(adressEditList.size-1)
                zipedit.setId(adressEditList.size-1)
                countryedit.setId(adressEditList.size-1)
                stateedit.addTextChangedListener(extraAddressWatcher(stateedit) { a, v -> a.region = v })
                zipedit.addTextChangedListener(extraAddressWatcher(zipedit) { a, v -> a.postalCode = v })
                countryedit.addTextChangedListener(extraAddressWatcher(countryedit) { a, v -> a.country = v })
                streetedit.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (vcItem.addresses.size>streetedit.id+1) {
                            vcItem.addresses[streetedit.id+1].streetAddress=s.toString()
                        }else{
                            val address=Address()
                            address.streetAddress=s.toString()
                            vcItem.addresses.add(address)
                        }
                        onChangeItem.invoke(vcItem)
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                })
                cityedit.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (vcItem.addresses.size>cityedit.id+1) {
                            vcItem.addresses[cityedit.id+1].locality=s.toString()
                        }else{
                            val address=Address()
                            address.locality=s.toString()
                            vcItem.addresses.add(address)
                        }
                        onChangeItem.invoke(vcItem)
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                })


                address_layout.addView(view)
            // An empty Address is appended right away, so addresses[id + 1] exists before any
            // typing and the street and city watchers edit it instead of appending. This step does
            // not call onChangeItem.
            val address=Address()
                address.streetAddress=""
                vcItem.addresses.add(address)
            }
        }
        // The type and label come from how many relation fields exist, stored ones included. The
        // first field is CHILD with "Family member", the second FRIEND with "Friend", and any
        // later one CONTACT with "Other". With two stored relations, the next click makes a
        // CONTACT relation.
        add_relation.setOnClickListener {
            val relation= Related()
            relation.types.add(RelatedType.CONTACT)
            var label=""
            if (relationsEditList.size==0){
                relation.types.clear()
                relation.types.add(RelatedType.CHILD)
                label="Family member"
            }else{
                label="Other"
            }
            // This check runs after the if/else, so for the second field it overrides the "Other"
            // label set just above.
            if (relationsEditList.size==1){
                relation.types.clear()
                relation.types.add(RelatedType.FRIEND)
                label="Friend"
            }
            val text=DynamicEditText().dynamicEditText(viewMain.context,label)
            relationsEditList.add(text)
            text.setId(relationsEditList.size-1)
            // The empty relation is appended before any typing, at the index that equals the
            // field's id, so the watcher's lookup finds it. The append itself does not call
            // onChangeItem.
            vcItem.relations.add(relation)
            relation_layout.addView(text)
            text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // getOrNull makes an id with no matching relation change nothing, though
                    // onChangeItem is still called.
                    vcItem.relations.getOrNull(text.id)?.text=s.toString()
                    onChangeItem.invoke(vcItem)
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            })
        }

        // The first date field, counting stored dates, is labelled "Birth Date" and the rest
        // "Other". Each click appends an empty Birthday whose text the field edits by id.
        add_date.setOnClickListener {
            val date= Birthday("")
            var label=""
            if (datesEditList.size==0){
                label="Birth Date"
            }else{
                label="Other"
            }
            val text=DynamicEditText().dynamicEditText(viewMain.context,label)
            datesEditList.add(text)
            text.setId(datesEditList.size-1)
            vcItem.birthdays.add(date)
            dates_layout.addView(text)
            text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    vcItem.birthdays.getOrNull(text.id)?.text=s.toString()
                    onChangeItem.invoke(vcItem)
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            })
        }

        // Each click appends an empty Note at the index equal to the new field's id. Every field
        // is labelled "Note" whatever its position.
        add_note.setOnClickListener {
            val note=Note("")
            var label=""
            label="Note"
            val text=DynamicEditText().dynamicEditText(viewMain.context,label)
            notesEditList.add(text)
            text.setId(notesEditList.size-1)
            vcItem.notes.add(note)
            notes_layout.addView(text)
            text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    vcItem.notes.getOrNull(text.id)?.value=s.toString()
                    onChangeItem.invoke(vcItem)
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            })
        }

        // Unlike the other add buttons, this one calls onChangeItem as soon as the empty Url is
        // appended, before any typing.
        add_web.setOnClickListener {
            val web=Url("")
            var label=""
            label="Website"
            val text=DynamicEditText().dynamicEditText(viewMain.context,label)
            webEditList.add(text)
            text.setId(webEditList.size-1)
            vcItem.urls.add(web)
            onChangeItem.invoke(vcItem)
            Log.e("jdoe",vcItem.urls.size.toString())
            web_layout.addView(text)
            text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    vcItem.urls.getOrNull(text.id)?.value=s.toString()
                    onChangeItem.invoke(vcItem)
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            })
        }

        // At most three X- fields exist, stored ones included, and the slot number picks the label
        // and property name. With no stored X- properties, clicks give X-WHATSAPP, X-TELEGRAM and
        // then X-GMAIL, and a fourth click does nothing. With one stored property, the first click
        // gets slot 1 and X-TELEGRAM.
        add_messenger.setOnClickListener {
            var label=""
            var tag=""
            if(accountEditList.size>2){
                return@setOnClickListener
            }
            when(accountEditList.size){
                0->{
                    label="Whatsapp"
                    tag="X-WHATSAPP"
                }
                1->{
                    label="Telegram"
                    tag="X-TELEGRAM"
                }
                2->{
                    label="Gmail"
                    tag="X-GMAIL"
                }
            }
            // The RawProperty is added to the card at once with an empty value. The watcher writes
            // straight into this object, so its position among the card's properties does not
            // matter.
            val web=RawProperty(tag,"")
            val text=DynamicEditText().dynamicEditText(viewMain.context,label)
            accountEditList.add(text)
            text.setId(accountEditList.size-1)
            vcItem.addProperty(web)
            messenger_layout.addView(text)
            text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    web.value=s.toString()
                    onChangeItem.invoke(vcItem)
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            })
        }

        // Labels follow the same slot rule as add_relation, but the stored relation's own type is
        // kept unchanged. Only the label depends on position.
        vcItem.relations.forEachIndexed { index, it ->
            var label =""
            if (index==0){
                label="Family member"
            }else{
                label="Other"
            }

            if (index==1){
                label="Friend"
            }
            val text=DynamicEditText().dynamicEditText(viewMain.context,label)
            relationsEditList.add(text)
            // Fields for stored relations get ids 0, 1, 2… in card order, and edit the relation
            // at their id. A field added later continues the count, so its id matches the relation
            // appended by add_relation. For example, with two stored relations the next added field
            // gets id 2 and edits relations[2].
            text.setId(relationsEditList.size-1)
            // The text is set before RelatedTextWatcher is attached, so filling the field does not
            // fire it.
            text.setText(it.text)
            text.addTextChangedListener(RelatedTextWatcher(this, text))
            relation_layout.addView(text)
        }


        // Dates get ids 0, 1, 2… in card order, and their text is set before the watcher is
        // attached. A later add_date continues the count from datesEditList.
        vcItem.birthdays.forEachIndexed { index, it ->
            var label =""
            if (index==0){
                label="Birth Date"
            }else{
                label="Other"
            }
            val text=DynamicEditText().dynamicEditText(viewMain.context,label)
            datesEditList.add(text)
            text.setId(datesEditList.size-1)
            text.setText(it.text)
            text.addTextChangedListener(BirthdayTextWatcher(this, text))
            dates_layout.addView(text)
            }


        // Notes get ids in card order. With two stored notes, add_note later gives id 2, which
        // matches the index of the note it appends.
        vcItem.notes.forEach {
            val text=DynamicEditText().dynamicEditText(viewMain.context,"Note")
            notesEditList.add(text)
            text.setId(notesEditList.size-1)
            text.setText(it.value)
            text.addTextChangedListener(NoteTextWatcher(this, text))
            notes_layout.addView(text)
        }

        // Websites are numbered in card order the same way. The text is set before UrlTextWatcher
        // is attached, so filling the field does not fire it.
        vcItem.urls.forEach {
            val text=DynamicEditText().dynamicEditText(viewMain.context,"Website")
            webEditList.add(text)
            text.setId(webEditList.size-1)
            text.setText(it.value)
            text.addTextChangedListener(UrlTextWatcher(this, text))
            web_layout.addView(text)
        }

        // Properties beyond the third stay in the card but get no field. With three or more stored
        // X- properties, add_messenger does nothing.
        vcItem.extendedProperties.forEach {
          // One field is created for each extended (X-) property of the card, up to three fields,
          // so field ids match the indexes that add_messenger's watcher writes to. The slot
          // number, not the property itself, decides the label.
          if(accountEditList.size<=2) {

              var label = ""
              when (accountEditList.size) {
                  0 -> {
                      label = "Whatsapp"
                  }

                  1 -> {
                      label = "Telegram"
                  }

                  2 -> {
                      label = "Gmail"
                  }
              }

              val text = DynamicEditText().dynamicEditText(viewMain.context, label)
              accountEditList.add(text)
              text.setId(accountEditList.size - 1)
              // The shown text is the property's value, and edits go back into it.
              text.setText(it.value)
              text.addTextChangedListener(object : TextWatcher {
                  override fun afterTextChanged(s: Editable?) {
                      it.value = s.toString()
                      onChangeItem.invoke(vcItem)
                  }
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

              })
              messenger_layout.addView(text)
          }

          }

        return viewMain
    }

    /**
     * Watches one field of a later address view: its id n edits addresses[n + 1], and empty
     * Addresses fill any gap before that index.
     */
    private fun extraAddressWatcher(edit: EditText, set: (Address, String) -> Unit) = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // With id 1 on a card with two addresses, one empty Address is appended so the size
            // reaches 3, and then addresses[2] is written. Each padding Address is empty apart
            // from any field set on it later.
            while (vcItem.addresses.size <= edit.id + 1) vcItem.addresses.add(Address())
            set(vcItem.addresses[edit.id + 1], s.toString())
            onChangeItem.invoke(vcItem)
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    // Joins prefixes, given name, middle names, family name and suffixes into the text for FN.
    // Each list part is joined with spaces and trimmed. The five parts are always separated by one
    // space, so empty parts leave extra spaces and the result is not trimmed: given "G" and family
    // "F" alone give " G  F ".
    fun setNameVcard():String{

        var prexix=""
        if (vcItem.structuredName.prefixes!=null&&vcItem.structuredName.prefixes.size>0) {
            vcItem.structuredName.prefixes.forEach {
                prexix+="$it "
            }
        }
        var gname=""
        if(vcItem.structuredName.given!=null) {
            gname = vcItem.structuredName.given
        }
        var mname=""
        vcItem.structuredName.additionalNames.forEach {
            mname += "$it "
        }

        var lname=""
        lname= if(vcItem.structuredName.family!=null) {
            vcItem.structuredName.family
        }else{
            ""
        }
        var suff=""
        if (vcItem.structuredName.suffixes!=null&&vcItem.structuredName.suffixes.size>0 ) {

            vcItem.structuredName.suffixes.forEach {
                suff += "$it "
            }
        }

        // A list holding only an empty string, which a cleared field leaves behind, trims to
        // nothing here, just like an empty list.
        return "${prexix.trim()} ${gname.trim()} ${mname.trim()} ${lname.trim()} ${suff.trim()}"
    }

}
