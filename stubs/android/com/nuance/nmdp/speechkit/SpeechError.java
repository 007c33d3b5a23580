// Stand-in for Nuance SpeechKit's SpeechError: the failure handed to Recognizer.Listener.onError
// (here an android.speech.SpeechRecognizer error code; its toString names it).
package com.nuance.nmdp.speechkit;

public interface SpeechError {
}
