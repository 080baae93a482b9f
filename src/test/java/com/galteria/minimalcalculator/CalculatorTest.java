/*
 * Robolectric tests drive MainActivity through the JavaScript interfaces it registers on its
 * WebView, calling the bridge objects directly as page script would and checking platform effects
 * through shadows. Each test gets a fresh activity built in the field initialisers, so the WebView
 * shadow and speech bridge are ready before any test body runs. SystemAnswer replaces
 * StatusBarManager where the system must answer a tile-add request or record a tile refresh; its
 * static fields hold the answer to give and the requests seen. Build.VERSION.SDK_INT is changed
 * only inside manualAddHint and restored in a finally block.
 */
package com.galteria.minimalcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.service.quicksettings.Tile;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    /**
     * setup() takes the activity through create, start and resume, so MainActivity has already
     * added its JavaScript interfaces when the next fields read them.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    private final MainActivity.AndroidSpeechBridge speech = (MainActivity.AndroidSpeechBridge) webView.getJavascriptInterface("AndroidSpeech");

    /** Plays the system, which Robolectric leaves silent: answers requestAddTileService, records tile refreshes. */
    @Implements(StatusBarManager.class)
    public static class SystemAnswer {
        /**
         * Result code the next requestAddTileService call hands to its callback; the test sets it
         * before each request.
         */
        static int result;
        /**
         * Component and label from the latest add request, checked after the loop in the add-tile
         * test.
         */
        static ComponentName tile;
        static CharSequence label;
        /**
         * Component from the last listening-state request; it stays null until the app asks for a
         * refresh.
         */
        static ComponentName refreshed;

        @Implementation
        protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon, Executor executor, Consumer<Integer> callback) {
            SystemAnswer.tile = tile;
            SystemAnswer.label = label;
            // The answer goes through the caller's executor, so the test idles the main looper
            // before reading the resulting toast.
            executor.execute(() -> callback.accept(result));
        }

        @Implementation
        protected void requestTileServiceListeningState(ComponentName tile) {
            refreshed = tile;
        }
    }

    @Test
    public void startAddsTheFourBridges() {
        for (String name : new String[] { "AndroidSpeech", "AndroidHaptics", "AndroidQuickSettings", "AndroidClipboard" }) {
            assertNotNull(name, webView.getJavascriptInterface(name));
        }
    }

    @Test
    public void backAsksThePageOnceAndLeavesUnlessItAnswersTrue() {
        activity.onBackPressed();
        // The first back press evaluates handleBack on the page and waits for its answer instead
        // of leaving at once.
        assertTrue(webView.getLastEvaluatedJavascript().contains("CalculatorExperience.handleBack()"));
        ValueCallback<String> answer = webView.getLastEvaluatedJavascriptCallback();
        // A second press while the first answer is pending starts no new evaluation, so the
        // callback object stays the same.
        activity.onBackPressed();
        assertSame(answer, webView.getLastEvaluatedJavascriptCallback());
        // Answer "true" means the page handled back, so the task stays; another answer, such as
        // "null", moves the task to the back.
        answer.onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void speechWaitsForTheEngineAndKeepsTheNewest32InOrder() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        // Null and empty text are ignored, so no TextToSpeech engine is created for them.
        speech.speak(null, "ja-JP");
        speech.speak("", "ja-JP");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Queues 33 digits, "0" to "32", before the engine starts; only the newest 32 are kept, so
        // "0" is dropped and "1" is spoken first.
        for (int i = 0; i <= 32; i++) speech.speakDigit("" + i, "ja-JP");
        TextToSpeech engine = started(TextToSpeech.SUCCESS);
        List<String> spoken = shadowOf(engine).getSpokenTextList();
        assertEquals(32, spoken.size());
        assertEquals("1", spoken.get(0));
        assertEquals("32", spoken.get(31));
        // Once the engine starts, the "ja-JP" tag is applied as Locale.JAPAN, which
        // addLanguageAvailability made available.
        assertEquals(Locale.JAPAN, shadowOf(engine).getCurrentLanguage());
    }

    @Test
    public void failedEngineStartDropsTheQueueAndTheNextRequestStartsAgain() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        speech.speak("1", "en-US");
        // An init error shuts the engine down and discards the queued "1"; the next speak builds a
        // new engine that speaks only "2".
        TextToSpeech failed = started(TextToSpeech.ERROR);
        assertTrue(shadowOf(failed).isShutdown());
        speech.speak("2", "en-US");
        assertEquals(List.of("2"), shadowOf(started(TextToSpeech.SUCCESS)).getSpokenTextList());
    }

    @Test
    public void stopEmptiesTheQueueAndDestroyShutsTheEngineDown() {
        speech.speak("1", "en-US");
        // stop() before the engine is ready clears the queue, so nothing is spoken when it starts,
        // and the engine is still told to stop.
        speech.stop();
        TextToSpeech engine = started(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(engine).isStopped());
        assertTrue(shadowOf(engine).getSpokenTextList().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(engine).isShutdown());
    }

    /**
     * Fires the init listener of the newest engine with the given status, which lets each test
     * decide when and whether start-up succeeds.
     */
    private TextToSpeech started(int status) {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    @Config(qualifiers = "ja")
    public void noticesComeInTheSavedLanguageOrElseTheSystemOne() {
        assertEquals("クイック設定の編集からタイルを追加してください", manualAddHint());
        speech.setLanguage("de-DE");
        assertEquals("Kachel über Bearbeiten der Schnelleinstellungen hinzufügen", manualAddHint());
        speech.setLanguage("fr-FR");
        speech.setLanguage("it-IT");
        assertEquals("Ajoutez la tuile via Modifier des réglages rapides", manualAddHint());
        // French speech was not made available here, so nothing is spoken and a toast says the
        // language is unavailable.
        speech.speak("1", "fr-FR");
        assertTrue(shadowOf(started(TextToSpeech.SUCCESS)).getSpokenTextList().isEmpty());
        assertEquals("La synthèse vocale n'est pas disponible pour cette langue", ShadowToast.getTextOfLatestToast());
    }

    /** Below API 33, asking to add the tile gives a hint to add it by hand. */
    private String manualAddHint() {
        // SDK 32 sends requestAddTile down the pre-API-33 path that only shows a hint toast; the
        // finally block restores 35 even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            quickSettings().requestAddTile();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private MainActivity.AndroidQuickSettingsBridge quickSettings() {
        return (MainActivity.AndroidQuickSettingsBridge) webView.getJavascriptInterface("AndroidQuickSettings");
    }

    @Test
    @Config(shadows = SystemAnswer.class)
    public void addingTheTileAsksTheSystemAndMarksItEnabledWhenAdded() {
        speech.setLanguage("en-US");
        // Setting the language before any tile is enabled must not ask for a refresh.
        assertNull(SystemAnswer.refreshed);
        int[] answers = {
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED,
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED,
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED,
        };
        String[] notices = { "Calculator added to Quick Settings", "Could not add the Quick Settings tile", "Calculator is already in Quick Settings" };
        for (int i = 0; i < answers.length; i++) {
            SystemAnswer.result = answers[i];
            quickSettings().requestAddTile();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(notices[i], ShadowToast.getTextOfLatestToast());
            // After the NOT_ADDED round the flag is cleared by hand, so the ALREADY_ADDED round
            // shows that answer sets it again; the NOT_ADDED round only shows it leaves an earlier
            // true alone.
            assertTrue(tileEnabled());
            if (i == 1) CalculatorTileState.INSTANCE.setEnabled(activity, false);
        }
        assertEquals(CalculatorTileService.class.getName(), SystemAnswer.tile.getClassName());
        assertEquals("Calculator", SystemAnswer.label);
        // Once enabled, a language change asks the system to refresh the tile.
        speech.setLanguage("en-US");
        assertEquals(SystemAnswer.tile, SystemAnswer.refreshed);
    }

    @Test
    public void tileShowsItsLabelInTheSavedLanguageAndOpensTheApp() {
        speech.setLanguage("fr-FR");
        CalculatorTileService service = Robolectric.setupService(CalculatorTileService.class);
        service.onTileAdded();
        assertTrue(tileEnabled());
        // The tile callbacks are called directly here, after setupService has created the service.
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals("Calculatrice", tile.getLabel());
        assertEquals(R.drawable.ic_quick_settings_calculator, tile.getIcon().getResId());
        service.onClick();
        // Robolectric records the activity started by onClick on the application as the next
        // started activity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        service.onTileRemoved();
        assertFalse(tileEnabled());
    }

    private boolean tileEnabled() {
        // Reads the preference file and key that CalculatorTileState writes; mode 0 is
        // MODE_PRIVATE.
        return activity.getSharedPreferences("calculator_tile", 0).getBoolean("enabled", false);
    }

    @Test
    public void vibrationIsClampedTo8To40Milliseconds() {
        MainActivity.AndroidHapticsBridge haptics = (MainActivity.AndroidHapticsBridge) webView.getJavascriptInterface("AndroidHaptics");
        // Each pair is requested and expected duration: 100 clamps down to 40, 0 rises to 8, and
        // 25 stays.
        for (int[] c : new int[][] { { 100, 40 }, { 0, 8 }, { 25, 25 } }) {
            haptics.vibrate(c[0]);
            assertEquals(c[1], shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        }
    }

    @Test
    public void copyReplacesTheClipUnlessTheTextIsNullOrTooLong() {
        MainActivity.AndroidClipboardBridge clipboard = (MainActivity.AndroidClipboardBridge) webView.getJavascriptInterface("AndroidClipboard");
        clipboard.copy("12");
        clipboard.copy("34");
        // Null and a 10001-character text are both refused, so the clip still holds the last
        // accepted copy, "34".
        clipboard.copy(null);
        clipboard.copy("9".repeat(10001));
        assertEquals("34", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
