/*
 * Records a short audio clip, shows a one-minute timer ring and an amplitude visualizer while
 * recording, then lets the user play the clip back, save it to the sound database behind an
 * interstitial ad, or discard it. The recorder, media player, second counters and the flags
 * isAlreadyRecorderEnabled and isRecordingPlaying live in the activity-scoped
 * MainActivityViewModel, so they survive the view being rebuilt. Two runnables on one main-thread
 * handler drive the recording timer and the playback seek bar. onViewCreated must run initViews
 * before initListener and initializeRecorder, because model is only assigned at the end of
 * initViews.
 */
package com.selmedex.pleasebutton.fragment

import android.app.ProgressDialog
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.applovin.sdk.AppLovinSdkUtils
import com.selmedex.pleasebutton.R
import com.selmedex.pleasebutton.RecordingActivity
import com.selmedex.pleasebutton.db.AppDatabase
import com.selmedex.pleasebutton.db.Sounds
import com.selmedex.pleasebutton.recorder.Recorder
import com.selmedex.pleasebutton.utils.checkAudioPermission
import com.selmedex.pleasebutton.utils.checkWritePermission
import com.selmedex.pleasebutton.utils.formatAsTime
import com.selmedex.pleasebutton.utils.recordFile
import com.selmedex.pleasebutton.viewmodels.MainActivityViewModel
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.imn.iivisu.RecorderVisualizer
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import java.io.File
import java.io.IOException

class StartRecordingFragment : Fragment() {
    /**
     * Activity-scoped, assigned in initViews; the runnables, listeners and lifecycle callbacks all
     * read it, so none of them may run before initViews.
     */
    private lateinit var model: MainActivityViewModel
    var micBackGround: CheckBox? = null
    var checkboxPlayer: CheckBox? = null
    var progressBar: CircularProgressBar? = null
    var mediaProgress: SeekBar? = null
    var txtMicStatus: TextView? = null
    var tvRecordingTime: TextView? = null
    var tvPleasestartyour: TextView? = null
    var imageViewMic: ImageView? = null
    var imageViewPlay: ImageView? = null
    var playerView: ConstraintLayout? = null
    var ivOk: ImageView? = null
    var ivCross: ImageView? = null
    var visualizer: RecorderVisualizer? = null
    var textViewDuration: TextView? = null
    var textViewCurrentDuration: TextView? = null
    var groupSaveStop: Group? = null

    private var isRecording: Boolean = false

    /**
     * Bound to the main looper, so both runnables can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Ticks once per second while recording, with model.progress counting elapsed seconds.
     * Starting from 0, the 59th tick sets progress to 59 and the next tick takes the else branch,
     * so a recording stops on its own after about 60 seconds.
     */
    var repeatTask: Runnable = object : Runnable {
        override fun run() {
            if (model.progress < 59) {
                model.progress++
                progressBar?.progress = model.progress.toFloat()
                handler.postDelayed(this, 1000L)
                tvRecordingTime?.text = model.recorder.currentTime.formatAsTime()
            } else {
                // At the cap, both the recorder and the fragment's recording UI are stopped, just
                // as a manual stop would do.
                tvRecordingTime?.text = "00:00"
                micBackGround?.isChecked = false
                model.recorder.stopRecording()
                stopRecording()
            }
        }
    }

