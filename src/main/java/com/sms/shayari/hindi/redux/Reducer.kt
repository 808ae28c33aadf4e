/*
 * Changes one shared AppState: like changes are posted through its LiveData, and ad fields are
 * assigned directly.
 */
package com.sms.shayari.hindi.redux

import android.util.Log
import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

class Reducer(private val state: AppState) {
    fun addOrRemoveLike(id : Int) {
        val likes = state.likeArray.value!!
        // Toggles membership: with likes [3,5], id 5 leaves [3] and id 7 gives [3,5,7].
        if(likes.indexOf(id) == -1){
            likes.add(id)
        }else{
            likes.remove(id)
        }

        Log.e("post double ",likes.toString())
        (state.likeArray as MutableLiveData).postValue(likes)
    }
    fun replaceLike(likes : ArrayList<Int>){
        (state.likeArray as MutableLiveData).postValue(likes)
    }

    fun replaceAdbanner(adsbanner : JSONObject) {
        state.adsbanner = adsbanner
    }
    fun replaceactiveads(activeAd : Int) {
        state.active_ad = activeAd
    }
}
