/*
 * Drives a sound-button screen: it builds a list of three bundled sounds, unlocked sounds and user
 * recordings from database queries, keeps a selected index into it, and plays the selected entry
 * through a SoundPool each time the main button is pressed. Each press also adds a click to the
 * save held by GoogleGameManager, whose updates refresh the click count and a read-only
 * achievement progress bar. Next, previous and shuffle controls move the index, a countdown timer
 * plays the current sound when it ends, and the mic button opens recording after asking for audio
 * and storage permissions. Banner, interstitial and rewarded ads are loaded here and shown at set
 * points, and several actions are logged to Firebase Analytics. The sound pool and media player
 * are created in onViewCreated and released in onDestroy and onDestroyView.
 */
package com.selmedex.pleasebutton.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.selmedex.pleasebutton.R;
import com.selmedex.pleasebutton.RecodingDialog;
import com.selmedex.pleasebutton.RecordingActivity;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.db.Sounds;
import com.selmedex.pleasebutton.db.UnlockedSoundDao;
import com.selmedex.pleasebutton.db.UnlockedSoundEntry;
import com.selmedex.pleasebutton.giftpresent.GiftPresentActivity;
import com.selmedex.pleasebutton.google_game.GoogleGameManager;
import com.selmedex.pleasebutton.utils.android.ViewUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Fragment_one extends Fragment implements View.OnClickListener,
        RecodingDialog.Callback, GoogleGameManager.GameSafeUpdateListener {

    private final String TAG = Fragment_one.class.getSimpleName();
    private TextView tvClickCount;
    private ImageView imageViewNext, imageViewPrevious, imageViewMic, imageViewShuffle;
    private ImageView setTimerBtn, soundButton, ivGift, ivBlueCircle;
    private TextView textSoundName, timerText;
    /**
     * Index of the selected entry in soundArrayList; next, stepBack, shuffle and refreshSoundList
     * all move it, and playCurrentSound plays whatever it points at.
     */
    private int pos = 0;
    SeekBar achievementSeekBar;
    private boolean isShuffle = false;
    private Random randomGenerator;
    /**
     * Rebuilt from scratch by refreshSoundList: three bundled sounds first, then unlocked sounds,
     * then recordings, whose entries carry -1 as their sound resource plus a file path.
     */
    private ArrayList<sound> soundArrayList = new ArrayList<>();
    /**
     * size is moved up by next and down by stepBack, in step with pos.
     */
    private int size = 1, stopId = 0;
    /**
     * Sample id of the sound most recently loaded; the load-complete listener in playSound plays
     * this value.
     */
    private int soundId;
    /**
     * Upper limit on the streams the pool plays at the same time.
     */
    private static final int MAX_STREAMS = 5;
    private static final int streamType = AudioManager.STREAM_MUSIC;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private SoundPool soundPool;
    private AudioManager audioManager;
    /**
     * Playback gain from 0 to 1, used for both channels, taken from the music stream's level when
     * the pool is built.
     */
    private float volume;
    private MediaPlayer mediaPlayer;
    private InterstitialAd mInterstitialAd;
    /**
     * adCount counts presses of next, and every fourth one tries an interstitial; lastSoundCount
     * is the number of recordings seen at the last refresh, -1 before the first.
     */
    int adCount = 0, lastSoundCount = -1;
    public LinearLayout adsLayout;
    public AdView mAdview;
    Context context;
    private RewardedAd mRewardedAd;
    /**
     * Stream id returned by the last play call; 0 means nothing has been started, which
     * cancelSound checks.
     */
    int playingStreamId = 0;
    CountDownTimer countDownTimer;
    /**
     * Seconds left on the countdown, shown and decremented on each tick; 0 lets the timer button
     * open the dialog again.
     */
    private long counter, moreSec;
    SharedPreferences preferences;
    /**
     * Time the screen was last resumed, so onPause can report the time spent since then.
     */
    private long startGameTime = 0;
    private final GoogleGameManager googleGameManager = GoogleGameManager.instance();
    private UnlockedSoundDao unlockedSoundDao;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Converts the screen width from pixels to density-independent units for an adaptive banner;
     * for example 1080 px at density 2.75 gives 392 dp, as the cast drops the fraction.
     */
    private AdSize getAdSize() {
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireContext(), adWidth);

    }


    /**
     * Returns an index from 0 to the list size minus one; after refreshSoundList has run the list
     * holds at least the three bundled sounds.
     */
    private int getRandomPos() {
        return randomGenerator.nextInt(soundArrayList.size());
    }


    /**
     * Formats a second count as hours, minutes and seconds, each two digits; for example 3725
     * becomes 01:02:05.
     */
    private String getTimeFromSeconds(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
    }


    /**
     * Loads an interstitial into mInterstitialAd asynchronously; a failed load leaves the field
     * null, so showInterstitialAd then returns without showing anything.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(context, getString(R.string.interstitial_ads_id_timer), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAd = interstitialAd;

                    }
                });
    }


    /**
     * Advances pos by one and wraps to 0 past the last entry; for example with 5 sounds, pos 4
     * becomes 0.
     */
    private int next() {
        pos++;
        size++;
        if (pos >= soundArrayList.size()) {
            pos = 0;
        }
        return pos;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View view) {
        // Dispatches clicks for the views that register this fragment as listener; ids without a
        // case here, such as the sound name text, produce no action.
        switch (view.getId()) {
            case R.id.iv_gift_image: {
                Bundle bundle = new Bundle();
                bundle.putString("gift_event", "Gift Screen Used");
                mFirebaseAnalytics.logEvent("gift_activity_log", bundle);
                Intent intent = GiftPresentActivity.giftStartIntent(requireActivity());
                startActivity(intent);
                break;
            }

            case R.id.img1:
                handleClickMore();
                break;

            case R.id.imageViewMic:

                // The playing stream is stopped before recording; onRecordClick asks for
                // permissions when they are missing, while the recording screen is started in
                // either case.
                cancelSound(pos);
                onRecordClick();
                Bundle bundle = new Bundle();
                bundle.putString("recording_event", "Record Screen Used");
                mFirebaseAnalytics.logEvent("recording_log", bundle);
                startActivity(new Intent(requireContext(), RecordingActivity.class));
                break;

            case R.id.imageViewNext:
                // Next and previous only move the selection and update the label; the sound itself
                // plays on the next press of the main button.
                cancelSound(pos);
                playNextSound();
                break;

            case R.id.imageViewPrevious:
                cancelSound(pos);
                playPreviousSound();
                break;


        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context and the DAO are taken here, before any view exists, because the observers
        // set up in onViewCreated and refreshSoundList read the DAO.
        this.context = context;
        unlockedSoundDao = AppDatabase.getInstance(context).unlockedSoundDao();
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Recording dialogs added as children report back through openFlow on this fragment.
        if (childFragment instanceof RecodingDialog) {
            ((RecodingDialog) childFragment).setCallback(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one, container, false);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        setHasOptionsMenu(true);
        tvClickCount = view.findViewById(R.id.click_count_text);
        ivGift = view.findViewById(R.id.iv_gift_image);
        ivBlueCircle = view.findViewById(R.id.iv_blue_circle);
        ivGift.setOnClickListener(this);

        mAdview = new AdView(requireActivity());
        mAdview.setAdUnitId(getString(R.string.ads_id_banner));
        mAdview.setAdSize(getAdSize());
        // Requests from the devices listed here are served test ads by the Mobile Ads SDK; the
        // configuration applies to the whole process.
        List<String> testDeviceIds = Arrays.asList("CB47C605ADD168FC08268B469988614D", "673B6DAFAF4000BB6BA4C4F32BF067BA", "7C2459B0A37F1EA507A489023B2EB1BC");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        adsLayout = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdview.loadAd(adRequest);
        // The banner is added to the layout only after an ad has loaded, so no empty space is
        // reserved when loading fails. A refresh loads again into the view already added.
        mAdview.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mAdview.getParent() == null) {
                    adsLayout.addView(mAdview);
                }
            }
        });

        // Registered here and removed in onDestroyView, so save updates reach the fragment only
        // while its view exists.
        googleGameManager.addGameUpdateListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running timer ends with the fragment: its end plays a sound and reads resources, which
        // need the fragment attached.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The pool outlives a destroyed view and is released only when the fragment itself is
        // destroyed; a new view releases and replaces it in soundPoolManager.
        soundPool.release();
        soundPool = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        googleGameManager.removeGameUpdateListener(this);
        // The player made in onViewCreated goes with the view.
        mediaPlayer.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onGameSaveUpdated() {
        // Called by GoogleGameManager when the save changes, and directly after each click and at
        // view creation; it shows the total clicks and the percentage toward the next achievement
        // on the 0 to 100 bar.
        tvClickCount.setText(String.valueOf(googleGameManager.getSaveGame().getClickCount()));
        achievementSeekBar.setProgress(googleGameManager.nextAchievementPercent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the time since onResume together with a screenshot of the current view to the
        // game save.
        googleGameManager.saveGame(System.currentTimeMillis() - startGameTime, ViewUtils.takeScreenShoot(getView()));
    }

    @Override
    public void onResume() {
        super.onResume();
        startGameTime = System.currentTimeMillis();
        soundButton.setOnClickListener(this);
        // The blue dot marks achievements waiting to be unlocked.
        ivBlueCircle.setVisibility(googleGameManager.isNeedAchievementUnlock() > 0 ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadRewardedAd();
        preferences = getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        randomGenerator = new Random();
        mediaPlayer = new MediaPlayer();
        soundPoolManager();

        // Both the recordings table and the unlocked-sounds table rebuild the list when they
        // change; LiveData delivers to these observers only once the view lifecycle is started,
        // which is after the views below have been found.
        AppDatabase.getInstance(getContext().getApplicationContext()).soundDao().getLiveSounds().observe(getViewLifecycleOwner(), new Observer<List<Sounds>>() {
            @Override
            public void onChanged(List<Sounds> sounds) {
                refreshSoundList();
            }
        });

        unlockedSoundDao.getAllLiveData().observe(getViewLifecycleOwner(), unlockedSoundEntries -> {
            refreshSoundList();
        });


        achievementSeekBar = view.findViewById(R.id.volumeSeekBar);
        imageViewNext = view.findViewById(R.id.imageViewNext);
        textSoundName = view.findViewById(R.id.textSoundName);
        imageViewPrevious = view.findViewById(R.id.imageViewPrevious);
        imageViewMic = view.findViewById(R.id.imageViewMic);
        imageViewShuffle = view.findViewById(R.id.imageViewShuffle);
        soundButton = view.findViewById(R.id.img1);
        timerText = view.findViewById(R.id.timerText);
        setTimerBtn = view.findViewById(R.id.setTimerBtn);

        // setMin exists only from API 26; on older versions the minimum is already 0, so with a
        // maximum of 100 the progress reads as a percentage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            achievementSeekBar.setMin(0);
        }
        achievementSeekBar.setMax(100);
        // The seek bar only displays achievement progress; touches are consumed
        achievementSeekBar.setOnTouchListener((v, event) -> true);
        imageViewMic.setOnClickListener(this);
        textSoundName.setOnClickListener(this);
        imageViewPrevious.setOnClickListener(this);
        imageViewShuffle.setOnClickListener(this);
        imageViewNext.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        loadInterstitialAd();
        // This listener replaces the one set to this fragment just above: turning shuffle on swaps
        // the icon, and turning it off also tries to show an interstitial.
        imageViewShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("z", "Random Sound Used");
                mFirebaseAnalytics.logEvent("random_sound_log", bundle);
                if (!isShuffle) {
                    setImageDrawable(getActivity(), R.drawable.shuffleon, imageViewShuffle);
                    isShuffle = true;
                    Toast shuffleOnToast = Toast.makeText(getActivity(), R.string.shuffleOn, Toast.LENGTH_SHORT);
                    shuffleOnToast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 500);
                    shuffleOnToast.show();

                } else {
                    isShuffle = false;
                    setImageDrawable(getActivity(), R.drawable.shuffleoff, imageViewShuffle);
                    showInterstitialAd();
                    Toast shuffleOffToast = Toast.makeText(getActivity(), R.string.shuffleOff, Toast.LENGTH_SHORT);
                    shuffleOffToast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 500);
                    shuffleOffToast.show();
                }
            }
        });

        setTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("time_event", "Time Event Used");
                mFirebaseAnalytics.logEvent("timer_log", bundle);
                // A new countdown is offered when none is marked as started or the last one has
                // counted down to zero; otherwise the running one is cancelled.
                if (setTimerBtn.getTag() == null || counter == 0) {
                    showTimerDialog();
                } else {
                    cancelTimer();
                }
            }
        });
        // The click count and progress bar are filled from the save at once, without waiting for
        // the next update.
        initVolume();
        onGameSaveUpdated();
    }

    /**
     * Only the "ADS" tag with isShowAds set acts here: a loaded rewarded ad is shown, and earning
     * its reward calls back with the "RECORDING" tag and no ad.
     */
    @Override
    public void openFlow(String tag, boolean isShowAds) {
        if (tag.equals("ADS") && isShowAds) {
            if (mRewardedAd != null) {
                mRewardedAd.show(getActivity(), rewardItem -> {
                    Log.d("TAG", "The user earned the reward.");
                    openFlow("RECORDING", false);
                });
            } else {
                // With no ad loaded, a message is shown only when no working connection is found.
                // The check makes a network request, so it runs off the main thread, and the
                // message is posted back to it.
                new Thread(() -> {
                    if (!isConnectingToInternet()) {
                        new Handler(Looper.getMainLooper()).post(() ->
                                Toast.makeText(context, "Please turn on the internet", Toast.LENGTH_SHORT).show());
                    }
                }).start();
            }
        }
    }


    private void playNextSound() {
        pos = next();
        textSoundName.setText(soundArrayList.get(pos).getName());
        adCount++;
        // For example the 4th, 8th and 12th press of next each try to show an interstitial;
        // nothing appears if none has loaded.
        if (adCount % 4 == 0) {
            showInterstitialAd();
        }
    }

    private void playPreviousSound() {

        // From the first entry the selection wraps to the last; for example with 5 sounds pos 0
        // becomes 4.
        if (pos > 0) {
            pos = stepBack();
        } else {
            pos = soundArrayList.size() - 1;
        }
        textSoundName.setText(soundArrayList.get(pos).getName());

    }
    public void playSound(sound data) {
        // Returns early only when the fragment is not added and also has no context.
        if (!(isAdded() || getContext() != null)) {
            return;
        }
        Uri soundPath = Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + data.getSound());

        try {
            // A recording stops the stream still playing before its file is loaded. Resource
            // sounds do not stop it. The sample id is kept in a field because the listener below
            // plays soundId, not the sample that finished loading.
            if (data.getSound() == -1) {
                cancelSound(pos);
                soundId = soundPool.load(data.getPath(), 1);
            } else {
                soundId = soundPool.load(requireContext(), data.getSound(), 1);
            }
            // The listener is set again on every call and fires for each finished load, playing
            // whatever soundId holds at that moment at the gain in volume, priority 1, no loop and
            // normal rate.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    playingStreamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TESTTTTTT", "IOException: " + e.toString());
        }
    }

    /**
     * Moves pos back one, wrapping from 0 to the last index; playPreviousSound calls it only with
     * pos above 0 and does its own wrap.
     */
    int stepBack() {
        if (pos == 0) {
            pos = soundArrayList.size();
        }
        pos--;
        size--;
        return pos;
    }

    /**
     * Does nothing when the context or view is missing, as after the fragment detaches; errors
     * from the drawable lookup are printed and not rethrown.
     */
    public static void setImageDrawable(Context context, int id, ImageView imageView) {
        if (context == null || imageView == null) {
            return;
        }
        try {
            imageView.setImageDrawable(context.getResources().getDrawable(id, context.getApplicationContext().getTheme()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each loaded ad is shown once: the field is cleared as it appears, so a second call returns
     * early, and a new ad is loaded when the user closes it.
     */
    private void showInterstitialAd() {
        if (mInterstitialAd == null) {
            return;
        }
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                loadInterstitialAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                mInterstitialAd = null;
            }
        });
        mInterstitialAd.show(getActivity());
    }

    void playCurrentSound() {

        // With shuffle on, the current entry plays first and a random index is picked for the
        // following press, so the label shows the sound just played, not the next one.
        if (isShuffle) {
            playSound(soundArrayList.get(pos));
            textSoundName.setText(soundArrayList.get(pos).getName());
            pos = getRandomPos();
        } else {
            playSound(soundArrayList.get(pos));
            textSoundName.setText(soundArrayList.get(pos).getName());
        }
        // The count of next presses is written to preferences on every play.
        preferences.edit().putInt(getString(R.string.key_3_ad_count), adCount).apply();
    }

    void initVolume() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void soundPoolManager() {
        audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        // volume is the current music-stream index over its maximum; for example 7 of 15 gives
        // about 0.47.
        float currentVolumeIndex = audioManager.getStreamVolume(streamType);
        float maxVolumeIndex = audioManager.getStreamMaxVolume(streamType);
        volume = currentVolumeIndex / maxVolumeIndex;

        // Game usage and sonification content describe short sound effects to the audio system.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        // A pool left from an earlier view of this fragment is released before it is replaced.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = soundPoolBuilder.setAudioAttributes(audioAttributes).setMaxStreams(MAX_STREAMS).build();
    }

    /**
     * Returns the timer button to its idle state, with no tag and the start icon, and stops the
     * countdown; countDownTimer must already have been created by showTimerDialog.
     */
    void cancelTimer() {
        timerText.setText("");
        timerText.setVisibility(View.GONE);
        setTimerBtn.setTag(null);
        setTimerBtn.setImageResource(R.drawable.timer_on);
        countDownTimer.cancel();
    }

    /**
     * Stops the stream last started by playSound, whatever position is passed; a stream id of 0
     * means nothing has played yet.
     */
    public void cancelSound(int position) {
        if (playingStreamId != 0) soundPool.stop(playingStreamId);
    }

    /**
     * Returns true only when a connected network is found and a web request answers 200 within the
     * timeouts; only the first connected network is tried, and the call blocks the calling thread.
     */
    public boolean isConnectingToInternet() {

        ConnectivityManager connectivity = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        // A connected network is confirmed with a short HTTP request
                        boolean response = false;
                        try {
                            URL url = new URL("http://www.google.com");

                            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                            urlc.setRequestProperty("User-Agent", "Test");
                            urlc.setRequestProperty("Connection", "close");
                            // Half a second each to connect and to read keeps the check short; a
                            // timeout ends in the catch, so the result stays false.
                            urlc.setConnectTimeout(500);
                            urlc.setReadTimeout(500);
                            urlc.connect();
                            if (urlc.getResponseCode() == 200) {
                                response=true;
                            }

                        } catch (IOException e) {

                        }
                        return response;

                    }
        }
        return false;
    }
    /**
     * Registered during the fragment's initialization, as the activity result API requires;
     * onRecordClick runs again only when every requested permission has been granted.
     */
    private final ActivityResultLauncher<String[]> requestMultiplePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                List<Boolean> resultValues = new ArrayList<>(result.values());
                boolean isPermissionGranted = true;
                for (boolean isGranted : resultValues) {
                    if (!isGranted) {
                        isPermissionGranted = false;
                        break;
                    }
                }
                if (isPermissionGranted) {
                    onRecordClick();
                }
            }
    );

    private void onRecordClick() {
        // Both recording and write-storage permission are needed; when either is missing, all
        // three permissions are requested and the launcher's callback calls this method again.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AppDatabase.getInstance(getContext().getApplicationContext()).soundDao().totalRecords();

        } else {
            requestMultiplePermissionLauncher.launch(new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    void handleClickMore() {
        // The main button's action: play the selected sound, add one click to the save, show the
        // blue dot when an achievement is ready, then refresh the count and bar.
        playCurrentSound();
        googleGameManager.getSaveGame().clickMore();
        if (googleGameManager.isNeedAchievementUnlock() > 0) {
            ivBlueCircle.setVisibility(View.VISIBLE);
        }
        onGameSaveUpdated();
    }


    void showTimerDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_time_input, null, false);
        alertDialog.setView(dialogView);
        // The dialog can be closed only with its buttons.
        alertDialog.setCancelable(false);

        Button cancelButton = dialogView.findViewById(R.id.txtCancel);
        Button startTimerButton = dialogView.findViewById(R.id.txtStartTimer);
        final NumberPicker hourPicker = dialogView.findViewById(R.id.hourPicker);
        final NumberPicker minutesPicker = dialogView.findViewById(R.id.minutePicker);
        final NumberPicker secondsPicker = dialogView.findViewById(R.id.secondsPicker);
        Group group = dialogView.findViewById(R.id.manualView);



        // Hours range from 0 to 4 and minutes and seconds from 0 to 59; the dialog opens at
        // 0:00:10.
        hourPicker.setMaxValue(4);
        hourPicker.setMinValue(0);

        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);

        secondsPicker.setMaxValue(59);
        secondsPicker.setMinValue(0);

        minutesPicker.setValue(0);
        secondsPicker.setValue(10);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        startTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TESTTTTTTT", "Hour:" + hourPicker.getValue() + "  Minutes: Seconds: " + minutesPicker.getValue() + "  Seconds: Seconds: " + secondsPicker.getValue());


                setTimerBtn.setImageResource(R.drawable.timer_off);
                setTimerBtn.setTag("Started");



                // Everything is folded into seconds: for example 1 h 2 min 5 s gives 62 minutes,
                // 3725 seconds and 3725000 ms.
                long totalHours = hourPicker.getValue();
                long totalMinutes = TimeUnit.HOURS.toMinutes(hourPicker.getValue()) + minutesPicker.getValue();
                long totalSeconds = TimeUnit.MINUTES.toSeconds(totalMinutes) + secondsPicker.getValue();
                long millisecond = TimeUnit.SECONDS.toMillis(totalSeconds);

                counter = totalSeconds;
                // All pickers at zero start no countdown; the icon is reset and the dialog stays
                // open.
                if (counter <= 0) {
                    Toast.makeText(context, "Please enter valid seconds", Toast.LENGTH_SHORT).show();
                    setTimerBtn.setImageResource(R.drawable.timer_on);
                    return;
                }

                Log.e("TESTTTTTTT", "After miliseconds calculation Hour:" + totalHours + "  Minutes:  " + totalMinutes + "  Seconds:  " + totalSeconds + "  MilliSecond:  " + millisecond);
                // Ticks every second; each tick shows counter before decrementing it, so the
                // display runs down from the chosen total.
                countDownTimer = new CountDownTimer(millisecond, 1000) {

                    public void onTick(long millisUntilFinished) {
                        Log.e("Tracking", "start: ");
                        timerText.setVisibility(View.VISIBLE);
                        timerText.setText(getTimeFromSeconds(counter));
                        counter--;

                    }
                    // When the countdown ends, the current sound plays and the button returns to its
                    // start state right away; then "FINISH!!" is shown for two seconds before the
                    // text is hidden.
                    public void onFinish() {
                        Log.e("Erorr", "onFinish: ");
                        playCurrentSound();
                        cancelTimer();
                        timerText.setVisibility(View.VISIBLE);
                        timerText.setText("FINISH!!");
                        // The Handler is built on the thread running onFinish, which for a timer
                        // started from this click listener is the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                timerText.setText("");
                                timerText.setVisibility(View.GONE);

                            }
                        }, 2000);
                    }
                }.start();

                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }


    void loadRewardedAd() {
        // Keeps a rewarded ad ready: on load it installs callbacks that clear the field when the
        // ad is shown and load the next one when it is dismissed; a failed load sets the field to
        // null, and openFlow then runs its connection check instead.
        RewardedAd.load(getContext(), getString(R.string.reward_ads), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                mRewardedAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                mRewardedAd = rewardedAd;
                mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "Ad was dismissed.");
                        loadRewardedAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d(TAG, "Ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad was shown.");
                        mRewardedAd = null;
                    }
                });
            }
        });
    }

    void refreshSoundList() {
        // Rebuilds the list from the bundled sounds and the latest rows of both tables; unlocked
        // entries look up their raw resource by name, and recordings get ids from 7 upward.
        soundArrayList.clear();
        soundArrayList.add(new sound(R.raw.please1, 0, "Please 1", ""));
        soundArrayList.add(new sound(R.raw.please2, 1, "Please 2", ""));
        soundArrayList.add(new sound(R.raw.please3, 2, "Please 3", ""));

        List<UnlockedSoundEntry> unlockedSoundEntries = unlockedSoundDao.getAll();
        for (UnlockedSoundEntry unlockedSoundEntry : unlockedSoundEntries) {
            // getIdentifier returns 0 when no raw resource has that name.
            int id = getResources().getIdentifier(unlockedSoundEntry.rawRes, "raw", requireContext().getPackageName());
            soundArrayList.add(new sound(id, (int) unlockedSoundEntry.id, unlockedSoundEntry.name, ""));
        }

        List<Sounds> sounds = AppDatabase.getInstance(getContext().getApplicationContext()).soundDao().getSounds();
        if (sounds != null) {
            for (int i = 0; i < sounds.size(); i++) {
                // -1 as the resource marks a recording, which playSound loads from its path.
                soundArrayList.add(new sound(-1, i + 7, sounds.get(i).getName(), sounds.get(i).getPath()));
            }
        }


        // If rows were removed and pos is now past the end, playNextSound wraps it to 0; this also
        // counts as a press of next for ads.
        if (pos >= soundArrayList.size()) {
            playNextSound();
        } else {
            textSoundName.setText(soundArrayList.get(pos).getName());
        }


        // A newly recorded sound becomes the selected one
        if (lastSoundCount != -1 && lastSoundCount < sounds.size()) {
            pos = soundArrayList.size() - 1;
            textSoundName.setText(soundArrayList.get(pos).getName());
        }
        // Saved for the next refresh; while it is still -1 the jump above is skipped, and for
        // example a change from 2 to 3 recordings selects the last entry.
        lastSoundCount = sounds.size();
    }
}