    /**
     * While the player is playing, it adds one to mediaDuration and moves the seek bar by one unit
     * per second; startPlaying sets the bar's max in seconds. It reposts itself even when nothing
     * is playing, so it keeps running until stopPlaying or onDestroy removes it.
     */
    var everySec: Runnable = object : Runnable {
        override fun run() {
            if (model.mPlayer != null && model.mPlayer!!.isPlaying) {
                model.mediaDuration += 1
                mediaProgress?.progress = model.mediaDuration
            }
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Returns whole seconds, truncated; a missing file gives 0. For example, a 7450 ms duration
     * gives 7. The retriever is released once the duration is read.
     */
    private fun getDuration(path: String): Int {
        if (!File(path).exists()) return 0
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)
        val seconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt() / 1000
        retriever.release()
        return seconds
    }

    /**
     * Formats seconds as "MM:SS". For example, 75 gives "01:15"; hours are dropped by the % 3600.
     */
    private fun formatSeconds(d: Int): String {
        val minutes: Int = d % 3600 / 60
        val seconds: Int = d % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Switches to the recorder layout only when no clip is waiting for playback; otherwise it
     * hands off to showPlayerView. startRecording clears the flag first, so calls from there
     * always take the recorder branch.
     */
    private fun hidePlayerView() {
        if (!model.isRecordingPlaying) {
            groupSaveStop?.visibility = View.GONE
            imageViewPlay?.setImageResource(R.drawable.ic_play)
            model.isRecordingPlaying = false
            stopPlaying()
            micBackGround?.visibility = View.VISIBLE
            txtMicStatus?.visibility = View.VISIBLE
            checkboxPlayer?.visibility = View.GONE
            playerView?.visibility = View.GONE
            imageViewPlay?.visibility = View.GONE
            imageViewMic?.visibility = View.VISIBLE

            progressBar?.visibility = View.VISIBLE
        } else {
            showPlayerView()
        }
    }

    /**
     * Kept so that showProgressDialog and hideProgressDialog can dismiss the dialog currently
     * showing.
     */
    private var progressDialog: ProgressDialog? = null

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
    }

    private fun initListener() {
        // Save stops recording and resets the UI, then renames recordFile to "My Sound N.wav" in
        // the cache dir. N is totalCount, which the sounds observer keeps at the row count plus
        // one, so three saved sounds give "My Sound 4.wav".
        ivOk?.setOnClickListener {
            model.recorder.stopRecording()
            stopRecording()
            model.isRecordingPlaying = false
            hidePlayerView()
            resetAllView()
            micBackGround?.isChecked = false
            val file = requireContext().recordFile
            if (file.exists()) {
                val newFile =
                    File(requireContext().cacheDir, "My Sound ${model.totalCount}" + ".wav")
                file.renameTo(newFile)
                // renameTo can fail without throwing, so the row is inserted only when the renamed
                // file is really there.
                if (newFile.exists()) {
                    val sound = Sounds()
                    sound.path = newFile.absolutePath
                    sound.name = newFile.nameWithoutExtension
                    AppDatabase.getInstance(context).soundDao().insertSound(sound)
                    try {
                        // The ad loads asynchronously, so the dialog shown next stays up until
                        // onFinished dismisses it and moves to the list. onFinished runs whether
                        // the ad is dismissed, fails to show or fails to load.
                        showInterstitialAd {
                            hideProgressDialog()
                            (requireActivity() as RecordingActivity).moveTORecordingListFragment()
                        }
                        showProgressDialog(R.string.save_sound_message)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            groupSaveStop?.visibility = View.GONE
        }

        // Discard runs the same teardown as Save, but deletes the recorded file instead of storing
        // it.
        ivCross?.setOnClickListener {
            model.recorder.stopRecording()
            stopRecording()
            model.isRecordingPlaying = false
            hidePlayerView()
            resetAllView()
            micBackGround?.isChecked = false
            requireContext().recordFile.delete()
            groupSaveStop?.visibility = View.GONE
        }

        checkboxPlayer?.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (compoundButton?.isPressed == true) {
                if (isChecked) {
                    imageViewPlay?.setImageResource(R.drawable.ic_pause)
                    // Reset so that everySec counts the new playback from zero.
                    model.mediaDuration = 0
                    startPlaying(true)
                } else {
                    imageViewPlay?.setImageResource(R.drawable.ic_play)
                    stopPlaying()
                }
            }
        }

        micBackGround?.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (compoundButton?.isPressed == true) {
                isRecording = isChecked
                val permissionToRecordAccepted = if (requireActivity().checkAudioPermission(AUDIO_PERMISSION_REQUEST_CODE))
                    requireActivity().checkWritePermission(1)
                else false

                if (permissionToRecordAccepted) {
                    // toggleRecording relies on the recorder's own state matching the checkbox,
                    // which is why every stop path also unchecks micBackGround.
                    model.recorder.toggleRecording()

                    if (isChecked) {
                        model.progress = 0

                        //start handler to update UI at regular intervals
                        handler.removeCallbacks(repeatTask)
                        handler.postDelayed(repeatTask, 1000L)

                        startRecording()
                    } else {
                        stopRecording()
                    }
                } else {
                    micBackGround?.isChecked = false
                }
            }
        }

        mediaProgress?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Recordings stop at about 60 seconds, so the label is only updated for values
                // below 60.
                if (progress < 60)
                    textViewCurrentDuration?.text = formatSeconds(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun initViews(view: View) {
        // Every view is nullable and looked up by id here; the rest of the class uses ?. so that a
        // missing view is skipped.
        mediaProgress = view.findViewById(R.id.progressBar2)
        micBackGround = view.findViewById(R.id.checkboxBackground)
        checkboxPlayer = view.findViewById(R.id.checkboxPlayer)
        progressBar = view.findViewById(R.id.progressBar)
        txtMicStatus = view.findViewById(R.id.txtMicStatus)
        tvRecordingTime = view.findViewById(R.id.tvRecordingTime)
        tvPleasestartyour = view.findViewById(R.id.tvPleasestartyour)

        imageViewMic = view.findViewById(R.id.imageViewMic)
        imageViewPlay = view.findViewById(R.id.imageViewPlay)
        playerView = view.findViewById(R.id.playerView)

        ivOk = view.findViewById(R.id.ivOk)
        ivCross = view.findViewById(R.id.ivCross)

        visualizer = view.findViewById(R.id.visualizer)

        textViewDuration = view.findViewById(R.id.textViewDuration)
        textViewCurrentDuration = view.findViewById(R.id.textViewCurrentDuration)
        groupSaveStop = view.findViewById(R.id.groupSaveStop)

        model = ViewModelProvider(requireActivity()).get(MainActivityViewModel::class.java)
    }


    private fun initializeRecorder() {
        // isAlreadyRecorderEnabled lives in the activity-scoped model, so when the view is rebuilt
        // during a recording, the recorder is kept and only the timer and recording UI are
        // restored.
        if (!model.isAlreadyRecorderEnabled) {
            resetAllView()
            // The amplitude callback posts to the UI thread because LiveData.value may only be set
            // on the main thread.
            model.recorder = Recorder.getInstance(requireActivity().applicationContext).init().apply {
                setOnStart {
                }

                setOnStop {
                    // Clears the visualizer so that the next recording starts on an empty trace.
                    visualizer?.clear()
                }

                setOnAmpListener { amp: Int ->
                    AppLovinSdkUtils.runOnUiThread {
                        model.visualizerProgress.value = amp
                    }
                }
            }
        } else {
            // Resumes the one-second timer from the model's stored progress, so a rebuilt view
            // continues the count instead of restarting it.
            handler.postDelayed(repeatTask, 1000L)
            startRecording()
        }
        // If a finished clip was waiting for playback when the view was rebuilt, the player layout
        // is shown again.
        if (model.isRecordingPlaying) {
            resetAllView()
            showPlayerView()
        }
    }

    /**
     * Zeroes both second counters and the labels, then hidePlayerView picks the layout from
     * isRecordingPlaying.
     */
    private fun resetAllView() {
        model.progress = 0
        model.mediaDuration = 0
        progressBar?.progress = model.progress.toFloat()
        textViewDuration?.text = "00:00"
        textViewCurrentDuration?.text = "00:00"
        imageViewMic?.visibility = View.VISIBLE
        imageViewMic?.setImageResource(R.drawable.ic_mic)
        tvPleasestartyour?.visibility = View.VISIBLE
        groupSaveStop?.visibility = View.GONE
        visualizer?.visibility = View.GONE
        tvRecordingTime?.visibility = View.GONE
        checkboxPlayer?.visibility = View.VISIBLE
        hidePlayerView()
    }

    /**
     * Each of the three outcome callbacks calls onFinished, so the caller continues whether or not
     * an ad is shown.
     */
    private fun showInterstitialAd(onFinished: () -> Unit) {
        val adLoadCallback: InterstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        onFinished()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        onFinished()
                    }
                }
                interstitialAd.show(requireActivity())
            }

            override fun onAdFailedToLoad(e: LoadAdError) {
                onFinished()
            }
        }
        InterstitialAd.load(
            requireActivity(),
            getString(R.string.interstitial_ads_id_timer),
            AdRequest.Builder().build(),
            adLoadCallback
        )
    }

