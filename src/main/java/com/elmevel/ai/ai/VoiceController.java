/*
 * Runs one voice turn: it checks the VoiceProvider, tells the optional UiHook that listening
 * started, and on a result passes the text to SearchController before signalling done. Typed text
 * takes the same route through submitText. Every hook call is skipped when no hook is set.
 */
package com.elmevel.ai.ai;

import com.elmevel.ai.core.SearchController;
import com.elmevel.ai.sdk.VoiceProvider;

/**
 * Glue: listens via VoiceProvider and feeds the recognized text into the
 * SearchController. Keeps ASR lifecycle decoupled from UI.
 */
public final class VoiceController {

    public interface UiHook {
        void onListening();
        void onRecognized(String text);
        void onError(String msg);
        void onDone();
    }

    private final VoiceProvider asr;
    private final SearchController search;
    private UiHook uiHook;

    public VoiceController(VoiceProvider asr, SearchController search) {
        this.asr = asr;
        this.search = search;
    }

    public void setUiHook(UiHook hook) { this.uiHook = hook; }

    public void startVoiceTurn() {
        if (asr == null || !asr.isAvailable()) {
            if (uiHook != null) uiHook.onError("ASR unavailable");
            return;
        }
        if (uiHook != null) uiHook.onListening();
        asr.startListening(new VoiceProvider.Callback() {
            @Override public void onResult(String text) {
                if (uiHook != null) uiHook.onRecognized(text);
                // The recognised text goes in untrimmed and may be empty, since a provider can
                // report no hypothesis as an empty string.
                search.submit(text);
                if (uiHook != null) uiHook.onDone();
            }
            @Override public void onError(int code, String message) {
                // On error onDone is not called, so onError is the last hook call of the turn.
                if (uiHook != null) uiHook.onError(message);
            }
        });
    }

    /** Directly inject text without going through ASR. */
    public void submitText(String text) {
        if (text == null || text.trim().isEmpty()) {
            if (uiHook != null) uiHook.onError("Empty input");
            return;
        }
        if (uiHook != null) uiHook.onRecognized(text);
        search.submit(text.trim());
        if (uiHook != null) uiHook.onDone();
    }

    public void cancel() {
        // Only stops the provider; no hook is called.
        if (asr != null) asr.stopListening();
    }
}
