/*
 * Shows saved playlists as rows that can be focused by touch or by a remote's D-pad. Each row is
 * colored by whether its playlist is active. Selecting a row opens a dialog whose Connect and
 * Remove buttons hand the playlist to the constructor's two callbacks. Callers swap the data
 * through updatePlaylists.
 */
package com.dalnolor.apppro.ui

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.utils.PreferencesManager.XtreamPlaylist

/**
 * The callbacks run only from the dialog buttons, and the adapter never edits its own list, so
 * after a connect or remove the caller must pass fresh data to updatePlaylists.
 */
class PlaylistAdapter(
    private var playlists: List<XtreamPlaylist>,
    private val onConnectClick: (XtreamPlaylist) -> Unit,
    private val onRemoveClick: (XtreamPlaylist) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {

    class PlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val statusIndicator: View = itemView.findViewById(R.id.status_indicator)
        val playlistName: TextView = itemView.findViewById(R.id.playlist_name)
        val playlistUsername: TextView = itemView.findViewById(R.id.playlist_username)
        val playlistStatus: TextView = itemView.findViewById(R.id.playlist_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playlist, parent, false)
        return PlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val playlist = playlists[position]
        
        // The name view gets the username, and the username view is set to an empty string, so a
        // recycled row never keeps text from another playlist.
        holder.playlistName.text = playlist.username
        holder.playlistUsername.text = ""
        
        // Both branches set the text, the text color and the indicator tint, so a reused row that
        // switches between active and saved is fully restyled.
        if (playlist.isActive) {
            holder.playlistStatus.text = "Connected"
            holder.playlistStatus.setTextColor(holder.itemView.context.getColor(R.color.fire_orange))
            holder.statusIndicator.backgroundTintList = 
                holder.itemView.context.getColorStateList(R.color.fire_orange)
        } else {
            holder.playlistStatus.text = "Saved"
            holder.playlistStatus.setTextColor(holder.itemView.context.getColor(R.color.white))
            holder.statusIndicator.backgroundTintList = 
                holder.itemView.context.getColorStateList(R.color.white)
        }
        
        // Make items focusable for touch and remote
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        
        // Click to show options - works for both touch and remote
        holder.itemView.setOnClickListener {
            // The closure captures the playlist bound at this position, and each rebind replaces
            // the listener with one for the row's new playlist.
            showPlaylistDialog(holder.itemView.context, playlist)
        }
        
        // Also support D-pad center and Enter keys
        holder.itemView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        showPlaylistDialog(holder.itemView.context, playlist)
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }
    
    /**
     * Cancel has no listener and only closes the dialog.
     */
    private fun showPlaylistDialog(context: Context, playlist: XtreamPlaylist) {
        AlertDialog.Builder(context)
            .setTitle(playlist.username)
            .setMessage("Choose an action for this playlist:")
            .setPositiveButton("Connect") { _, _ ->
                onConnectClick(playlist)
            }
            .setNegativeButton("Remove") { _, _ ->
                onRemoveClick(playlist)
            }
            .setNeutralButton("Cancel", null)
            .show()
    }

    override fun getItemCount(): Int = playlists.size

    /**
     * notifyDataSetChanged rebinds every visible row against the new list reference.
     */
    fun updatePlaylists(newPlaylists: List<XtreamPlaylist>) {
        playlists = newPlaylists
        notifyDataSetChanged()
    }
}
