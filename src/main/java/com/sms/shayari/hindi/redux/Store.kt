/*
 * Creates the initial AppState (no likes, empty banner, ad 0) and a Reducer over it.
 */
package com.sms.shayari.hindi.redux

import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

class Store {
    var state : AppState = AppState(MutableLiveData<ArrayList<Int>>(ArrayList<Int>()), JSONObject(), 0)
    /**
     * Reducer keeps this state instance, so reassigning state later leaves it on the old one.
     */
    var reducer : Reducer = Reducer(state)
}