    private fun showPlayerView() {
        // Setting this flag makes later hidePlayerView calls keep the player layout.
        model.isRecordingPlaying = true
        micBackGround?.visibility = View.GONE
        txtMicStatus?.visibility = View.INVISIBLE
        checkboxPlayer?.visibility = View.VISIBLE
        playerView?.visibility = View.VISIBLE
        imageViewPlay?.visibility = View.VISIBLE
        imageViewMic?.visibility = View.GONE
        progressBar?.visibility = View.INVISIBLE
        groupSaveStop?.visibility = View.VISIBLE
    }

    private fun showProgressDialog(@StringRes messageResId: Int) {
        // Any earlier dialog is dismissed first so that only one is shown; it cannot be cancelled,
        // so the user waits for the ad callback.
        hideProgressDialog()
        progressDialog = ProgressDialog(requireActivity()).apply {
            setMessage(getString(messageResId))
            isIndeterminate = true
            setCancelable(false)
        }
        progressDialog?.show()
    }

    private fun startPlaying(play: Boolean) {
        // A new MediaPlayer is created on every call and stored in the model; stopPlaying releases
        // it. prepare() is synchronous, so the player is ready before the duration is read.
        model.mPlayer = MediaPlayer()
        try {
            model.mPlayer?.setDataSource(requireContext().recordFile.path)

            model.mPlayer?.prepare()
            val duration: Int = getDuration(requireContext().recordFile.path)
            textViewDuration?.text = formatSeconds(duration)
            // The seek bar works in whole seconds, so a 7450 ms clip gives max 7, matching the
            // one-per-second everySec ticks.
            mediaProgress?.max = duration
            mediaProgress?.progress = 0

            if (play) {
                model.mPlayer?.start()
                handler.postDelayed(everySec, 1000L)
                // Unchecking from code does not reach the press-only handler, so the end of
                // playback resets the icon and releases the player here, as that handler does.
                model.mPlayer?.setOnCompletionListener {
                    checkboxPlayer?.isChecked = false
                    imageViewPlay?.setImageResource(R.drawable.ic_play)
                    stopPlaying()
                }
            }
        } catch (e: IOException) {
            // On failure, the player stays assigned but unstarted, and the labels keep their
            // earlier values.
            Log.e("StartRecording", "prepare() failed:$e")
        }
    }

