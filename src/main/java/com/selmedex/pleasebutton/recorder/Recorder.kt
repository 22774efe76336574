package com.selmedex.pleasebutton.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import com.selmedex.pleasebutton.utils.recordFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Records the microphone as 16-bit mono PCM into a WAV at recordFile. The samples are read on a
 * thread of their own, which reports the peak amplitude of every tick to the amp listener; the
 * start and stop callbacks run on the thread that started or stopped the recording.
 */
class Recorder private constructor(private val context: Context) {
    /**
     * Kept across recordings. After release() it is null, and init() makes a new one.
     */
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null

    /**
     * Written on the caller's thread and read by the recording thread. It is volatile so that
     * setting it false ends readLoop.
     */
    @Volatile
    private var isRecording = false
    /**
     * Set by the thread that starts recording and read by currentTime.
     */
    private var startTime = 0L

    private var onStart: (() -> Unit)? = null
    private var onStop: (() -> Unit)? = null

    @Volatile
    private var onAmp: ((Int) -> Unit)? = null

    /** Milliseconds between two amplitude reports. */
    val tickDuration: Int = TICK_DURATION

    /** Milliseconds since the current recording started; 0 when not recording. */
    val currentTime: Long
        get() = if (isRecording) SystemClock.elapsedRealtime() - startTime else 0L

    /** Creates the AudioRecord unless one is already there, also after release(). */
    @SuppressLint("MissingPermission")
    fun init(): Recorder {
        if (audioRecord == null) {
            // TICK_SAMPLES is 44100 × 100 / 1000 = 4410, so the two-tick floor is 4410 samples × 2
            // bytes × 2 = 17640 bytes.
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
            // A negative minimum is an error code; a two-tick buffer is used then.
            val bufferSize = maxOf(minBuffer, TICK_SAMPLES * 2 * 2)
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize
            )
        }
        return this
    }

    fun setOnStart(onStart: () -> Unit) {
        this.onStart = onStart
    }

    fun setOnStop(onStop: () -> Unit) {
        this.onStop = onStop
    }

    fun setOnAmpListener(onAmp: (Int) -> Unit) {
        this.onAmp = onAmp
    }

    fun toggleRecording() {
        if (isRecording) stopRecording() else startRecording()
    }

    /** Returns once the recording thread has finished the file; does nothing when idle. */
    fun stopRecording() {
        if (!isRecording) return
        // Cleared before the join so readLoop leaves its loop. The join then waits for finishFile.
        isRecording = false
        try {
            thread?.join()
        } catch (e: InterruptedException) {
            // If interrupted, the flag is restored and stopping goes on without waiting, so the
            // file may still be in the middle of being finished.
            Thread.currentThread().interrupt()
        }
        thread = null
        onStop?.invoke()
    }

    fun release() {
        // Stops first so the recording thread is done with audioRecord before it is released.
        stopRecording()
        audioRecord?.release()
        audioRecord = null
    }

    private fun startRecording() {
        // An AudioRecord made before the permission was granted stays uninitialized, so it is
        // made again.
        if (init().audioRecord?.state != AudioRecord.STATE_INITIALIZED) release()
        val record = init().audioRecord
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord not initialized")
            return
        }
        val file = context.recordFile
        val out: OutputStream = try {
            // Placeholder sizes; finishFile writes the real ones.
            FileOutputStream(file).apply { write(wavHeader(0)) }
        } catch (e: IOException) {
            Log.e(TAG, "cannot write $file", e)
            return
        }
        try {
            record.startRecording()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "startRecording failed", e)
            // The file is left behind with a header whose sizes are zero.
            out.close()
            return
        }
        // Set before the thread starts, or its loop would end at once.
        isRecording = true
        startTime = SystemClock.elapsedRealtime()
        // The thread gets record and out as arguments, so a later init() or release() does not
        // swap them under it.
        thread = Thread({ readLoop(record, file, out) }, "Recorder").apply { start() }
        // Runs on the caller's thread, after the recording thread has started.
        onStart?.invoke()
    }

    private fun readLoop(record: AudioRecord, file: File, out: OutputStream) {
        // One tick's worth: 4410 samples, which is 8820 bytes.
        val samples = ShortArray(TICK_SAMPLES)
        val bytes = ByteBuffer.allocate(TICK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
        var filled = 0
        var peak = 0
        var total = 0L
        val began = System.nanoTime()
        try {
            while (isRecording) {
                // Reads into the rest of the tick buffer. A short read leaves filled below
                // TICK_SAMPLES, and the next read continues after it.
                val n = record.read(samples, filled, TICK_SAMPLES - filled)
                if (n < 0) {
                    Log.e(TAG, "read failed: $n")
                    break
                }
                if (n == 0) {
                    // Nothing yet; wait rather than spin.
                    Thread.sleep(IDLE_WAIT)
                    continue
                }
                // The buffer is reused, and only the n new samples, n × 2 bytes, are written.
                bytes.clear()
                for (i in filled until filled + n) {
                    bytes.putShort(samples[i])
                    // The sample is widened before abs, so -32768 gives 32768. peak ranges from 0
                    // to 32768.
                    peak = maxOf(peak, abs(samples[i].toInt()))
                }
                out.write(bytes.array(), 0, n * 2)
                filled += n
                total += n
                // The peak covers a full tick even when the tick came in several reads.
                if (filled == TICK_SAMPLES) {
                    onAmp?.invoke(peak)
                    filled = 0
                    peak = 0
                }
                // A real AudioRecord blocks until the audio exists; a source that answers at once
                // is held back to real time so the file does not outgrow the recording.
                val ahead = total * 1000 / SAMPLE_RATE - (System.nanoTime() - began) / 1_000_000
                if (ahead > 0) Thread.sleep(ahead)
            }
        } catch (e: IOException) {
            Log.e(TAG, "cannot write $file", e)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            try {
                record.stop()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "stop failed", e)
            }
            finishFile(file, out)
        }
    }

    private fun finishFile(file: File, out: OutputStream) {
        try {
            out.close()
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(0)
                // The data size is the file length less the 44-byte header. One second is 88200
                // bytes, so toInt holds about 24348 s before it overflows.
                raf.write(wavHeader((raf.length() - HEADER_SIZE).toInt()))
            }
        } catch (e: IOException) {
            Log.e(TAG, "cannot finish $file", e)
        }
    }

    /**
     * The RIFF size 36 + dataSize is the file length minus the 8 bytes of "RIFF" and the size
     * field itself.
     */
    private fun wavHeader(dataSize: Int): ByteArray =
        ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray(Charsets.US_ASCII))
            .putInt(36 + dataSize)
            .put("WAVE".toByteArray(Charsets.US_ASCII))
            .put("fmt ".toByteArray(Charsets.US_ASCII))
            .putInt(16)
            .putShort(1) // PCM
            .putShort(1) // mono
            .putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * 2) // byte rate
            .putShort(2) // block align
            .putShort(16) // bits per sample
            .put("data".toByteArray(Charsets.US_ASCII))
            .putInt(dataSize)
            .array()

    companion object {
        private const val TAG = "Recorder"
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val TICK_DURATION = 100
        private const val TICK_SAMPLES = SAMPLE_RATE * TICK_DURATION / 1000
        private const val HEADER_SIZE = 44
        private const val IDLE_WAIT = 10L

        @Volatile
        private var instance: Recorder? = null

        // Double-checked under the lock so only one instance is made. The application context
        // keeps it from holding an activity.
        fun getInstance(context: Context): Recorder =
            instance ?: synchronized(this) {
                instance ?: Recorder(context.applicationContext).also { instance = it }
            }
    }
}
