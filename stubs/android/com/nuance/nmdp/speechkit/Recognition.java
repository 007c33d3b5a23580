// Stand-in for Nuance SpeechKit's Recognition: the n-best phrases of one recognition, best first.
package com.nuance.nmdp.speechkit;

public interface Recognition {

    int getResultCount();

    Result getResult(int index);

    /** One recognised phrase. */
    interface Result {
        String getText();
    }
}
