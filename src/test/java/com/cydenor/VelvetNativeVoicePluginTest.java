/*
 * Tests the VelvetNativeVoice plugin through the bridge: text to speech, one-shot speech
 * recognition, wake status and a debug wake probe. Robolectric shadows take the place of the
 * engines, and each test plays the engine's part by hand. engineStarts fires the TextToSpeech init
 * callback, insteadOfStart replaces what happens when an utterance starts, and the recognizer
 * shadow triggers ready, result and error callbacks. Calls that wait on an engine return a WebSide
 * that settles only after the test drives the engine and idles the main looper, so the order of
 * steps in each test matters.
 */
package com.cydenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class VelvetNativeVoicePluginTest {
    private static final String VOICE = "VelvetNativeVoice";
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private WebSide call(String method) {
        return WebSide.call(activity, VOICE, method);
    }

    /**
     * The text goes to the plugin unchanged; trimming and the blank check are left to the plugin,
     * as the tests show.
     */
    private WebSide speak(String text) {
        return WebSide.call(activity, VOICE, "speak", new JSObject().put("text", text));
    }

    /** The engine finishes starting with the given status. */
    private static TextToSpeech engineStarts(int status) {
        // Takes the most recently created engine, so it must follow the speak call whose engine is
        // meant.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calling the plugin's init listener by hand stands for the engine finishing start-up;
        // idling then runs what the plugin posted in response.
        shadowOf(tts).getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    /** The engine does this, and no more, where it would start an utterance. */
    private static void insteadOfStart(TextToSpeech tts, Consumer<String> engine) {
        // Setting a listener replaces the plugin's own, so a test that needs the plugin's
        // callbacks must fetch them from the shadow first and call them inside engine; onDone and
        // onError do nothing, so only engine decides the outcome.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                engine.accept(id);
            }

            @Override
            public void onDone(String id) {}

            @Override
            public void onError(String id) {}
        });
    }

    /**
     * Both steps are needed: listenOnce rejects without RECORD_AUDIO, and rejects as unavailable
     * until a service answering the recognition interface is installed.
     */
    private static void grantMicrophoneAndInstallRecognizer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static SpeechRecognizer recognizer() {
        // Always the newest recognizer, so read it after the listenOnce call it belongs to.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void getStatusReportsNoWakeProvider() throws Exception {
        JSObject status = call("getStatus").result();
        // With no provider installed, status reports "none", not ready, and provider_not_installed
        // as the reason.
        assertEquals("none", status.getString("provider"));
        assertFalse(status.getBoolean("providerReady"));
        assertEquals("provider_not_installed", status.getString("unavailableReason"));
        assertFalse(status.getBoolean("manualRecognitionAvailable"));
    }

    @Test
    public void speakSpeaksTrimmedTextAndReportsItsEnd() throws Exception {
        // Making US English available lets the test check the engine language; the listener is
        // added before speak so the end event cannot be missed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        WebSide ended = WebSide.listen(activity, VOICE, "nativeTtsEnded");
        // Surrounding spaces are trimmed before speaking: "  Hello there  " becomes "Hello there".
        WebSide speak = speak("  Hello there  ");

        TextToSpeech tts = engineStarts(TextToSpeech.SUCCESS);

        assertTrue(speak.result().getBoolean("started"));
        assertEquals("Hello there", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        // The end event carries the same utteranceId that speak resolved with, tying the event to
        // its utterance.
        assertEquals(speak.result().getString("utteranceId"), ended.result().getString("utteranceId"));
    }

    @Test
    public void speakRejectsBlankTextAndEngineFailures() throws Exception {
        // Blank text is rejected before any engine result is needed.
        assertEquals(List.of("native_tts_empty_text"), speak("   ").rejected);

        // A failed engine start rejects the waiting speak with native_tts_init_failed.
        WebSide initFailed = speak("Hello");
        engineStarts(TextToSpeech.ERROR);
        assertEquals(List.of("native_tts_init_failed"), initFailed.rejected);

        WebSide errors = WebSide.listen(activity, VOICE, "nativeTtsError");
        WebSide failed = speak("Hello");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The plugin's listener is saved before insteadOfStart replaces it, so the engine step can
        // call the plugin's two-argument onError directly.
        UtteranceProgressListener plugin = shadowOf(tts).getUtteranceProgressListener();
        // The engine reports an error for the utterance instead of starting it.
        insteadOfStart(tts, id -> plugin.onError(id, TextToSpeech.ERROR_SYNTHESIS));
        shadowOf(Looper.getMainLooper()).idle();
        // A synthesis error rejects the speak and also emits nativeTtsError carrying the engine's
        // error code.
        assertEquals(List.of("native_tts_error"), failed.rejected);
        assertEquals(TextToSpeech.ERROR_SYNTHESIS, errors.result().getInt("errorCode"));
    }

    @Test
    public void stopSpeakingStopsTheEngine() throws Exception {
        speak("Hello");
        TextToSpeech tts = engineStarts(TextToSpeech.SUCCESS);

        JSObject out = call("stopSpeaking").result();

        // stopSpeaking resolves with ok and stopped and stops the engine the earlier speak
        // created.
        assertTrue(out.getBoolean("ok"));
        assertTrue(out.getBoolean("stopped"));
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void speakSettlesAnUtteranceStoppedOrFlushedBeforeItStarts() throws Exception {
        WebSide stopped = speak("Hello");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceProgressListener plugin = shadowOf(tts).getUtteranceProgressListener();
        // stopSpeaking reaches the engine before the utterance starts, so the engine reports it stopped.
        insteadOfStart(tts, id -> plugin.onStop(id, false));
        call("stopSpeaking");
        // An utterance stopped before it starts rejects its speak with native_tts_stopped instead
        // of leaving it pending.
        assertEquals(List.of("native_tts_stopped"), stopped.rejected);

        // A second speak flushes the first utterance before the engine starts it.
        WebSide flushed = new WebSide();
        // Called without idling, unlike WebSide.call, so this speak is still pending when the next
        // one arrives.
        activity.getBridge().callPluginMethod(VOICE, "speak", new JSObject().put("text", "One"), flushed);
        WebSide second = speak("Two");
        assertEquals(List.of("native_tts_stopped"), flushed.rejected);
        // Only the earlier call is settled by the flush; the second one resolves with started
        // true.
        assertTrue(second.result().getBoolean("started"));
    }

    @Test
    public void listenOnceResolvesWithTheFirstNonBlankTranscript() throws Exception {
        grantMicrophoneAndInstallRecognizer();
        WebSide ready = WebSide.listen(activity, VOICE, "manualRecognitionReady");
        WebSide listen = WebSide.call(activity, VOICE, "listenOnce", new JSObject().put("language", "fr-FR"));
        // The language option reaches the recognizer intent unchanged.
        assertEquals("fr-FR", shadowOf(recognizer()).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        shadowOf(recognizer()).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        // The first non-blank result wins, trimmed: " " is skipped, " bonjour " gives "bonjour",
        // and "salut" is never used.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(" ", " bonjour ", "salut")));
        shadowOf(recognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();

        // The ready callback must produce exactly one manualRecognitionReady event.
        assertEquals(1, ready.resolved.size());
        assertEquals("bonjour", listen.result().getString("transcript"));
    }

    @Test
    public void listenOnceRejectsWithoutMicrophoneOrRecognizerWhileBusyAndOnError() throws Exception {
        // The checks come in a fixed order: microphone permission, then an installed recognizer,
        // then whether a listen is already pending.
        assertEquals(List.of("microphone_permission_denied"), call("listenOnce").rejected);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(List.of("native_speech_recognition_unavailable"), call("listenOnce").rejected);

        grantMicrophoneAndInstallRecognizer();
        WebSide pending = call("listenOnce");
        // With no language option the recognizer is asked for en-US.
        assertEquals("en-US", shadowOf(recognizer()).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A second listenOnce while one waits is rejected as busy, and the first stays pending.
        assertEquals(List.of("native_recognition_busy"), call("listenOnce").rejected);

        shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        // ERROR_NO_MATCH from the recognizer rejects the pending listen with
        // native_recognition_no_match.
        assertEquals(List.of("native_recognition_no_match"), pending.rejected);
    }

    @Test
    public void cancelListenRejectsThePendingListen() throws Exception {
        grantMicrophoneAndInstallRecognizer();
        WebSide pending = call("listenOnce");

        JSObject out = call("cancelListen").result();

        // cancelListen resolves with cancelled true and also rejects the listen it cut short.
        assertTrue(out.getBoolean("cancelled"));
        assertEquals(List.of("native_recognition_cancelled"), pending.rejected);
    }

    @Test
    public void startWakeFailsWithoutProvider() throws Exception {
        // startWake reports failure inside a resolved result, with ok false and an error code, not
        // as a rejection.
        JSObject out = call("startWake").result();
        assertFalse(out.getBoolean("ok"));
        assertEquals("provider_not_installed", out.getString("error"));
    }

    @Test
    public void stopWakeResolvesStopped() throws Exception {
        // stopWake resolves as stopped even though no wake was ever started.
        JSObject out = call("stopWake").result();
        assertTrue(out.getBoolean("ok"));
        assertTrue(out.getBoolean("stopped"));
    }

    @Test
    public void emitTestWakeOnlyInDebuggableBuild() throws Exception {
        assertEquals(List.of("debug_only"), call("emitTestWake").rejected);

        // The flag is set after the activity has started and is still honoured, so the debuggable
        // check happens at call time.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        WebSide wake = WebSide.listen(activity, VOICE, "wakeDetected");
        JSObject out = call("emitTestWake").result();

        assertEquals("native_debug_probe", out.getString("source"));
        // The resolved timestamp equals the one in the wakeDetected event, so both come from a
        // single reading.
        assertEquals(out.getLong("timestamp"), wake.result().getLong("timestamp"));
    }
}
