/*
 * Maps a 0..100 slider position to the shared player's volume, e.g. 50 gives 0.5; nothing happens
 * when no player exists.
 */
package com.quavilin.broadcast

import android.widget.SeekBar

internal class VolumeSeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        LinkService.player?.volume = progress / 100f
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
