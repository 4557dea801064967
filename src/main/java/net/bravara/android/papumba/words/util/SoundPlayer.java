/*
 * Plays the app's sounds through one shared instance that owns two MediaPlayer objects. The main
 * player is replaced by every playSound, fade or queued sound. A separate notification player runs
 * its sounds alongside the main one. Each sound is a SoundFile: either a raw resource, opened as
 * an AssetFileDescriptor around setDataSource, or a file path in the pack folder, picked by
 * language in getFileFromRes and getFileFromStorage. A queue built with queueSound and started
 * with startPlaying plays sounds one after another and calls each sound's listener as it finishes,
 * while releasePlayer frees both players and empties the queue.
 */
package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.papumba.words.activity.main.MainActivity;

public class SoundPlayer {
    /**
     * Set once by getInstance; volatile so the double-checked locking there sees a fully built
     * object.
     */
    private static volatile SoundPlayer instance = null;
    /**
     * Volume change per fade tick; the volume span divided by it also gives the tick period in
     * milliseconds.
     */
    private static final float SOUND_INCREASE = 0.02f;

    private MediaPlayer player, notificationPlayer;
    private Context mContext;
    /**
     * Parallel queues: queueSound adds one entry to each, so the n-th listener belongs to the n-th
     * sound and is polled when that sound completes.
     */
    private Queue<SoundFile> soundList;
    private Queue<SoundPlayerListener> soundListenerList;
    /**
     * Default listener for playSoundAndNotify(SoundFile), which is also the path a secondary sound
     * takes.
     */
    private SoundPlayerListener mListener;

    public interface SoundPlayerListener {
        public void onAllSoundsFinished();
    }

    public void setSoundPlayerListener(SoundPlayerListener listener) {
        this.mListener = listener;
    }

    private SoundPlayer(Context context) {
        mContext = context;
        soundList = new ArrayDeque<SoundFile>();
        soundListenerList = new ArrayDeque<SoundPlayerListener>();
    }

