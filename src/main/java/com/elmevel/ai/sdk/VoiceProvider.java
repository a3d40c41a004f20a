package com.elmevel.ai.sdk;

/** A speech-to-text engine that delivers one result per listening turn. */
public interface VoiceProvider {

    /** Receives the outcome of one turn. */
    interface Callback {
        void onResult(String text);
        void onError(int code, String message);
    }

    boolean isAvailable();

    String name();

    void startListening(Callback cb);

    void stopListening();
}
