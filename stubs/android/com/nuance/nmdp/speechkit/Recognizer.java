// Stand-in for Nuance SpeechKit's Recognizer (Dragon Mobile SDK 1.x): one dictation, recorded and
// recognised by Android's own android.speech.SpeechRecognizer (see SpeechKit.createRecognizer).
package com.nuance.nmdp.speechkit;

public interface Recognizer {

    /** Starts listening. The listener then hears onRecordingBegin, onRecordingDone and onResults or onError. */
    void start();

    /** Stops recording; the speech heard so far is still recognised and reported. */
    void stopRecording();

    /** Stops recording and recognising; no further callback arrives. */
    void cancel();

    /** Told of the recognition's progress, on the Handler given to createRecognizer. */
    interface Listener {
        void onRecordingBegin(Recognizer recognizer);

        void onRecordingDone(Recognizer recognizer);

        void onError(Recognizer recognizer, SpeechError error);

        void onResults(Recognizer recognizer, Recognition results);
    }
}
