package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.ProgressDialog
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.facebook.share.model.ShareLinkContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class TextoBiblicoActivity : AppCompatActivity() {

    private var book: String? = null
    private var chapter2: Int? = null
    private var book2: String? = null
    lateinit var bookNames: Array<String>

    private var chapterTitle: String? = null
    private var bookAbbrev: String? = null

    private var fontIndex = 1
    private var typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)

    private var audioEnabled: Boolean = false
    lateinit var numbers: Array<Int?>
    private var audioVerseLimit: Int = 0

    companion object {
        private val logTag: String = TextoBiblicoActivity::class.java.simpleName
    }

    inner class BackgroundLoadTask : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()

            getProgressBar().visibility = View.VISIBLE
            Log.v(logTag, "CarregaBanco onPreExecute")
            // The verse list is cleared before the adapter is notified in onPostExecute.
            getVerses(this@TextoBiblicoActivity)!!.clear()
        }

        // Can access UI thread here
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {

                Log.v("planos", "1")
                if (getChapterNumber() == null) {
                    setVerseStart(1)
                }

                if (getVerseCursor() != null) {
                    // The count is read before close, because a closed cursor can no longer be
                    // queried.
                    setNoteIndex(getVerseCursor()!!.count)
                    getVerseCursor()!!.close()
                } else
                    setNoteIndex(0)

                if (getNoteCursor() != null)
                    getNoteCursor()!!.close()


                Log.v("planos", "2")

                // can access UI thread here
                val adapter: RecyclerView.Adapter<*> = getSubscription(this@TextoBiblicoActivity)!!
                adapter.notifyDataSetChanged()

                try {
                    val chapterNumber2: Int? = getChapterNumber2()
                    if (chapterNumber2 == 1) {

                        Log.v("planos", getFontIndex().toString())
                        if (getFontIndex() > 0 && getFontIndex() <= getColorCount()) {
                            // Scrolls the list so that the target item ends up at the top
                            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(this@TextoBiblicoActivity) {
                                // Aligns the target item with the top of the list instead of the
                                // nearest edge.
                                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
                            }

                            Log.v("planos", getFontIndex().toString())
                            // fontIndex is 1-based here, so 3 targets adapter position 2. The
                            // range check above keeps the position between 0 and getColorCount() -
                            // 1.
                            smoothScroller.setTargetPosition(getFontIndex() - 1)

                            val layoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager

                            layoutManager!!.startSmoothScroll(smoothScroller)
                        }
                    }

                    Log.v("planos", "5")
                    setChapterNumber(0)
                } catch (e: Exception) {

                }

                Log.v("planos", "3")
                // can access UI thread here
                getProgressBar().visibility = View.GONE

            } catch (e: Exception) {

            }

        }

        /**
         * No work runs off the UI thread. The refresh all happens in onPreExecute and
         * onPostExecute.
         */
        override fun doInBackground(vararg params: Void): String {
            return ""
        }
    }

    inner class Mp3DownloadTask : AsyncTask<String, String, String>() {

        private var progressDialog: ProgressDialog? = null
        private var skipped: Boolean = false
        private var progress: Int = 0

        /**
         * Background Async Task to download file
         */
        override fun doInBackground(vararg aurl: String): String? {
            var count = 0
            try {

                val url = URL(aurl[0])
                val connection = url.openConnection()
                connection.connect()

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                val fileLength = connection.contentLength

                Log.d("ANDRO_ASYNC", "Lenght of file: " + fileLength)

                // download the file
                if (fileLength >= 1000) {
                    // Only a reported length of at least 1000 bytes is downloaded. An unknown
                    // length (-1) or a smaller one sets skipped instead.
                    Log.v("ANDRO_ASYNC", "Entrei no if " + fileLength)

                    val input = BufferedInputStream(url.openStream())
                    val folder = getExternalFilesDir(null)!!.path + "/" + packageName + "/" + getVersionId() + "/mp3/"
                    // The directory must exist before FileOutputStream opens the file below, or
                    // opening it throws.
                    File(folder).mkdirs()
                    // This path repeats the folder built above plus "<book>_<chapter>.mp3", so
                    // both must change together.
                    val output = FileOutputStream(getExternalFilesDir(null)!!.path + "/" + packageName + "/" + getVersionId() + "/mp3/" + getBookName() + "_" + getChapterNumber() + ".mp3")

                    val data = ByteArray(1024)

                    // Reads the next chunk and remembers how many bytes it holds
                    fun readChunk(): Int {
                        // count is stored as a side effect so the loop body adds and writes the
                        // same number of bytes that read returned. The value is -1 at end of
                        // stream.
                        count = input.read(data)
                        return count
                    }

                    var total: Long = 0

                        while (readChunk() != -1) {
                            // total is a Long so total * 100 cannot overflow Int on large files.
                            // For example, 512000 of 1024000 bytes publishes "50". The fileLength
                            // >= 1000 check above also keeps this division from dividing by zero
                            // or by -1.
                            total += count.toLong()

                            // publishing the progress....

                            publishProgress("" + (total * 100 / fileLength).toInt())

                            output.write(data, 0, count)
                        }


                    output.flush()

                    // closing streams

                    output.close()
                    input.close()


                } else {
                    skipped = true
                }
            } catch (e: Exception) {

            }


            // The result is always null. onPostExecute still calls showAudioHint and startAudio
            // after a skip or after a caught exception.
            return null
        }

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@TextoBiblicoActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setCancelable(true)
            // Keeps the screen on while the dialog is showing, so the device does not sleep during
            // the download.
            progressDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            progressDialog!!.setMessage(this@TextoBiblicoActivity.getString(R.string.download))
            progress = 0;
            if (progressDialog != null)
                progressDialog!!.show()
            progressDialog!!.setOnCancelListener { }
        }

        /**
         * After completing background task
         * Dismiss the progress dialog *
         */
        override fun onPostExecute(s: String?) {
            // dismiss the dialog after the file was downloaded
            try {
                progressDialog!!.dismiss();
            } catch (e: Exception) {
            }

            showAudioHint(this@TextoBiblicoActivity)
            startAudio(this@TextoBiblicoActivity)

        }

        /**
         * Cancelling the Async Task
         */
        override fun onCancelled(s: String?) {
            try {
                progressDialog!!.dismiss();
            } catch (e: Exception) {
            }
        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg progress: String) {
            Log.d("ANDRO_ASYNC", progress[0])

            try {
                // The value is the percentage string published from doInBackground. A value that
                // fails to parse is ignored.
                progressDialog!!.progress = Integer.parseInt(progress[0])
            } catch (e: Exception) {

            }
        }


    }

    inner class FacebookShareTask : AsyncTask<String, String, String>() {

        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: String): String? {

            // The chapter position is sent as getPageIndex() + 1, so index 0 appears as 1 in the
            // link.
            val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://scripture-share.example/app/" + getVersionId() + "/" + getBookName()
                            + "/" + getChapterNumber() + "/" + (getPageIndex()!! + 1)))
                    .setQuote(params[0])
                    .build()

            getShareDialog().show(content)

            return "Done!"
        }

        override fun onPostExecute(result: String) {
            // finally dismiss the dialog
            super.onPostExecute(result)
            progressDialog!!.dismiss()
        }

        // onPreExecute shows the progress dialog
        override fun onPreExecute() {
            super.onPreExecute()

            progressDialog = ProgressDialog(this@TextoBiblicoActivity)
            progressDialog!!.setMessage(getString(R.string.share_dialog))
            progressDialog!!.setIndeterminate(false)
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
    }
}
