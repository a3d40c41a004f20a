/*
 * Wraps the platform SpeechRecognizer as a VoiceProvider that turns one spoken turn into plain
 * text. The constructor enables the ASR capability once, if recognition is available and the
 * microphone permission is granted. isAvailable repeats that check on every call, so later
 * permission changes are seen. startListening builds a fresh recognizer for each turn and forwards
 * either its error code or its top result to the caller's Callback, and stopListening ends the
 * turn and releases the recognizer.
 */
package com.elmevel.ai.ai;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;

import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.sdk.VoiceProvider;

import java.util.ArrayList;

/**
 * Android SpeechRecognizer-backed ASR. Returns plain text; command parsing
 * is the next stage.
 */
public final class AsrEngine implements VoiceProvider {

    private final Context ctx;
    private SpeechRecognizer recognizer;

    public AsrEngine(Context ctx) {
        // Keeps the application context so the long-lived engine does not hold on to an Activity.
        this.ctx = ctx.getApplicationContext();
        if (SpeechRecognizer.isRecognitionAvailable(this.ctx) && hasMic()) {
            CapabilityManager.get().enable(Capability.ASR);
        }
    }

    private boolean hasMic() {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(ctx) && hasMic();
    }

    @Override
    public String name() {
        return "android-speech-recognizer";
    }

    @Override
    public void startListening(final Callback cb) {
        if (!isAvailable()) {
            // Reports -1 instead of a SpeechRecognizer error code, so callers can tell this early
            // refusal apart from a recognizer failure.
            cb.onError(-1, "ASR unavailable");
            return;
        }
        // A new recognizer is created for each turn, after the previous turn's one is destroyed.
        // stopListening() destroys it and clears the field.
        if (recognizer != null) recognizer.destroy();
        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onError(int error) {
                cb.onError(error, "asr error " + error);
            }
            @Override public void onResults(Bundle results) {
                ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first hypothesis is used; a missing or empty list yields an empty
                // string, which is still delivered through onResult rather than onError.
                String text = (res == null || res.isEmpty()) ? "" : res.get(0);
                cb.onResult(text);
            }
            @Override public void onPartialResults(Bundle partial) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Partial results are requested but onPartialResults ignores them, so the callback fires
        // only with the final text.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(i);
    }

    @Override
    public void stopListening() {
        if (recognizer != null) {
            recognizer.stopListening();
            recognizer.destroy();
            recognizer = null;
        }
    }
}
