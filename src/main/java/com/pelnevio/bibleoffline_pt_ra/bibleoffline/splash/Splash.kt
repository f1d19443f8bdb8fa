package com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity

/**
 * The launcher. It hands what it was given (the widgets' livrow/capw/verw or classw, a link) to the
 * main screen; both "escolheumenu" layouts open YourAppMainActivity.
 */
class Splash : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val main = Intent(this, YourAppMainActivity::class.java)
        intent.extras?.let { main.putExtras(it) }
        main.data = intent.data
        startActivity(main)
        finish()
    }
}
