/*
 * Bundles observable liked ids with the banner JSON and active-ad number.
 */
package com.sms.shayari.hindi.redux

import androidx.lifecycle.LiveData
import org.json.JSONObject

data class AppState(
    val likeArray : LiveData<ArrayList<Int>>,
    var adsbanner : JSONObject,
    var active_ad  : Int
) {

}
