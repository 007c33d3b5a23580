// Stand-in for Nuance SpeechKit's SpeechKit (Dragon Mobile SDK 1.x). It keeps the arguments of
// initialize but never connects to the host it names: recognizers hand on to Android's own
// android.speech.SpeechRecognizer, and prompts are played on the device.
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public final class SpeechKit {

    private static final String TAG = "SpeechKit";

    private final Context context;
    private final String appId;
    private final String host;
    private final int port;
    private final boolean ssl;
    private final byte[] appKey;

    private Prompt recordingStartPrompt;
    private Prompt recordingStopPrompt;
    private Prompt resultPrompt;
    private Prompt errorPrompt;

    private SpeechKit(Context context, String appId, String host, int port, boolean ssl, byte[] appKey) {
        this.context = context;
        this.appId = appId;
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.appKey = appKey == null ? null : appKey.clone();
    }

    /** Keeps the arguments; nothing is opened. */
    public static SpeechKit initialize(Context context, String appId, String host, int port, boolean ssl, byte[] appKey) {
        return new SpeechKit(context, appId, host, port, ssl, appKey);
    }

    /** There is no server to connect to: Android's recognizer does the work. */
    public void connect() {
        Log.d(TAG, "connect: app " + appId + " at " + host + ":" + port + (ssl ? " (ssl)" : "")
                + " is not contacted; speech goes to android.speech.SpeechRecognizer");
    }

    /** A prompt that plays the raw resource. */
    public Prompt defineAudioPrompt(int rawResId) {
        return Prompt.audio(rawResId);
    }

    /** Prompts given, when not null, as recording starts and stops and as results or an error arrive. */
    public void setDefaultRecognizerPrompts(Prompt recordingStart, Prompt recordingStop, Prompt result, Prompt error) {
        this.recordingStartPrompt = recordingStart;
        this.recordingStopPrompt = recordingStop;
        this.resultPrompt = result;
        this.errorPrompt = error;
    }

    /**
     * A recognizer for one utterance. type is "dictation" (free form) or "websearch";
     * endOfSpeechDetection 1 (short) or 2 (long) becomes a silence-length hint; language is
     * like "en_US". The listener is called on handler (the main thread when handler is null).
     */
    public Recognizer createRecognizer(String type, int endOfSpeechDetection, String language, Recognizer.Listener listener, Handler handler) {
        return new AndroidSpeechRecognizer(context, type, endOfSpeechDetection, language, listener, handler,
                recordingStartPrompt, recordingStopPrompt, resultPrompt, errorPrompt);
    }
}
