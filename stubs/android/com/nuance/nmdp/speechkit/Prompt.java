// Stand-in for Nuance SpeechKit's Prompt: a cue given around a recognition, either a vibration
// (android.os.Vibrator) or a raw audio resource played with android.media.MediaPlayer.
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

public abstract class Prompt {

    private static final String TAG = "SpeechKit";

    Prompt() {
    }

    /** A prompt that vibrates the device for the given number of milliseconds. */
    public static Prompt vibration(int milliseconds) {
        return new VibrationPrompt(milliseconds);
    }

    /** A prompt that plays a raw resource (made by SpeechKit.defineAudioPrompt). */
    static Prompt audio(int rawResId) {
        return new AudioPrompt(rawResId);
    }

    /** Gives the cue; a failure is logged and otherwise ignored. */
    abstract void play(Context context);

    private static final class VibrationPrompt extends Prompt {
        private final int milliseconds;

        VibrationPrompt(int milliseconds) {
            this.milliseconds = milliseconds;
        }

        @Override
        @SuppressWarnings("deprecation")
        void play(Context context) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(milliseconds);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "vibration prompt failed", e);
            }
        }

        @Override
        public String toString() {
            return "Prompt.vibration(" + milliseconds + ")";
        }
    }

    private static final class AudioPrompt extends Prompt {
        private final int rawResId;

        AudioPrompt(int rawResId) {
            this.rawResId = rawResId;
        }

        @Override
        void play(Context context) {
            try {
                MediaPlayer player = MediaPlayer.create(context, rawResId);
                if (player == null) {
                    Log.w(TAG, "audio prompt 0x" + Integer.toHexString(rawResId) + " cannot be played");
                    return;
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            } catch (RuntimeException e) {
                Log.w(TAG, "audio prompt 0x" + Integer.toHexString(rawResId) + " failed", e);
            }
        }

        @Override
        public String toString() {
            return "Prompt.audio(0x" + Integer.toHexString(rawResId) + ")";
        }
    }
}
