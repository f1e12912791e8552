/*
 * Exposes Android text-to-speech, one-shot speech recognition and a pluggable wake detector to a
 * Capacitor web layer. Each plugin method gets a PluginCall and settles it either at once or later
 * from an engine callback. Work on the speech engine and the recognizer is moved onto the
 * activity's UI thread, and results and events are posted back through the UI thread when an
 * activity exists. The TextToSpeech engine is created lazily on the first speak and then reused.
 * Only one recognition can be pending, tracked by manualListenCall. Wake detection is delegated to
 * a WakeProvider, whose state is folded into each status payload.
 */
package com.cydenor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "VelvetNativeVoice"
)
public class VelvetNativeVoicePlugin extends Plugin {
    private static final String BRIDGE_VERSION = "native-voice-provider-contract-n1-r2s47h7e-20260823";
    /**
     * Wake detection goes only through the WakeProvider interface; the instance is fixed at
     * construction, so status, start and stop all report on this same object.
     */
    private final WakeProvider wakeProvider = new NoopWakeProvider();

    private TextToSpeech tts = null;
    /**
     * Set to true only from the engine's init callback on success; speak rebuilds the engine
     * whenever it is false.
     */
    private boolean ttsReady = false;
    /**
     * Call of the most recent speak request; it is settled once, by the first of onStart, onError,
     * onStop or a queue failure, or rejected when a later speak flushes it before it started.
     */
    private PluginCall speakCall = null;
    /**
     * Shared with that utterance's listener: getAndSet(true) lets only the first settling path act
     * on the call, so it is not both resolved and rejected.
     */
    private AtomicBoolean speakStarted = null;
    private SpeechRecognizer manualRecognizer = null;
    /**
     * Non-null while a listenOnce is pending; it doubles as the busy flag and is cleared by
     * cleanupManualRecognition.
     */
    private PluginCall manualListenCall = null;

    /**
     * Builds the common object used by the getStatus, startWake and stopWake replies; wake fields
     * are read live from the provider on each call, and unavailableReason is added only for a
     * non-blank reason, so a null or whitespace reason leaves the key absent.
     */
    private JSObject statusPayload() {
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("nativeBridge", true);
        out.put("platform", "android");
        out.put("bridgeVersion", BRIDGE_VERSION);
        out.put("wakePhrase", "Hey Velvet");
        out.put("provider", wakeProvider.getName());
        out.put("providerReady", wakeProvider.isReady());
        out.put("listening", wakeProvider.isListening());
        out.put("microphoneOwner", wakeProvider.getMicrophoneOwner());
        out.put("nativeTtsAvailable", true);
        out.put("manualRecognitionAvailable", SpeechRecognizer.isRecognitionAvailable(getContext()));
        out.put("manualRecognitionActive", manualListenCall != null);
        out.put("manualVoiceVersion", "R2S47H7E_20260823");
        out.put("manualInputOnly", true);
        out.put("wakeProviderUnchanged", true);

        String reason = wakeProvider.getUnavailableReason();
        if (reason != null && !reason.trim().isEmpty()) {
            out.put("unavailableReason", reason);
        }
        return out;
    }

