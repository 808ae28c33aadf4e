/*
 * Keeps one Store in the companion object, reachable everywhere as ThisApp.store.
 */
package com.solteren.simphonenumbertransferrestore

import android.app.Application
import com.sms.shayari.hindi.redux.Store

class ThisApp : Application(){

    companion object{
        val store = Store()
    }
}
