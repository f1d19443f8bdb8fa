package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.VideoItem
import com.pelnevio.bibleoffline_pt_ra.R
import views.ViewIds

/** One video_item row per video (title and description); a tap reports the video and its position. */
class VideoAdapter(
    private val videos: List<VideoItem>,
    private val context: Context,
    private val clickListener: (VideoItem, Int) -> Unit
) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.video_item, parent, false))

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val video = videos[position]
        holder.itemView.findViewById<TextView>(ViewIds.titleText).text = video.tituloLabel
        holder.itemView.findViewById<TextView>(ViewIds.subtitleText).text = video.commentLabel
        holder.itemView.setOnClickListener { clickListener(video, position) }
    }

    override fun getItemCount() = videos.size
}
