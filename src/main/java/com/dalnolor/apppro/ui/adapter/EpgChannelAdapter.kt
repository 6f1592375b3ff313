/*
 * Builds a programme guide with one row per channel: the channel's logo and name followed by a run
 * of programme cards. Each bind looks up the channel's programmes in the map by its id as a
 * string. When none are found, it generates six one-hour sample programmes from the current time,
 * with titles, descriptions and categories from fixed tables indexed by row position. Programme
 * cards are inflated anew on every bind after the row's container is emptied, and each card shows
 * times, duration and a live marker and reports clicks to the callback.
 */
package com.dalnolor.apppro.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.EpgProgram

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EpgChannelAdapter(
    private val channels: List<Channel>,
    private val epgData: Map<String, List<EpgProgram>>,
    private val onProgramClick: (EpgProgram) -> Unit
) : RecyclerView.Adapter<EpgChannelAdapter.EpgChannelViewHolder>() {

    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_epg_channel_row, parent, false)
        return EpgChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpgChannelViewHolder, position: Int) {
        val channel = channels[position]
        // Map keys are strings, so a channel with id 42 is looked up as "42"; a missing key yields
        // an empty list, which bind replaces with sample programmes.
        val programs = epgData[channel.id.toString()] ?: emptyList()
        holder.bind(channel, programs)
    }

    override fun getItemCount() = channels.size

    inner class EpgChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val channelLogo: ImageView = itemView.findViewById(R.id.channel_logo)
        private val channelName: TextView = itemView.findViewById(R.id.channel_name)
        private val programsContainer: LinearLayout = itemView.findViewById(R.id.programs_container)

        fun bind(channel: Channel, programs: List<EpgProgram>) {
            // Bind channel info
            channelName.text = channel.name

            if (!channel.logo.isNullOrEmpty()) {
                Glide.with(itemView.context)
                    .load(channel.logo)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .error(R.drawable.ic_launcher_foreground)
                    .into(channelLogo)
            } else {
                // Clearing cancels any load a recycled holder still has running, so a late image
                // for another channel cannot replace the default icon set next.
                Glide.with(itemView.context).clear(channelLogo)
                channelLogo.setImageResource(R.drawable.ic_launcher_foreground)
            }

            // Clear existing program views
            programsContainer.removeAllViews()

            // If no programs from EPG data, create demo programs
            val programsToShow = if (programs.isNotEmpty()) programs else createDemoPrograms()

            // Add program views
            programsToShow.forEach { program ->
                val programView = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.item_epg_program, programsContainer, false)

                // Each card is inflated without attaching and then added in list order after the
                // container was emptied above, so a recycled row shows only this channel's
                // programmes and not those of the row it showed before.
                bindProgramView(programView, program)
                programsContainer.addView(programView)
            }
        }

        /**
         * Fills one programme card from its start and end epoch milliseconds; each view lookup
         * uses a safe call, so a card layout without one of these views simply skips that field.
         */
        private fun bindProgramView(programView: View, program: EpgProgram) {
            // Format time
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Times print in the device's default time zone as 24-hour HH:mm, so a programme from
            // 18:30 to 20:00 reads "18:30 - 20:00".
            val startTime = timeFormat.format(Date(program.startTime))
            val endTime = timeFormat.format(Date(program.endTime))

            // Bind program info
            programView.findViewById<TextView>(R.id.program_time)?.text = "$startTime - $endTime"
            programView.findViewById<TextView>(R.id.program_title)?.text = program.title
            programView.findViewById<TextView>(R.id.program_category)?.text = program.category

            // Calculate duration
            val durationMinutes = (program.endTime - program.startTime) / (60 * 1000)
            // The duration is in whole minutes, truncated: 5,400,000 ms gives 90min, and 5,430,000
            // ms also gives 90min.
            programView.findViewById<TextView>(R.id.program_duration)?.text = "${durationMinutes}min"

            // Show/hide live indicator
            val currentTime = System.currentTimeMillis()
            // Both ends are inclusive. The first sample programme starts when the list is built,
            // just before this check, so it shows the live marker.
            val isLive = currentTime >= program.startTime && currentTime <= program.endTime
            programView.findViewById<View>(R.id.live_indicator)?.visibility =
                if (isLive) View.VISIBLE else View.GONE

            // Click listener
            programView.setOnClickListener {
                // The callback receives the EpgProgram itself, including sample programmes, whose
                // ids take the form position_index.
                onProgramClick(program)
            }
        }

        // Create demo programs if no EPG data available
        private fun createDemoPrograms(): List<EpgProgram> {
            // Every slot is cloned from this single Calendar reading, so the six programmes run
            // back to back: at 14:20 they cover 14:20–15:20 through 19:20–20:20.
            val calendar = Calendar.getInstance()
            val programs = mutableListOf<EpgProgram>()
            // The row position indexes both the channel list and the sample tables, so each row's
            // sample names depend on its place in the list rather than on the channel.
            val currentPosition = adapterPosition

            // Demo programs for 6 hours
            for (i in 0..5) {
                val startTime = calendar.clone() as Calendar
                // Cloning before add leaves the base calendar untouched, so slot i starts i hours
                // after it and ends one hour later.
                startTime.add(Calendar.HOUR_OF_DAY, i)
                val endTime = startTime.clone() as Calendar
                endTime.add(Calendar.HOUR_OF_DAY, 1)

                // Each sample gets a random rating of 3.0, 4.0 or 5.0, drawn anew on every call.
                programs.add(
                    EpgProgram(
                        id = "${currentPosition}_$i",
                        channelId = channels[currentPosition].id.toString(),
                        title = getDemoTitle(currentPosition, i),
                        description = getDemoDescription(currentPosition, i),
                        startTime = startTime.timeInMillis,
                        endTime = endTime.timeInMillis,
                        category = getDemoCategory(currentPosition, i),
                        rating = (3..5).random().toFloat(),
                        imageUrl = ""
                    )
                )
            }
            return programs
        }

        /**
         * Picks a sample title from a table of ten channel rows with six slots each.
         */
        private fun getDemoTitle(channelIndex: Int, programIndex: Int): String {
            val demoTitles = listOf(
                listOf("BBC News", "BBC Breakfast", "BBC Drama", "BBC Sport", "BBC Nature", "BBC Tonight"),
                listOf("CNN Live", "CNN Morning", "CNN Movies", "CNN Sports", "CNN Docs", "CNN Evening"),
                listOf("Sky News", "Sky AM", "Sky Cinema", "Sky Sports", "Sky Nature", "Sky Tonight"),
                listOf("Fox News", "Fox Morning", "Fox Movies", "Fox Sports", "Fox Docs", "Fox Prime"),
                listOf("ESPN News", "ESPN AM", "ESPN Films", "ESPN Live", "ESPN Classic", "ESPN Night"),
                listOf("Discovery News", "Discovery AM", "Discovery Films", "Discovery Sports", "Discovery Wild", "Discovery PM"),
                listOf("National Geographic", "Nat Geo AM", "Nat Geo Films", "Nat Geo Sports", "Nat Geo Wild", "Nat Geo PM"),
                listOf("History Channel", "History AM", "History Films", "History Sports", "History Docs", "History PM"),
                listOf("Comedy Central", "Comedy AM", "Comedy Films", "Comedy Sports", "Comedy Shows", "Comedy PM"),
                listOf("MTV News", "MTV Morning", "MTV Movies", "MTV Music", "MTV Shows", "MTV Night")
            )

            // Both indices wrap by the table sizes: row 12 uses table 2, and a slot of 7 would use
            // entry 1.
            val channelIndex = channelIndex % demoTitles.size
            val programIndex = programIndex % demoTitles[channelIndex].size
            return demoTitles[channelIndex][programIndex]
        }

        /**
         * Uses the same ten-by-six shape and wrapping as the title table, so the description at
         * one index matches the title at that index.
         */
        private fun getDemoDescription(channelIndex: Int, programIndex: Int): String {
            val descriptions = listOf(
                listOf("Breaking news from BBC", "Morning show on BBC", "BBC drama series", "BBC sports coverage", "BBC nature documentary", "BBC evening news"),
                listOf("CNN breaking news", "CNN morning briefing", "CNN movie premiere", "CNN sports update", "CNN documentary", "CNN evening report"),
                listOf("Sky news updates", "Sky morning show", "Sky cinema premiere", "Sky sports live", "Sky nature show", "Sky tonight news"),
                listOf("Fox news alert", "Fox morning program", "Fox movie night", "Fox sports center", "Fox documentary", "Fox prime time"),
                listOf("ESPN sports news", "ESPN morning show", "ESPN original film", "ESPN live sports", "ESPN classic games", "ESPN night coverage"),
                listOf("Discovery breaking", "Discovery morning", "Discovery films", "Discovery adventure", "Discovery wildlife", "Discovery evening"),
                listOf("Nat Geo explorer", "Nat Geo morning", "Nat Geo films", "Nat Geo adventure", "Nat Geo wild", "Nat Geo tonight"),
                listOf("History channel", "History morning", "History films", "History sports", "History docs", "History prime"),
                listOf("Comedy Central", "Comedy morning", "Comedy films", "Comedy sports", "Comedy shows", "Comedy night"),
                listOf("MTV breaking", "MTV morning", "MTV movies", "MTV music videos", "MTV reality shows", "MTV late night")
            )

            val channelIndex = channelIndex % descriptions.size
            val programIndex = programIndex % descriptions[channelIndex].size
            return descriptions[channelIndex][programIndex]
        }

        /**
         * Categories follow the same layout and wrapping, so category [2][3] sits in the same slot
         * as title [2][3] and description [2][3].
         */
        private fun getDemoCategory(channelIndex: Int, programIndex: Int): String {
            val categories = listOf(
                listOf("News", "Morning Show", "Drama", "Sports", "Nature", "News"),
                listOf("Breaking News", "Talk Show", "Movie", "Sports", "Documentary", "News"),
                listOf("Live News", "Morning TV", "Cinema", "Live Sports", "Wildlife", "Evening News"),
                listOf("News Alert", "Morning Show", "Action Movie", "Sports Center", "Documentary", "Prime Time"),
                listOf("Sports News", "Morning ESPN", "Sports Film", "Live Game", "Sports Classic", "Sports Tonight"),
                listOf("Science News", "Discovery AM", "Adventure Film", "Extreme Sports", "Nature Doc", "Discovery PM"),
                listOf("Explorer", "Nat Geo AM", "Adventure", "Expedition", "Wild Animals", "Nat Geo PM"),
                listOf("History", "History AM", "Historical Film", "Sports History", "War Documentary", "History PM"),
                listOf("Comedy", "Comedy AM", "Comedy Film", "Comedy Sports", "Stand-up", "Comedy PM"),
                listOf("Music News", "MTV AM", "Music Film", "Music Sports", "Reality TV", "MTV Night")
            )

            val channelIndex = channelIndex % categories.size
            val programIndex = programIndex % categories[channelIndex].size
            return categories[channelIndex][programIndex]
        }
    }
}
