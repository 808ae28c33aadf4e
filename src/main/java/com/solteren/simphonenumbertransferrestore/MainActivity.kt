/*
 * The app's main screen, whose three buttons open the backup, restore and vCard editor screens.
 * Each button works only once write-contacts permission is granted; otherwise it asks for
 * permissions again. At start it initializes mobile ads and requests the app settings with
 * settingResponce as the callback. That response decodes the ad unit ids, hands them to the app
 * store and, when active_ad is 1, loads a medium rectangle banner and the first interstitial. An
 * interstitial exists only after settingResponce has run with active_ad 1, and showInterstitialAd
 * loads the next one after each show.
 */
package com.solteren.simphonenumbertransferrestore

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import org.json.JSONObject

/**
 * Holds the three screen buttons, the banner container and the single interstitial that is shown
 * each time a screen opens.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set to true only when settingResponce finds active_ad equal to 1 and starts loading ads.
     */
    var active_ad = false
    /**
     * The one loaded interstitial, or null when none is ready; showInterstitialAd clears it and
     * the load callbacks fill it.
     */
    private var mInterstitialAd: InterstitialAd? = null
    lateinit var backup: Button
    /**
     * Assigned only in settingResponce when active_ad is 1. showInterstitialAd reads it only when
     * an interstitial is loaded, and an interstitial can only load after this assignment.
     */
    lateinit var adRequestInter: AdRequest
    lateinit var restore: Button
    lateinit var vceditor: Button
    lateinit var settings: ImageView
    /**
     * A plain container that the banner AdView is added to, not the AdView itself.
     */
    lateinit var adView: FrameLayout
    /**
     * Replaced by the app_details object from the settings response.
     */
    var appDetails = JSONObject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // The completion callback only logs each ad adapter's description and latency.
        MobileAds.initialize(this) { initializationStatus ->
            val statusMap = initializationStatus.adapterStatusMap
            Log.e("statusMap",statusMap.toString())
            for (adapterClass in statusMap.keys) {
                val status = statusMap[adapterClass]
                // Each status is looked up with a key taken from the same map it is read from.
                Log.e("MyApp", String.format(
                    "Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass, status!!.description, status.latency
                )
                )
            }

        }

        // The path is built from this app's package name, and settingResponce receives the answer.
        MyConstants.DataCategory(this,"/get-app-settings/${this.packageName}", this::settingResponce)

        backup = findViewById(R.id.backup)
        restore = findViewById(R.id.restore)
        vceditor = findViewById(R.id.vceditor)
        settings = findViewById(R.id.settings)
        adView = findViewById(R.id.adView)
        // Asks at launch, before any button is pressed.
        getPermissionToReadUserContacts()
        backup.setOnClickListener {
            // The gate checks write-contacts permission only; read contacts and storage are not
            // checked here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, BackupActivity::class.java))
                // Does nothing when no interstitial has loaded yet.
                showInterstitialAd()
            } else {
                getPermissionToReadUserContacts()
                Toast.makeText(this,"Please allow permission first, Read Contacts permission denied",Toast.LENGTH_SHORT).show()
            }

        }


        settings.setOnClickListener {
            // The settings sheet gets an empty JSON object, not appDetails.
            val modalBottomSheetsettings = BottomSheetSetting(JSONObject("{}"))
            modalBottomSheetsettings.show(supportFragmentManager,"ModalBottomSheet")
        }

        restore.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, RestoreActivity::class.java))
                showInterstitialAd()
            } else {
                getPermissionToReadUserContacts()
                Toast.makeText(this,"Please allow permission first, Read Contacts permission denied",Toast.LENGTH_SHORT).show()

            }

        }

        vceditor.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, VcEditorActivity::class.java))
                showInterstitialAd()
            } else {
                getPermissionToReadUserContacts()
                Toast.makeText(this,"Please allow permission first, Read Contacts permission denied",Toast.LENGTH_SHORT).show()
            }

        }

    }

    /**
     * Shows the waiting interstitial and loads the next one with the same request. If that reload
     * fails, the field stays null and later calls do nothing, because only a successful load sets
     * it again.
     */
    fun showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(this)
            // A shown ad is used up: until the next one loads there is none to show.
            mInterstitialAd = null

            // Reads the interstitial id from the app store under the same key that settingResponce
            // writes into the object it hands to replaceAdbanner.
            InterstitialAd.load(this,ThisApp.store.state.adsbanner.getString("ad_interstitial"), adRequestInter, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e("jordan adError", adError.toString())

                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.e("jordan loded add", interstitialAd.toString())

                    mInterstitialAd = interstitialAd
                }
            })
        }
    }

    /**
     * Asks once for all that is missing: Android answers a request made while another is still
     * open with empty results. Request code 101 (contacts, read first, with storage) is the only
     * one checked in onRequestPermissionsResult; code 104 (storage alone) falls through to super.
     */
    fun getPermissionToReadUserContacts() {
        // If either contacts permission is missing, all three permissions are requested with code
        // 101. Only when both are granted is storage requested alone, with code 104.
        if (ContextCompat
            .checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
        ) {
            this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
            requestPermissions(
                arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),104)
        }
    }



    /**
     * Only code 101 gets its own handling, and only its first result, read contacts, is looked at.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            101 -> {
                // Read contacts comes first in the request made with code 101. Empty results (a
                // cancelled request) count as denied.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    // Shows a toast only; the next button press asks again.
                    Toast.makeText(this, "Read Contacts permission denied", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Expects data.app_details to hold ad_banner, ad_interstitial, ad_native_advance, ad_type and
     * active_ad. A missing key throws a JSONException. Unless ad_type is facebook_ads, each id is
     * split on "/" and its segment at index 1 is reversed and rotated. For example, "x/abcdef/y"
     * gives "fedcba", then "cbafed", so the id becomes "x/cbafed/y".
     */
    fun settingResponce(response: JSONObject){
        val data = response.get("data") as JSONObject
        appDetails = data.getJSONObject("app_details")
        val bannerstringarray = data.getJSONObject("app_details").get("ad_banner").toString()
        val bannerstringarraylist = bannerstringarray.split("/").toMutableList()
        Log.e("jordan ad_type", data.getJSONObject("app_details").get("ad_type").toString())
        Log.e("jordan ad_banner", data.getJSONObject("app_details").get("ad_banner").toString())


        // Reverse the id segment, then move its first three characters to the end
        if (data.getJSONObject("app_details").get("ad_type").toString() != "facebook_ads"){
            // split("") yields empty strings at both ends, so reversing and joining gives the
            // characters in reverse order.
            bannerstringarraylist[1] = bannerstringarraylist[1].split("").reversed().joinToString("")
            val remaining = bannerstringarraylist[1].substring(3, bannerstringarraylist[1].length)
            val firstThree = bannerstringarraylist[1].substring(0, 3)

            // Combine the remaining characters with the first three characters
            bannerstringarraylist[1] = remaining + firstThree
        }


        // The interstitial id goes through the same reverse and rotate as the banner. Neither is
        // wrapped in a try, so an id with no "/" or a segment under three characters throws here.
        val bannerstringarrayinter = data.getJSONObject("app_details").get("ad_interstitial").toString()
        val bannerstringInter = bannerstringarrayinter.split("/").toMutableList()
        if (data.getJSONObject("app_details").get("ad_type").toString() != "facebook_ads"){
            bannerstringInter[1] = bannerstringInter[1].split("").reversed().joinToString("")
            val remaining = bannerstringInter[1].substring(3, bannerstringInter[1].length)
            val firstThree = bannerstringInter[1].substring(0, 3)

            // Combine the remaining characters with the first three characters
            bannerstringInter[1] = remaining + firstThree
        }
        Log.e("ad_banner jordan",bannerstringarraylist.joinToString("/"))
        // active_ad must be an integer string; anything else throws NumberFormatException.
        ThisApp.store.reducer.replaceactiveads(data.getJSONObject("app_details").get("active_ad").toString().toInt())
        val bannerstringarraynative = data.getJSONObject("app_details").get("ad_native_advance").toString()
        val bannerstringnative = bannerstringarraynative.split("/").toMutableList()

        // Only the native id is guarded. With no "/", the list is left unchanged. With "x/ab", the
        // reversal is stored as "x/ba" before substring(3) throws, so the rotation is skipped.
        try {
            if (data.getJSONObject("app_details").get("ad_type").toString() != "facebook_ads"){
                bannerstringnative[1] = bannerstringnative[1].split("").reversed().joinToString("")

                val remaining = bannerstringnative[1].substring(3, bannerstringnative[1].length)
                val firstThree = bannerstringnative[1].substring(0, 3)

                // Combine the remaining characters with the first three characters
                bannerstringnative[1] = remaining + firstThree
            }
        } catch (e: IndexOutOfBoundsException) {

        }
        Log.e("ad_native_advance jordan",  bannerstringnative.joinToString("/"))

        Log.e("active_ad jordan", data.getJSONObject("app_details").get("active_ad").toString())
        Log.e("ad_type jordan",  data.getJSONObject("app_details").get("ad_type").toString())
        // Collects the decoded ids and ad_type under the keys banner, native, ad_interstitial and
        // ad_type for replaceAdbanner.
        val dataadbanner = JSONObject()
        dataadbanner.put("banner" , bannerstringarraylist.joinToString("/"))
        dataadbanner.put("native" , bannerstringnative.joinToString("/"))
        dataadbanner.put("ad_interstitial" , bannerstringInter.joinToString("/"))
        dataadbanner.put("ad_type" , data.getJSONObject("app_details").get("ad_type").toString())
        ThisApp.store.reducer.replaceAdbanner(dataadbanner)
        // The banner is created hidden with the decoded banner id and shows only after a
        // successful load.
        val adViewmain = AdView(this)
        adViewmain.adUnitId = bannerstringarraylist.joinToString("/")
        adViewmain.setAdSize(AdSize.MEDIUM_RECTANGLE)
        adViewmain.visibility = View.GONE

        adViewmain.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Make the banner visible in case it was gone initially.
                adView.visibility = View.VISIBLE
                adViewmain.visibility = View.VISIBLE
            }


            // A failed banner load only logs, so the banner stays hidden.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e("onAdFailedToLoad bannerstringarray",bannerstringarraylist.joinToString("/"))
                Log.e("onAdFailedToLoad bannerstringarray",adError.toString())

            }


            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that covers the screen.
            }
        }

        // Any value other than 1 leaves ads off: no banner is added, no interstitial loads, and
        // adRequestInter stays unassigned.
        if (Integer.parseInt(data.getJSONObject("app_details").get("active_ad").toString())==1){
            adRequestInter = AdRequest.Builder().build()
            InterstitialAd.load(this,dataadbanner.getString("ad_interstitial"), adRequestInter, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e("jordan adError", adError.toString())

                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.e("jordan loded add", interstitialAd.toString())

                    mInterstitialAd = interstitialAd
                }
            })
            val adRequest = AdRequest.Builder().build()
            adViewmain.loadAd(adRequest)
            active_ad = true
            // The banner is added to the container after loadAd has started, and it stays gone
            // until onAdLoaded runs.
            adView.addView(adViewmain)
        }




    }

}
