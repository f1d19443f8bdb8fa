package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import views.ViewIds
import sharing.LinkShare

class NewPlanoTexto : AppCompatActivity() {
  private var audioReady = false

    private var textColor: Int? = null
    private var verseCount: Int? = null

    var dbSize = 0//кол-во книг - размер банка данных


    private var bookAbbrev: String? = null


    private var context: Context? = null

    lateinit var bookNames2 : Array<String>




    private var bookCode = "01O"


    // Refreshes the plan list and scrolls to the selected chapter when requested
    inner class CarregaBancoTask : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            progressBar.setVisibility(View.VISIBLE)
            Log.v(TAG, "CarregaBanco onPreExecute")


            // The list is emptied on the UI thread here and only refreshed in onPostExecute, since
            // doInBackground does no work.
            sections!!.clear()

        }

        override fun doInBackground(vararg voids: Void): String? {

            return "ok"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try{
                Log.v("planos", "1")
                val sectionCount1 = sectionCount
                if (bookCursor != null) {
                    // Read the count before closing the cursor. With no cursor the size is 0.
                    dbSize = bookCursor!!.getCount()
                    bookCursor!!.close()
                }else{

                    dbSize=0

                }
                if(verseCursor!=null) {
                    verseCursor!!.close()
                }

                Log.v("planos", "2")

                fileStore!!.notifyDataSetChanged()

                // This inner try lets a failed scroll still reach the line that hides the progress
                // bar.
                try {
                    if (scrollFlag != null && scrollFlag == 1) {

                        Log.v("planos",""+selectedChapter)
                        val min = 0
                        val max = chapterCount
                        // selectedChapter is 1-based, so only 1 through chapterCount scroll. The
                        // list position is one less, for example chapter 3 scrolls to position 2.
                        if (selectedChapter in (min + 1)..max) {

                            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(this@NewPlanoTexto) {
                                override fun getVerticalSnapPreference(): Int {
                                    // SNAP_TO_START brings the target row to the top of the list
                                    // rather than just into view.
                                    return SNAP_TO_START
                                }
                            }
                            Log.v("planos",""+selectedChapter)
                            smoothScroller.targetPosition = selectedChapter - 1
                            val recyclerView: RecyclerView = findViewById(ViewIds.planRecycler)

                            recyclerView.getLayoutManager()!!.startSmoothScroll(smoothScroller)
                        }
                    }
                    Log.v("planos", "5")
                    // Reset after any scroll attempt, whether or not a scroll ran.
                    readingPage=0

                } catch (e: Exception) {
                }
                Log.v("planos", "3")
                progressBar.setVisibility(View.GONE)
            }catch (e: Exception){
            }}
    }


    companion object {
        private val TAG = NewPlanoTexto::class.java.simpleName

        fun getBookCount(): Int {
            return maxItems
        }
    }

    // Shares a link to the current reading together with the given text
    inner class ParseTextTask : AsyncTask<String, String, String>() {
        private var progressDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@NewPlanoTexto)
            progressDialog!!.setMessage(getString(R.string.share_dialog))
            progressDialog!!.setIndeterminate(false)
            // The dialog cannot be dismissed by the user; it stays up until onPostExecute
            // dismisses it.
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        override fun doInBackground(vararg sharetext: String): String {
            // dayIndex is 0-based but the link carries it 1-based, for example dayIndex 0 ends the
            // link with "/1". Only the first share text is used.
            val s1 = "https://reading-plans.example/app/"+versionCode+"/"+bookId+"/"+sectionCount+"/"+(dayIndex!!+1)
            val uri = Uri.parse(s1)
            val shareContent = LinkShare.Builder()
                .setLink(uri)
                .setText(sharetext[0])
                .build()
            shareDialog.show(shareContent)
            return "Done!"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            progressDialog!!.dismiss()
        }
    }




}
