// Part of the Nuance SpeechKit stand-in: the Recognizer that SpeechKit.createRecognizer returns.
// It hands one recognition on to android.speech.SpeechRecognizer (public API only) and reports
// onRecordingBegin, onRecordingDone, then onResults or onError on the caller's Handler.
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs one recognition through Android's own android.speech.SpeechRecognizer, unlike SpeechKit,
 * which recognizes through Nuance's service. As a result, the recognizer type only chooses the
 * web-search or free-form language model, end-of-speech detection becomes a 750 or 1500 ms silence
 * length, and errors carry Android's SpeechRecognizer error codes. Each listener callback is
 * posted to the given Handler, or to the main looper when that is null. onRecordingBegin and
 * onRecordingDone are each posted at most once, followed by onResults or onError. Once cancel() is
 * called, no callback that is still pending runs. The Android recognizer is destroyed when a
 * result, an error or a cancel arrives.
 */
final class AndroidSpeechRecognizer implements Recognizer, RecognitionListener {

    private static final String TAG = "SpeechKit";
    private static final int MAX_RESULTS = 5;
    private static final int END_OF_SPEECH_SHORT = 1;
    private static final int END_OF_SPEECH_LONG = 2;

    private final Context context;
    private final String type;
    private final int endOfSpeechDetection;
    private final String language;
    private final Recognizer.Listener listener;
    private final Handler handler;
    private final Prompt recordingStartPrompt;
    private final Prompt recordingStopPrompt;
    private final Prompt resultPrompt;
    private final Prompt errorPrompt;

    // Android's recognizer must be driven from the main thread; so are these flags.
    private SpeechRecognizer speechRecognizer;
    private boolean started;
    private boolean recordingBeginReported;
    private boolean recordingDoneReported;
    private boolean finished;
    /** Read by the runnables posted to the caller's handler, so callbacks stop after cancel(). */
    private volatile boolean cancelled;

    AndroidSpeechRecognizer(Context context, String type, int endOfSpeechDetection, String language,
            Recognizer.Listener listener, Handler handler,
            Prompt recordingStartPrompt, Prompt recordingStopPrompt, Prompt resultPrompt, Prompt errorPrompt) {
        this.context = context;
        this.type = type;
        this.endOfSpeechDetection = endOfSpeechDetection;
        this.language = language;
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.recordingStartPrompt = recordingStartPrompt;
        this.recordingStopPrompt = recordingStopPrompt;
        this.resultPrompt = resultPrompt;
        this.errorPrompt = errorPrompt;
    }

    @Override
    public void start() {
        if (started || cancelled) {
            return;
        }
        started = true;
        try {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
            speechRecognizer.setRecognitionListener(this);
            speechRecognizer.startListening(recognizerIntent());
        } catch (RuntimeException e) {
            Log.w(TAG, "android.speech.SpeechRecognizer could not start", e);
            onError(SpeechRecognizer.ERROR_CLIENT);
        }
    }

    @Override
    public void stopRecording() {
        if (!started || finished || cancelled) {
            return;
        }
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
        reportRecordingDone();
    }

    @Override
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        finished = true;
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        release();
    }

    private Intent recognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "websearch".equalsIgnoreCase(type)
                ? RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH
                : RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (language != null && language.length() > 0) {
            // SpeechKit names languages like "en_US"; RecognizerIntent wants a BCP 47 tag like "en-US".
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.replace('_', '-'));
        }
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        if (endOfSpeechDetection == END_OF_SPEECH_SHORT) {
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 750L);
        } else if (endOfSpeechDetection == END_OF_SPEECH_LONG) {
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
        }
        return intent;
    }

    // ---- android.speech.RecognitionListener ----

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (!finished && !cancelled) {
            reportRecordingBegin();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        if (!finished && !cancelled) {
            reportRecordingDone();
        }
    }

    @Override
    public void onError(final int error) {
        if (finished || cancelled) {
            return;
        }
        finished = true;
        if (recordingBeginReported) {
            reportRecordingDone();
        }
        play(errorPrompt);
        final SpeechError speechError = new AndroidSpeechError(error);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(AndroidSpeechRecognizer.this, speechError);
            }
        });
        release();
    }

    @Override
    public void onResults(Bundle results) {
        if (finished || cancelled) {
            return;
        }
        finished = true;
        ArrayList<String> phrases = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        final Recognition recognition = new PhraseRecognition(phrases);
        reportRecordingDone();
        play(resultPrompt);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onResults(AndroidSpeechRecognizer.this, recognition);
            }
        });
        release();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    // ---- reporting ----

    private void reportRecordingBegin() {
        if (recordingBeginReported) {
            return;
        }
        recordingBeginReported = true;
        play(recordingStartPrompt);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordingBegin(AndroidSpeechRecognizer.this);
            }
        });
    }

    /** Reports the end of recording once, after its beginning. */
    private void reportRecordingDone() {
        if (recordingDoneReported) {
            return;
        }
        reportRecordingBegin();
        recordingDoneReported = true;
        play(recordingStopPrompt);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordingDone(AndroidSpeechRecognizer.this);
            }
        });
    }

    private void post(final Runnable callback) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }

    private void play(Prompt prompt) {
        if (prompt != null) {
            prompt.play(context);
        }
    }

    private void release() {
        if (speechRecognizer != null) {
            SpeechRecognizer recognizer = speechRecognizer;
            speechRecognizer = null;
            try {
                recognizer.destroy();
            } catch (RuntimeException e) {
                Log.w(TAG, "android.speech.SpeechRecognizer.destroy failed", e);
            }
        }
    }

    /** The recognizer's phrases, best first. */
    private static final class PhraseRecognition implements Recognition {
        private final List<String> phrases;

        PhraseRecognition(List<String> phrases) {
            this.phrases = phrases == null ? Collections.<String>emptyList() : new ArrayList<String>(phrases);
        }

        @Override
        public int getResultCount() {
            return phrases.size();
        }

        @Override
        public Recognition.Result getResult(int index) {
            final String text = phrases.get(index);
            return new Recognition.Result() {
                @Override
                public String getText() {
                    return text;
                }

                @Override
                public String toString() {
                    return text;
                }
            };
        }

        @Override
        public String toString() {
            return "Recognition" + phrases;
        }
    }

    /** An android.speech.SpeechRecognizer error code. */
    private static final class AndroidSpeechError implements SpeechError {
        private final int code;

        AndroidSpeechError(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            String name;
            switch (code) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: name = "network timeout"; break;
                case SpeechRecognizer.ERROR_NETWORK: name = "network"; break;
                case SpeechRecognizer.ERROR_AUDIO: name = "audio"; break;
                case SpeechRecognizer.ERROR_SERVER: name = "server"; break;
                case SpeechRecognizer.ERROR_CLIENT: name = "client"; break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: name = "no speech"; break;
                case SpeechRecognizer.ERROR_NO_MATCH: name = "no match"; break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: name = "recognizer busy"; break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: name = "insufficient permissions"; break;
                default: name = "error"; break;
            }
            return "SpeechError(" + code + ": " + name + ")";
        }
    }
}
