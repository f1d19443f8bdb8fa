/*
 * Shows a promotional screen whose three buttons open a fixed web article, close the screen, or
 * hand the user to a separate app, with that app's store listing as the fallback. Each handler
 * builds its own intent, and nothing is kept between clicks.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.fbcw

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_ra.R

class SplashFBCWActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_fbcw)

        findViewById<Button>(views.ViewIds.articleButton).setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.orangeobserver.com/article/churches-join-for-bigger-purpose")
            )
            startActivity(browserIntent)
        }

        // finish() ends only this activity, so the user returns to whatever screen started it.
        findViewById<Button>(views.ViewIds.closeButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(views.ViewIds.openAppButton).setOnClickListener {
            val packageName = "com.inpeace.fbcwbrasil.orlando"
            // A null result means no installed package by that name has a launcher activity, which
            // sends the click to the store page.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            } else {
                // App not installed: open its store page instead
                val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    data = Uri.parse("market://details?id=$packageName")
                }
                // If no installed app handles the market scheme, the exception is swallowed and
                // the click does nothing.
                try {
                    startActivity(marketIntent)
                } catch (e: ActivityNotFoundException) {
                    // No app on the device can open the store page.
                }
            }
        }
    }
}
