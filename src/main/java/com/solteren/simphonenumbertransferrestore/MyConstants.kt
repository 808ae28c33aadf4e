/*
 * Builds the server address and sends device details to it. On first use of the object, the native
 * library is loaded and the address it returns is Base64-decoded. That decoded address fixes
 * API_BASE once. DataCategory puts the device ID, app version name, model and locale country into
 * a JSON body and POSTs it to API_BASE plus the given path. It hands the reply to the caller's
 * callback, or shows a toast on failure. Every request goes through one lazily created Volley
 * queue kept in the object.
 */
package com.solteren.simphonenumbertransferrestore

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

object MyConstants {
    external fun baseUrlFromJNI(): String
    /**
     * Kotlin runs initializers in textual order, so this block runs before the API_BASE
     * initializer below; the native method must be loaded before getBASE_URL calls it.
     */
    init {
        System.loadLibrary("native-lib")
    }

    fun getBASE_URL(): String {
        val BaseUrl = baseUrlFromJNI()

        try {
            // The JNI string is Base64 text, and its bytes are read as UTF-8 to form the address.
            // API_BASE appends "api/v1" directly, so the decoded address has to end with a slash.
            val byteArray = Base64.decode(BaseUrl, Base64.DEFAULT)
            val decodedString = String(byteArray, Charsets.UTF_8)
            return decodedString
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            System.out.println("http://demo.example.com/")
            return "http://demo.example.com/"
        }
    }

    val API_BASE = getBASE_URL() + "api/v1"

    private var requestQueue: RequestQueue? = null

    fun DataCategory(
        context: Context,
        appUri: String,
        callback: (JSONObject) -> Unit
    ) {
        val obj = JSONObject()
        val device_id =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
        try {
            obj.put("device_id", device_id)
            val pinfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = pinfo.versionName
            obj.put("app_version", versionName)
            obj.put("country", Build.MODEL)
            obj.put("platform", "Android")
            val conf = context.getResources().getConfiguration()
            val langCode = conf.locale.country
            obj.put("locale", langCode)

            val url = API_BASE + appUri
            Log.e("json:- ", obj.toString())
            Log.e("url:- ", url)
            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST,
                url, obj,
                object : Response.Listener<JSONObject> {
                    // Volley delivers this on the main thread; a JSONException thrown by the
                    // callback is caught and printed.
                    override fun onResponse(response: JSONObject) {
                        try {
                            callback(response)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        error.printStackTrace()
                        Log.e("onErrorResponse", error.toString())
                        Toast.makeText(context, "Error : " + error, Toast.LENGTH_SHORT).show()
                    }
                }
            )

            // The first attempt waits 8000 ms. With Volley's default of one retry and a backoff
            // multiplier of 1, the retry's timeout grows to 8000 + 8000 = 16000 ms.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                8000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // One request queue, with its dispatcher threads, serves every call.
            val requestQueue = requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
            requestQueue.add<JSONObject>(jsonObjectRequest)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