    /**
     * The context passed on the first call is kept for the object's whole life; contexts passed on
     * later calls are ignored.
     */
    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized(SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Uses its own player so a notification does not stop the main sound; a request arriving while
     * a notification still plays is dropped, not queued.
     */
    public void playNotification(final int resId) {
        if (notificationPlayer == null) {
            notificationPlayer = new MediaPlayer();
        }

        if (!notificationPlayer.isPlaying()) {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
            notificationPlayer.reset();
            try {
                notificationPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed as soon as setDataSource has taken it.
                afd.close();

                notificationPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (mp != null) {
                            mp.setVolume(1.0f, 1.0f);
                            mp.start();
                        }
                    }
                });

                notificationPlayer.prepareAsync();
            } catch (Exception e){
                Log.e("SoundPlayer", "Exception on playing notification", e);
            }
        }
    }

    public void playSound(final int soundRes) {
        playSound(getFileFromRes(mContext, soundRes));
    }

    public void playSound(final SoundFile sound) {
        playSound(sound, null);
    }

    public void playSoundAndNotify(final SoundFile sound) {
        playSoundAndNotify(sound, mListener);
    }

    /**
     * playSound with no secondary sound sets no completion listener, so this one is the only
     * completion listener on the newly created player.
     */
    public void playSoundAndNotify(final SoundFile sound, final SoundPlayerListener listener) {
        playSound(sound, null);

        if (listener != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onAllSoundsFinished();
                }
            });
        }
    }

    /**
     * Replaces the main player like playSound but leaves the queue and its listeners untouched;
     * playback itself starts on the first timer tick, not in onPrepared.
     */
    public void playSoundWithFade(final SoundFile sound, final long delayToStart,
                                  final long fadeTime, final float fadeStart, final float fadeEnd) {
        if (player != null) {
            player.stop();
            player.release();
        }
        player = new MediaPlayer();
        player.reset();

        try {
            sound.open();
            if (sound.isResource) {
                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            } else {
                player.setDataSource(sound.getPath());
            }
            sound.close();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // Daemon timer, so it does not keep the process alive; each prepared sound
                    // gets its own timer.
                    final Timer timer = new Timer(true);
                    TimerTask timerTask = new TimerTask() {
                        // Null until the first tick, which is how that tick knows playback has not
                        // started yet.
                        private Float volume;

                        @Override
                        public void run() {
                            // The first tick starts playback, so delayToStart also delays the
                            // sound itself. The fade works on its own player, mp, never on a
                            // sound started after it.
                            try {
                                if (volume == null && mp != null) {
                                    volume = fadeStart;
                                    mp.setVolume(fadeStart, fadeStart);
                                    mp.start();
                                }

                                if (mp != null && mp.isPlaying()) {
                                    // Direction follows the endpoints: the fade goes down when
                                    // fadeStart is larger than fadeEnd.
                                    boolean decrement = (fadeStart > fadeEnd);
                                    volume = volume + (decrement ? -1 * SOUND_INCREASE : SOUND_INCREASE);

                                    // The tick that reaches or passes fadeEnd stops the timer
                                    // without applying that last value.
                                    if ((decrement && volume <= fadeEnd) || (!decrement && volume >= fadeEnd)) {
                                        timer.cancel();
                                        timer.purge();
                                    } else {
                                        mp.setVolume(volume, volume);
                                    }
                                } else {
                                    // Playback has ended, so the fade has nothing left to drive.
                                    timer.cancel();
                                    timer.purge();
                                }
                            } catch (IllegalStateException e) {
                                // mp throws IllegalStateException once released, for example after
                                // a newer sound replaced it, and the timer stops then.
                                timer.cancel();
                                timer.purge();
                            }
                        }
                    };

                    // Example: fadeStart 0 and fadeEnd 1 give 1 / 0.02 = 50 ms per tick; about 50
                    // steps of 0.02 then make the fade last roughly 2.5 s after delayToStart.
                    long changeVolumeTime = (long) (Math.abs(fadeEnd - fadeStart) / SOUND_INCREASE);
                    timer.schedule(timerTask, delayToStart, changeVolumeTime);
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing sound with fade", e);
        }
    }

    /**
     * Stops and releases the current main player, then plays sound at full volume. A given
     * secondarySound follows on completion through playSoundAndNotify, so the default listener
     * fires after the second sound only.
     */
    public void playSound(final SoundFile sound, final SoundFile secondarySound) {

        if (player != null) {
            player.stop();
            player.release();
        }

        // drop any queued sounds and notify their listeners
        if (!soundListenerList.isEmpty()) {
            // queueSound fills both queues together, so a non-empty sound queue always has
            // listeners waiting. This also calls the listener of a queued sound that is still
            // playing, because that listener is only polled on completion.
            soundList.clear();
            while (!soundListenerList.isEmpty()) {
                soundListenerList.poll().onAllSoundsFinished();
            }
        }

        // Created before the try, so a failed load still leaves a non-null, unprepared player in
        // place for callers such as playSoundAndNotify.
        player = new MediaPlayer();
        player.reset();

        try{
            // open() fetches the resource descriptor. close() closes it once setDataSource has
            // used it.
            sound.open();
            if (sound.isResource) {
                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(),
                        sound.getLength());
            } else {
                player.setDataSource(sound.getPath());
            }
            sound.close();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1.0f, 1.0f);
                        mp.start();
                    }
                }
            });

            if (secondarySound != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playSoundAndNotify(secondarySound);
                    }
                });
            }

            player.prepareAsync();
        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing sound", e);
        }
    }

    /**
     * Adds a sound and its listener without playing; returns this so calls can be chained before
     * startPlaying. A null listener becomes a no-op so both queues keep the same length.
     */
    public SoundPlayer queueSound(final SoundFile sound, SoundPlayerListener listener) {
        soundList.offer(sound);
        if (listener == null) {
            soundListenerList.offer(new SoundPlayerListener() {
                @Override
                public void onAllSoundsFinished() {
                    // do nothing
                }
            });
        } else {
            soundListenerList.offer(listener);
        }

        return this;
    }

    /**
     * Plays the queue from its head; with an empty queue nothing happens.
     */
    public void startPlaying() {
        playNext();
    }

    /**
     * Each completion polls the listener matching the sound just finished, then recurses to the
     * next sound; the chain stops when the sound queue is empty.
     */
    private void playNext() {
        if (!soundList.isEmpty()) {
            playQueueSound(soundList.poll(), new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    soundListenerList.poll().onAllSoundsFinished();

                    playNext();
                }
            });
        }
    }

    /**
     * Same loading steps as playSound, but attaches the caller's completion listener and leaves
     * the queues alone.
     */
    private void playQueueSound(final SoundFile sound, MediaPlayer.OnCompletionListener listener) {
        if (player != null) {
            player.stop();
            player.release();
        }

        player = new MediaPlayer();
        player.reset();
        try {
            sound.open();
            if (sound.isResource) {
                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(),
                        sound.getLength());
            } else {
                player.setDataSource(sound.getPath());
            }
            sound.close();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1.0f, 1.0f);
                        mp.start();
                    }
                }
            });
            if (listener != null) {
                player.setOnCompletionListener(listener);
            }
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing queue sound", e);
            // A sound that fails to load counts as finished, so the queue goes on.
            if (listener != null) {
                listener.onCompletion(player);
            }
        }
    }

    /**
     * Unlike playSound, empties both queues without calling the waiting listeners; each player is
     * built again by the next call that needs it.
     */
    public void releasePlayer() {
        soundList.clear();
        soundListenerList.clear();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (notificationPlayer != null) {
            notificationPlayer.stop();
            notificationPlayer.release();
            notificationPlayer = null;
        }
    }

    public void resumePlayer() {
    }

    /**
     * Reports false when no player exists; if isPlaying throws, for example on a released player,
     * the reference is dropped and false is returned.
     */
    public boolean isPlaying() {
        boolean hasStarted = false;

        try {
            if (player != null) {
                hasStarted = player.isPlaying();
            }
        } catch (Exception e) {
            player = null;
        }

        return hasStarted;
    }

    /**
     * With soundChangeWithLanguage set and a current language outside NATIVE_LANGUAGES, the
     * resource is swapped for a pack file named after its entry name. For example, resource entry
     * dog becomes dog.mp3, looked up through getFileFromStorage; otherwise the raw resource is
     * used.
     */
    public static SoundFile getFileFromRes(Context context, int resId, boolean soundChangeWithLanguage) {
        SoundFile toReturn = new SoundFile(context, resId);

        if (soundChangeWithLanguage) {
            String language = LanguageManager.getInstance(context).getCurrentLanguage();
            if (!LanguageManager.NATIVE_LANGUAGES.contains(language)) {
                String name = context.getResources().getResourceEntryName(resId) + ".mp3";
                toReturn = getFileFromStorage(context, name, soundChangeWithLanguage);
            }
        }

        return toReturn;
    }

    public static SoundFile getFileFromRes(Context context, int resId) {
        return getFileFromRes(context, resId, false);
    }

    /**
     * Builds pack path, then an optional language folder, then fileName; the language folder is
     * added only with soundChangeWithLanguage. A non-native language that is not fully downloaded
     * falls back to en_US when the file is missing from its folder: pack/xx/dog.mp3 absent gives
     * pack/en_US/dog.mp3. The final path is not checked for existence.
     */
    public static SoundFile getFileFromStorage(Context context, String fileName,
                                               boolean soundChangeWithLanguage) {
        String path = MainActivity.getPackPath(context);

        if (soundChangeWithLanguage) {
            String language = LanguageManager.getInstance(context).getCurrentLanguage();
            if (!LanguageManager.NATIVE_LANGUAGES.contains(language) &&
                    !LanguageManager.getInstance(context).isLanguageFullyDownloaded(language)) {
                String checkFile = path + "/" + language + "/" + fileName;
                if (!(new File(checkFile)).exists()) {
                    language = "en_US";
                }
            }
            path += "/" + language;
        }
        path += "/" + fileName;

        Log.i("SoundPlayer", "File location: " + path);

        return new SoundFile(context, path);
    }

    /**
     * Playable sound file, either a raw resource or a file path
     */
    public static class SoundFile {
        private Context context;
        /**
         * Set only for resource sounds; resId and path are exclusive, and isResource tells
         * playback which one to use.
         */
        private Integer resId;
        /**
         * Open descriptor between open() and close(); the three getters below read it, so they
         * need open() first and apply only to resource sounds.
         */
        private AssetFileDescriptor resSound;
        private String path;
        public boolean isResource;

        /**
         * Private, so only the factory methods of SoundPlayer build SoundFile objects.
         */
        private SoundFile(Context context, int resId) {
            this.context = context;
            this.resId = resId;
            this.resSound = null;
            this.isResource = true;
            this.path = null;
        }

        private SoundFile(Context context, String path) {
            this.context = context;
            this.path = path;
            this.isResource = false;
            this.resId = null;
            this.resSound = null;
        }

        public FileDescriptor getFileDescriptor() {
            return resSound.getFileDescriptor();
        }

        public long getStartOffset() {
            return resSound.getStartOffset();
        }

        public long getLength() {
            return resSound.getLength();
        }

        /**
         * Closes a descriptor left open from an earlier open() before opening a new one; for a
         * path sound it does nothing.
         */
        public void open() throws FileNotFoundException, Resources.NotFoundException {
            if (resSound != null) {
                close();
            }

            if (resId != null) {
                resSound = context.getResources().openRawResourceFd(resId);
            }
        }

        public void close() {
            if (resSound != null) {
                try {
                    resSound.close();
                } catch (IOException e) {
                    // the reference is dropped either way
                }
            }
            resSound = null;
        }

        public String getPath() {
            return this.path;
        }
    }
}
