package com.sms.shayari.hindi.redux

import android.util.Log
import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

// 2. REDUCER
class Reducer(private val state: AppState) {
    fun addOrRemoveLike(id : Int) {
        // Edits the current list in place and posts that same list back.
        val temo = state.likeArray.value!!
        if(temo.indexOf(id) == -1){
            temo.add(id)
        }else{
            // Removes the element equal to id, not the index id.
            temo.remove(id)
        }

        Log.e("post double ",temo.toString())
        (state.likeArray as MutableLiveData).postValue(temo)
    }
    fun replaceLike(temo : ArrayList<Int>){
        (state.likeArray as MutableLiveData).postValue(temo)
    }

    fun replaceAdbanner(temo : JSONObject) {
        state.adsbanner = temo
    }
    fun replaceactiveads(temo : Int) {
        state.active_ad = temo
    }
}
