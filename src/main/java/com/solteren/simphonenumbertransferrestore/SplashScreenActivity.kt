package com.solteren.simphonenumbertransferrestore

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask

class SplashScreenActivity : AppCompatActivity() {
    private val timer = Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TimerTask runs on a background thread after 2000 ms.
        timer.schedule(object : TimerTask() {
            override fun run() {
                startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
                // Removes the splash, so Back does not return to it.
                finish()
            }
        }, 2000)
    }

    // Leaving the splash before its 2 s are up leaves the app: the main screen is not started.
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }
}
