package com.selmedex.pleasebutton.viewmodels

import android.media.MediaPlayer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selmedex.pleasebutton.recorder.Recorder

/**
 * Activity-scoped state of the recorder screen, so a rebuilt fragment view can resume the
 * recording or the playback it was showing.
 */
class MainActivityViewModel : ViewModel() {
    /**
     * lateinit: reading it before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var recorder: Recorder

    /** Seconds recorded so far, one per timer tick. */
    var progress: Int = 0

    var mPlayer: MediaPlayer? = null

    /** Seconds played so far by mPlayer. */
    var mediaDuration: Int = 0

    var isRecordingPlaying: Boolean = false

    /** True while a recording is running, so the recorder is kept across view rebuilds. */
    var isAlreadyRecorderEnabled: Boolean = false

    /** One more than the number of stored recordings: the number of the next saved file. */
    var totalCount: Int = 0

    /** The latest peak amplitude reported by the recorder. */
    val visualizerProgress = MutableLiveData<Int>()
}
