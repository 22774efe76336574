/*
 * Lets the user unlock bundled sounds one at a time in the fixed UnlockSounds.allSounds order,
 * spending either a rewarded-ad reward or a pending achievement per unlock. Tapping the open label
 * consumes a stored reward or asks the game manager for an achievement; unlockNextSound then
 * records the first unrecorded entry in the unlocked-sound table, plays it through a SoundPool and
 * runs a timed gift animation. The rewarded ad is loaded in onCreateView and can be shown once,
 * and its reward amount waits in rewardUnlocked until the label is tapped. Leaderboard and
 * achievement buttons open Play Games screens, going through a sign-in launcher first when no
 * account is signed in.
 */
package com.selmedex.pleasebutton.giftpresent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.selmedex.pleasebutton.R;
import com.selmedex.pleasebutton.db.AchievementsDao;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.db.UnlockedSoundDao;
import com.selmedex.pleasebutton.db.UnlockedSoundEntry;
import com.selmedex.pleasebutton.fragment.sound;
import com.selmedex.pleasebutton.google_game.GoogleGameManager;
import com.selmedex.pleasebutton.google_game.UnlockSounds;
import com.selmedex.pleasebutton.utils.android.AdViewUtil;
import com.selmedex.pleasebutton.utils.android.SingInActivityContract;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class GiftPresentFragment extends Fragment implements View.OnClickListener {
    private static final int MAX_STREAMS = 5;
    private static final int streamType = AudioManager.STREAM_MUSIC;
    private AudioManager audioManager;
    /**
     * Playback gain from 0 to 1, read once from the music stream when the pool is built; for
     * example volume 6 of max 15 gives 0.4.
     */
    private float volume;
    private SoundPool soundPool;
    private int soundId;
    private Button btOpenNewSound;
    private Button btLeaderBoard;
    private Button btAchievement;
    private ActivityResultLauncher<Intent> signLauncher = null;
    private final GoogleGameManager googleGameManager = GoogleGameManager.instance();
    private LottieAnimationView lottieView;
    private ImageView ivGiftImage;
    private TextView tvOpenText;
    /**
     * Id of the last started stream; 0 means none yet, and SoundPool.play also returns 0 when it
     * fails.
     */
    private int streamId = 0;
    /**
     * Amount from the last earned ad reward; any positive value lets one tap of the open label
     * unlock a sound, after which it is reset to 0.
     */
    private int rewardUnlocked = 0;
    /**
     * Null until an ad loads and set back to null once shown, since a rewarded ad can be shown
     * only once.
     */
    private RewardedAd mRewardedAd;
    private AdView mAdview;
    private TextView tvSoundUnlocked;
    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;
    SharedPreferences preferences;
    private AchievementsDao achievementsDao;
    private UnlockedSoundDao unlockedSoundDao;

    /**
     * Scans the list in order and returns true at the first entry with no stored row; an empty or
     * fully recorded list gives false. Each entry costs one DAO lookup on the calling thread.
     */
    private boolean isSoundCanUnlock() {
        for (UnlockedSoundEntry sound : UnlockSounds.allSounds) {
            if (unlockedSoundDao.findByRaw(sound.rawRes) == null)
                return true;
        }
        return false;
    }
    private void loadRewardedAd() {
        // The load is asynchronous; its callbacks arrive later and decide whether the button
        // appears.
        RewardedAd.load(requireContext(), getString(R.string.reward_ads), new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Clearing the field makes showRewardedAd do nothing; the button's
                        // visibility is left as it was.
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        mRewardedAd = rewardedAd;
                        // The button is shown only while some sound is still locked, so a fully
                        // unlocked set never offers an ad.
                        if (isSoundCanUnlock())
                            btOpenNewSound.setVisibility(View.VISIBLE);
                    }
                });
    }

    public static GiftPresentFragment newInstance() {
        GiftPresentFragment fragment = new GiftPresentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void showRewardedAd() {
        // Does nothing if no ad is loaded or the fragment has no activity.
        if (mRewardedAd != null && getActivity() != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    btOpenNewSound.setVisibility(View.GONE);
                    // Shows the label when a reward amount has been stored or an achievement
                    // unlock is pending, and hides it otherwise.
                    tvOpenText.setVisibility(rewardUnlocked > 0 || googleGameManager.isNeedAchievementUnlock() > 0 ?
                            View.VISIBLE : View.GONE);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Clears the field as soon as the ad is on screen, so a second tap cannot show
                    // the same ad.
                    mRewardedAd = null;
                }
            });
            // Stores the reward amount, for example 1, which the next label tap spends on one
            // unlock.
            mRewardedAd.show(requireActivity(), rewardItem ->
                    rewardUnlocked = rewardItem.getAmount());
        }
    }

    private void soundPoolManager() {
        // Must run before playSound, which uses the pool and the volume set here; onCreateView
        // calls it and onDestroyView releases the pool.
        audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioManager.getStreamVolume(streamType);
        float maxVolume = audioManager.getStreamMaxVolume(streamType);
        // Float division keeps the fraction, so 10 of 15 gives about 0.67; later volume changes
        // are not picked up.
        volume = currentVolume / maxVolume;
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        SoundPool.Builder builder = new SoundPool.Builder();
        builder.setAudioAttributes(audioAttributes).setMaxStreams(MAX_STREAMS);
        soundPool = builder.build();
    }

    private void tryUnlockAchievementCongratulation() {
        // A non-null result from the game manager counts as an achievement that earns one sound;
        // null unlocks nothing.
        if (googleGameManager.unlockAchievementsIfNeed(requireActivity()) != null) {
            unlockNextSound();
        }
        // Recomputed after the manager call so the label reflects the current pending count.
        tvOpenText.setVisibility(rewardUnlocked > 0 || googleGameManager.isNeedAchievementUnlock() > 0 ?
                View.VISIBLE : View.GONE);
    }

    private void unlockNextSound() {
        ivGiftImage.setVisibility(View.GONE);
        lottieView.setVisibility(View.VISIBLE);
        tvOpenText.setVisibility(rewardUnlocked > 0 || googleGameManager.isNeedAchievementUnlock() > 0 ? View.VISIBLE : View.GONE);
        // Takes the first entry with no stored row and breaks after it, so each call unlocks at
        // most one sound; if all are stored, nothing is inserted, played or scheduled.
        for (UnlockedSoundEntry sound : UnlockSounds.allSounds) {
            if (unlockedSoundDao.findByRaw(sound.rawRes) == null) {
                int resID = getResources().getIdentifier(sound.rawRes, "raw", requireContext().getPackageName());
                // Built with the resource id rather than -1, so playSound takes its resource
                // branch, not the file-path branch.
                sound unlockedSound = new sound(resID, -1, sound.name, "");
                // Recording the entry here is what makes the next scan skip it.
                unlockedSoundDao.insertIfNeed(sound);
                playSound(unlockedSound);
                // After 4 seconds the animation gives way to the gift image and the unlocked text
                // shows, then it hides 2 seconds later, 6 seconds after the unlock.
                new Handler().postDelayed(() -> {
                    tvSoundUnlocked.setVisibility(View.GONE);
                    lottieView.setVisibility(View.GONE);
                    ivGiftImage.setVisibility(View.VISIBLE);
                    tvSoundUnlocked.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> tvSoundUnlocked.setVisibility(View.GONE), 2000);
                }, 4000);
                getRating();
                break;
            }
        }
    }

    public void getRating() {
        // Returns at once if the rate-us flag in MyPrefs is true; otherwise requests review info
        // and keeps it in reviewInfo when the request succeeds.
        preferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        boolean hasVisited = preferences.getBoolean(getString(R.string.rate_us_visited), false);
        if (hasVisited) return;
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                reviewInfo = task.getResult();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // All five views given listeners in onCreateView share this handler, dispatched by view
        // id.
        switch (v.getId()) {
            case R.id.tv_open_label:
                // A stored ad reward is spent first and reset before unlockNextSound runs, so the
                // label visibility computed there no longer counts it.
                if (rewardUnlocked > 0) {
                    rewardUnlocked = 0;
                    unlockNextSound();
                    return;
                }
                tryUnlockAchievementCongratulation();
                break;
            case R.id.bt_open_new_sound:
                showRewardedAd();
                break;
            case R.id.bt_leaderboard:
                // Without a signed-in account the sign-in flow starts instead, and the launcher
                // callback then opens the leaderboard.
                if (googleGameManager.isSigned())
                    googleGameManager.startLeaderBoard(getActivity());
                else signLauncher.launch(googleGameManager.signInIntent());
                break;
            case R.id.bt_achievements:
                if (googleGameManager.isSigned())
                    googleGameManager.startAchievements(requireActivity());
                else signLauncher.launch(googleGameManager.signInIntent());
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigned before loadRewardedAd because its load callback queries this DAO.
        unlockedSoundDao = AppDatabase.getInstance(requireContext()).unlockedSoundDao();
        soundPoolManager();
        loadRewardedAd();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gift, container, false);
        lottieView = view.findViewById(R.id.lotti_view);
        ivGiftImage = view.findViewById(R.id.iv_gift_image);
        tvOpenText = view.findViewById(R.id.tv_open_label);
        tvSoundUnlocked = view.findViewById(R.id.tv_sound_unlocked);
        btLeaderBoard = view.findViewById(R.id.bt_leaderboard);
        btAchievement = view.findViewById(R.id.bt_achievements);
        btOpenNewSound = view.findViewById(R.id.bt_open_new_sound);
        mAdview = AdViewUtil.insertAdView(requireActivity(), view.findViewById(R.id.ad_view_container));
        achievementsDao = AppDatabase.getInstance(requireContext()).achievementsDao();
        reviewManager = ReviewManagerFactory.create(getContext());
        btLeaderBoard.setOnClickListener(this);
        btAchievement.setOnClickListener(this);
        ivGiftImage.setOnClickListener(this);
        tvOpenText.setOnClickListener(this);
        btOpenNewSound.setOnClickListener(this);
        // Registered in onCreateView, before the fragment starts, as activity-result registration
        // requires. After a sign-in from either button, the manager receives the result, the
        // leaderboard opens if now signed in, and a failed task shows an error toast.
        signLauncher = registerForActivityResult(new SingInActivityContract(), task -> {
            googleGameManager.activityResultCallback.onActivityResult(task);
            if (googleGameManager.isSigned())
                googleGameManager.startLeaderBoard(getActivity());
            if (!task.isSuccessful()) {
                Toast.makeText(requireContext(), R.string.error_sign_in, Toast.LENGTH_SHORT).show();
            }
        });
        // In a fresh fragment rewardUnlocked is 0, so only a pending achievement makes the label
        // visible here.
        tvOpenText.setVisibility(rewardUnlocked > 0 || googleGameManager.isNeedAchievementUnlock() > 0 ?
                View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view creation builds a new pool, so this one goes with its view.
        soundPool.release();
    }

    /**
     * @param sound playing sound
     */
    public void playSound(sound sound) {
        Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + sound.getSound());
        try {
            // -1 marks a sound loaded from a file path, and any other value is a raw resource id;
            // the file branch stops the previous stream first.
            if (sound.getSound() == -1) {
                if (streamId != 0)
                    soundPool.stop(streamId);
                soundId = soundPool.load(sound.getPath(), 1);
            } else {
                soundId = soundPool.load(requireContext(), sound.getSound(), 1);
            }
            // Loading is asynchronous, so playback starts in the completion listener; it plays the
            // soundId field, the latest load, at the stored volume on both channels, priority 1,
            // no loop, rate 1.
            soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) ->
                    streamId = soundPool.play(soundId, volume, volume, 1, 0, 1f));
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the unlock flow continues without sound.
            e.printStackTrace();
            Log.e("TESTTTTTT", "IOException: " + e.toString());
        }
    }

}