    private void notifyNativeListener(String eventName, JSObject data) {
        // Deliver events on the UI thread when an activity is available.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> notifyListeners(eventName, data));
        } else {
            notifyListeners(eventName, data);
        }
    }

    private JSObject wakeEvent(long timestamp, String source) {
        JSObject data = new JSObject();
        data.put("wakePhrase", "Hey Velvet");
        data.put("source", source);
        data.put("provider", wakeProvider.getName());
        data.put("timestamp", timestamp);
        return data;
    }

    /**
     * Engine callbacks may arrive off the UI thread, so settling a call is marshalled to it when
     * an activity exists, in the same way as events.
     */
    private void resolveOnUi(PluginCall call, JSObject data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.resolve(data));
        } else {
            call.resolve(data);
        }
    }

    private void rejectOnUi(PluginCall call, String code, String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.reject(code, message));
        } else {
            call.reject(code, message);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(statusPayload());
    }

    /**
     * Runs on the UI thread once the engine is ready; it queues text with QUEUE_FLUSH and resolves
     * the call when playback starts, not when it ends, while completion is reported separately as
     * a nativeTtsEnded event.
     */
    private void speakReady(PluginCall call, String text) {
        if (tts == null || !ttsReady) {
            call.reject("native_tts_not_ready");
            return;
        }

        // QUEUE_FLUSH drops the previous utterance; settle its call if that one never started.
        if (speakStarted != null && !speakStarted.getAndSet(true)) {
            speakCall.reject("native_tts_stopped");
        }
        // A unique id per request ties callbacks to this utterance; each handler below returns
        // early for any other id.
        final String utteranceId = "velvet-" + UUID.randomUUID();
        final AtomicBoolean started = new AtomicBoolean(false);
        speakCall = call;
        speakStarted = started;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                // started guards a single settlement: if an error, stop or queue failure already
                // set it, the call is not resolved a second time.
                if (!utteranceId.equals(id) || started.getAndSet(true)) return;
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("started", true);
                out.put("backend", "android_tts");
                out.put("utteranceId", utteranceId);
                out.put("manualVoiceVersion", "R2S47H7E_20260823");
                resolveOnUi(call, out);
            }

            @Override
            public void onDone(String id) {
                if (!utteranceId.equals(id)) return;
                JSObject data = new JSObject();
                data.put("utteranceId", utteranceId);
                data.put("backend", "android_tts");
                data.put("timestamp", System.currentTimeMillis());
                notifyNativeListener("nativeTtsEnded", data);
            }

            @Override
            public void onError(String id) {
                // The one-argument error form is forwarded with the generic ERROR code, so both
                // forms share one handling path.
                onError(id, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String id, int errorCode) {
                if (!utteranceId.equals(id)) return;
                // An error before start rejects the call; an error after start only emits
                // nativeTtsError, because the call was already resolved by onStart.
                if (!started.getAndSet(true)) {
                    rejectOnUi(call, "native_tts_error", String.valueOf(errorCode));
                }
                JSObject data = new JSObject();
                data.put("utteranceId", utteranceId);
                data.put("backend", "android_tts");
                data.put("errorCode", errorCode);
                data.put("timestamp", System.currentTimeMillis());
                notifyNativeListener("nativeTtsError", data);
            }

            @Override
            public void onStop(String id, boolean interrupted) {
                // Only a stop before playback began settles the call; the interrupted flag becomes
                // the rejection message, for example "true".
                if (utteranceId.equals(id) && !started.getAndSet(true)) {
                    rejectOnUi(call, "native_tts_stopped", String.valueOf(interrupted));
                }
            }
        });

        int queued = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        if (queued == TextToSpeech.ERROR) {
            // Marking started keeps any later callback for this id from settling the call after
            // this rejection.
            started.set(true);
            call.reject("native_tts_queue_failed");
        }
    }

    @PluginMethod
    public void speak(PluginCall call) {
        // A missing text defaults to empty; after trimming, empty or whitespace-only text is
        // rejected before any engine work.
        final String text = String.valueOf(call.getString("text", "")).trim();
        if (text.isEmpty()) {
            call.reject("native_tts_empty_text");
            return;
        }

        getActivity().runOnUiThread(() -> {
            // A missing engine, or one whose init has not succeeded, is shut down and rebuilt, so
            // a failed init is retried on the next speak; a speak arriving while an init is still
            // pending also replaces that engine.
            if (tts == null || !ttsReady) {
                if (tts != null) {
                    try {
                        tts.shutdown();
                    } catch (Throwable ignored) {
                    }
                    tts = null;
                    ttsReady = false;
                }

                // The init callback drives the first utterance: on success it picks a language and
                // then calls speakReady with this call, otherwise it rejects the call.
                tts = new TextToSpeech(getContext(), status -> {
                    if (status != TextToSpeech.SUCCESS) {
                        ttsReady = false;
                        call.reject("native_tts_init_failed");
                        return;
                    }
                    ttsReady = true;
                    try {
                        // Prefers US English and falls back to the device locale when its data is
                        // missing or unsupported; language errors are swallowed, so speech
                        // proceeds with whatever voice the engine has.
                        int language = tts.setLanguage(Locale.US);
                        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                            tts.setLanguage(Locale.getDefault());
                        }
                    } catch (Throwable ignored) {
                    }
                    speakReady(call, text);
                });
                return;
            }
            speakReady(call, text);
        });
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        // tts.stop() ends current playback, and a pending speak that had not started is settled
        // through its listener's onStop; this call resolves whether or not anything was playing.
        getActivity().runOnUiThread(() -> {
            try {
                if (tts != null) tts.stop();
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("stopped", true);
                out.put("backend", "android_tts");
                call.resolve(out);
            } catch (Throwable error) {
                call.reject("native_tts_stop_failed", String.valueOf(error.getMessage()));
            }
        });
    }

    /**
     * Clears both fields before touching the recognizer, so callers must read manualListenCall
     * first if they still need to settle it; cancel and destroy failures are swallowed so cleanup
     * runs to the end.
     */
    private void cleanupManualRecognition() {
        SpeechRecognizer current = manualRecognizer;
        manualRecognizer = null;
        manualListenCall = null;
        if (current == null) return;
        try {
            current.cancel();
        } catch (Throwable ignored) {
        }
        try {
            current.destroy();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps SpeechRecognizer error constants to the suffix of the rejection code; an unlisted value
     * such as 42 becomes code_42, giving native_recognition_code_42.
     */
    private String recognitionErrorName(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio";
            case SpeechRecognizer.ERROR_CLIENT:
                return "client";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "insufficient_permissions";
            case SpeechRecognizer.ERROR_NETWORK:
                return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "network_timeout";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "no_match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "recognizer_busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "speech_timeout";
            default:
                return "code_" + error;
        }
    }

    /**
     * Records one utterance and resolves with a single transcript; permission and availability are
     * checked on the calling thread, while recognizer creation and every change to the recognition
     * fields happen on the UI thread, which serialises access to manualListenCall.
     */
    @PluginMethod
    public void listenOnce(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            call.reject("microphone_permission_denied");
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("native_speech_recognition_unavailable");
            return;
        }

        getActivity().runOnUiThread(() -> {
            // A second listenOnce while one is pending is rejected rather than replacing it;
            // cancelListen aborts the first.
            if (manualListenCall != null) {
                call.reject("native_recognition_busy");
                return;
            }
            // Releases any recognizer still held before a new one is created.
            cleanupManualRecognition();
            manualListenCall = call;
            manualRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            manualRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    JSObject data = new JSObject();
                    data.put("timestamp", System.currentTimeMillis());
                    data.put("backend", "android_speech_recognizer");
                    notifyNativeListener("manualRecognitionReady", data);
                }

                @Override
                public void onBeginningOfSpeech() {}

                @Override
                public void onRmsChanged(float rmsdB) {}

                @Override
                public void onBufferReceived(byte[] buffer) {}

                @Override
                public void onEndOfSpeech() {}

                @Override
                public void onError(int error) {
                    // The pending call is captured before cleanup nulls it, and the recognizer is
                    // released before the call is rejected, so the busy slot is already free when
                    // the caller hears back.
                    PluginCall pending = manualListenCall;
                    String name = recognitionErrorName(error);
                    cleanupManualRecognition();
                    if (pending != null) {
                        rejectOnUi(pending, "native_recognition_" + name, String.valueOf(error));
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    PluginCall pending = manualListenCall;
                    ArrayList<String> matches = results == null
                        ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // The transcript is the first non-blank candidate, trimmed, so matches [" ", "
                    // hi "] yield "hi"; with no results or only blank ones it stays empty and the
                    // call still resolves with ok true.
                    String transcript = "";
                    if (matches != null) {
                        for (String item : matches) {
                            if (item != null && !item.trim().isEmpty()) {
                                transcript = item.trim();
                                break;
                            }
                        }
                    }
                    cleanupManualRecognition();
                    // Nothing is resolved if the call was already cleared from the slot.
                    if (pending == null) return;
                    JSObject out = new JSObject();
                    out.put("ok", true);
                    out.put("transcript", transcript);
                    out.put("backend", "android_speech_recognizer");
                    out.put("manualVoiceVersion", "R2S47H7E_20260823");
                    resolveOnUi(pending, out);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {}

                @Override
                public void onEvent(int eventType, Bundle params) {}
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // With partial results off, only onResults delivers text; up to three candidates are
            // requested for the selection above.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            // The language defaults to en-US; a blank value omits the extra and leaves the
            // recognizer's own default in place.
            String language = call.getString("language", "en-US");
            if (language != null && !language.trim().isEmpty()) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.trim());
            }
            try {
                manualRecognizer.startListening(intent);
            } catch (Throwable error) {
                PluginCall pending = manualListenCall;
                cleanupManualRecognition();
                if (pending != null) {
                    pending.reject("native_recognition_start_failed", String.valueOf(error.getMessage()));
                }
            }
        });
    }

    /**
     * Aborts a pending listenOnce by rejecting it with native_recognition_cancelled, and resolves
     * this call even when nothing was listening.
     */
    @PluginMethod
    public void cancelListen(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            PluginCall pending = manualListenCall;
            cleanupManualRecognition();
            if (pending != null) {
                try {
                    pending.reject("native_recognition_cancelled");
                } catch (Throwable ignored) {
                }
            }
            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("cancelled", true);
            call.resolve(out);
        });
    }

    /**
     * Failures are reported by resolving with ok false plus the status fields rather than by
     * rejecting, so the caller still gets provider state; detections and provider errors later
     * arrive as wakeDetected and wakeError events.
     */
    @PluginMethod
    public void startWake(PluginCall call) {
        if (!wakeProvider.isReady()) {
            JSObject result = statusPayload();
            result.put("ok", false);
            // The error field carries the provider's unavailable reason, which may be null.
            result.put("error", wakeProvider.getUnavailableReason());
            call.resolve(result);
            return;
        }

        try {
            wakeProvider.start(new WakeProvider.Listener() {
                @Override
                public void onWakeDetected(long timestamp) {
                    notifyNativeListener("wakeDetected", wakeEvent(timestamp, "native_provider"));
                }

                @Override
                public void onError(String code, String message) {
                    JSObject data = new JSObject();
                    data.put("code", code);
                    data.put("message", message);
                    data.put("provider", wakeProvider.getName());
                    data.put("timestamp", System.currentTimeMillis());
                    notifyNativeListener("wakeError", data);
                }
            });
            JSObject result = statusPayload();
            result.put("ok", true);
            result.put("started", true);
            call.resolve(result);
        } catch (Exception error) {
            JSObject result = statusPayload();
            result.put("ok", false);
            result.put("error", "provider_start_failed");
            result.put("message", String.valueOf(error.getMessage()));
            call.resolve(result);
        }
    }

    /**
     * If stop throws, the call resolves with ok false and provider_stop_failed, in the same way as
     * startWake.
     */
    @PluginMethod
    public void stopWake(PluginCall call) {
        try {
            wakeProvider.stop();
            JSObject result = statusPayload();
            result.put("ok", true);
            result.put("stopped", true);
            call.resolve(result);
        } catch (Exception error) {
            JSObject result = statusPayload();
            result.put("ok", false);
            result.put("error", "provider_stop_failed");
            result.put("message", String.valueOf(error.getMessage()));
            call.resolve(result);
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) tts.shutdown();
        cleanupManualRecognition();
    }

    @PluginMethod
    public void emitTestWake(PluginCall call) {
        // Debug builds only: emits a synthetic wake event through the native event path.
        boolean debuggable = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) {
            call.reject("debug_only");
            return;
        }
        // The probe event goes through the same wakeDetected path as real detections, tagged with
        // source native_debug_probe, and the same payload is returned to the caller.
        JSObject data = wakeEvent(System.currentTimeMillis(), "native_debug_probe");
        notifyNativeListener("wakeDetected", data);
        call.resolve(data);
    }
}