    private fun startRecording() {
        // Marks an active recording so onStop keeps the recorder alive and initializeRecorder
        // resumes the UI instead of re-creating the recorder.
        model.isAlreadyRecorderEnabled = true
        progressBar?.progressBarColor = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        tvPleasestartyour?.setText(R.string.recording_stop)
        tvPleasestartyour?.visibility = View.GONE
        imageViewMic?.setImageResource(R.drawable.ic_pause)
        txtMicStatus?.setText(R.string.stop)
        visualizer?.visibility = View.VISIBLE
        groupSaveStop?.visibility = View.VISIBLE
        tvRecordingTime?.visibility = View.VISIBLE
        progressBar?.progress = model.progress.toFloat()
        model.isRecordingPlaying = false
        hidePlayerView()
    }

    private fun stopPlaying() {
        // The ticker is removed before the player is released; with a null player, the ?. call
        // skips the release.
        handler.removeCallbacks(everySec)
        model.mPlayer?.release()
        model.mPlayer = null
    }

    /**
     * Reverses startRecording. Clearing isAlreadyRecorderEnabled lets onStop release the recorder,
     * and the Save and Stop group is shown only if a recorded file exists.
     */
    private fun stopRecording() {
        // Resets the amplitude so the visualizer observer does not keep the last level.
        model.visualizerProgress.value = 0
        model.isAlreadyRecorderEnabled = false
        micBackGround?.isChecked = false
        handler.removeCallbacks(repeatTask)
        tvPleasestartyour?.visibility = View.VISIBLE
        model.progress = 0
        model.mediaDuration = 0
        progressBar?.progress = model.progress.toFloat()
        imageViewMic?.setImageResource(R.drawable.ic_mic)
        try {
            // requireContext throws when the fragment is detached; this catch logs that case
            // instead of letting the colour change crash.
            progressBar?.progressBarColor =
                ContextCompat.getColor(requireContext(), R.color.colorAccent)

        } catch (e: Exception) {
            Log.e("TESTTTTTT", "Exception:$e")
        }
        tvPleasestartyour?.setText(R.string.recording_start)
        if (requireContext().recordFile.exists())
            groupSaveStop?.visibility = View.VISIBLE
        visualizer?.visibility = View.GONE
        tvRecordingTime?.visibility = View.GONE
        txtMicStatus?.setText(R.string.start)
        // Ends in the player layout, so a finished recording can be played back before it is saved
        // or discarded.
        showPlayerView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_recorder, container, false)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Both runnables are removed so that the handler stops posting to this fragment once it is
        // destroyed.
        handler.removeCallbacks(everySec)
        handler.removeCallbacks(repeatTask)
    }

    override fun onStop() {
        // Playback always stops here, but the recorder is released only when no recording is in
        // progress, so an active recording survives the fragment being stopped.
        stopPlaying()
        if (!model.isAlreadyRecorderEnabled) model.recorder.release()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps totalCount at the stored sound count plus one; Save uses it to name the next file.
        AppDatabase.getInstance(requireContext()).soundDao().getLiveSounds()
            .observe(viewLifecycleOwner) {
                model.totalCount = it.size + 1
            }
        initViews(view)
        initListener()

        initializeRecorder()

        // Each amplitude posted by the recorder is drawn, using the recorder's tickDuration as the
        // spacing.
        model.visualizerProgress.observe(viewLifecycleOwner) {
            visualizer?.addAmp(it, model.recorder.tickDuration)
        }
    }

    companion object {
        /**
         * Passed to checkAudioPermission as the request code for the audio permission.
         */
        private const val AUDIO_PERMISSION_REQUEST_CODE = 1
    }
}
