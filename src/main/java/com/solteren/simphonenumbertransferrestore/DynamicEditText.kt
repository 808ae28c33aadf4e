/*
 * Builds input views in code for callers that place them in a RelativeLayout. The two EditText
 * builders return single-line text fields that fill the width and wrap their height. The address
 * builder inflates a layout row.
 */
package com.solteren.simphonenumbertransferrestore

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

class DynamicEditText {
    fun dynamicEditText(context: Context,hint:String?): EditText {
        val editText = EditText(context)
        // A null hint leaves the field without a hint.
        editText.hint=hint
        editText.inputType = InputType.TYPE_CLASS_TEXT
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        editText.layoutParams=params

        return editText
    }

    fun emailEditText(context: Context):EditText{
        var emailView = EditText(context)
        emailView.hint="Email"
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The web email variation asks the keyboard for an email-friendly layout.
        emailView.inputType= InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
        emailView.layoutParams=params

        return emailView
    }

    /**
     * Inflates with a null root, so the root's XML layout params are ignored until the view is
     * added to a parent. A null address leaves underlinedTextView empty.
     */
    fun adressEditText(context: Context,address:String?):View{
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView: View = inflater.inflate(R.layout.address_layout, null)
        val textView: TextView = customView.findViewById(R.id.underlinedTextView)
        textView.text = address

        return customView
    }
}
