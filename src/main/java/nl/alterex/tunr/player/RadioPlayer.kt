package nl.alterex.tunr.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

/**
 * Makes skip buttons channel up/down. Stations wrap around the queue, episodes step
 * through it and stop at its ends. With more than one item the skip commands are
 * always offered.
 */
internal class RadioPlayer(player: Player) : ForwardingPlayer(player) {

    override fun seekToNext() = step(+1)

    override fun seekToPrevious() = step(-1)

    override fun seekToNextMediaItem() = step(+1)

    override fun seekToPreviousMediaItem() = step(-1)

    private fun step(direction: Int) {
        val count = mediaItemCount
        val isEpisode = currentMediaItem?.mediaId.isEpisodeId()
        if (isEpisode) {
            // Episodes step through the queue without wrapping.
            val target = currentMediaItemIndex + direction
            // Stepping back from the first episode, or having nothing else queued, restarts the
            // current one instead of moving.
            if (target < 0 || count <= 1) {
                seekTo(0L) // restart the current episode
                return
            }
            // Past the last episode nothing happens; episodes never wrap to the start.
            if (target >= count) return // end of queue
            seekToDefaultPosition(target)
            if (!playWhenReady) play()
            return
        }
        if (count <= 1) return
        // Adding count before the second modulo keeps the index non-negative: with 5 items at
        // index 0 going back, (-1 % 5 + 5) % 5 = 4.
        val target = ((currentMediaItemIndex + direction) % count + count) % count
        // seekToDefaultPosition, not seekTo: on HLS live the default position is the
        // live edge, so skipping lands at "now" like a real tuner instead of somewhere
        // inside the buffered window.
        seekToDefaultPosition(target)
        // Tuning to another station should play it.
        if (!playWhenReady) play()
    }

    override fun getAvailableCommands(): Player.Commands {
        val commands = super.getAvailableCommands()
        // Nothing to skip to: keep the wrapped player's commands as they are.
        if (mediaItemCount <= 1) return commands
        return commands.buildUpon()
            .addAll(
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            )
            .build()
    }

    /** For each listener, the one that tells it the commands above, added right after it. */
    private val commandListeners = HashMap<Player.Listener, Player.Listener>()

    // ForwardingPlayer passes on the wrapped player's own commands when they change; each listener
    // then hears the ones above, so the session's controllers keep the skip commands.
    override fun addListener(listener: Player.Listener) {
        super.addListener(listener)
        val commands = object : Player.Listener {
            override fun onAvailableCommandsChanged(c: Player.Commands) = listener.onAvailableCommandsChanged(availableCommands)
        }
        commandListeners[listener] = commands
        wrappedPlayer.addListener(commands)
    }

    override fun removeListener(listener: Player.Listener) {
        super.removeListener(listener)
        commandListeners.remove(listener)?.let(wrappedPlayer::removeListener)
    }

    /**
     * Routed through availableCommands so the skip commands added above are also reported here.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        command in availableCommands
}
