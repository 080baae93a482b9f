/*
 * Hosts the web calculator and exposes native speech, vibration, quick settings tile and clipboard
 * helpers to its JavaScript. Bridge methods hand their work to the UI thread through
 * `runOnUiThread`. Speech starts lazily: requests queue until the `TextToSpeech` engine reports
 * success, then play in arrival order. Back presses are offered to the page first. A `destroyed`
 * flag set in `onDestroy` makes later callbacks and bridge calls do nothing.
 */
package com.galteria.minimalcalculator;

import android.app.StatusBarManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.RequiresApi;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayDeque;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private TextToSpeech textToSpeech;
    private boolean ttsReady = false;
    private boolean ttsInitializing = false;
    /**
     * Pending speech as {text, language tag} pairs, held at most 32 at a time while the engine
     * starts.
     */
    private final ArrayDeque<String[]> queuedSpeech = new ArrayDeque<>();
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These names become the JavaScript globals the page calls, e.g.
        // `window.AndroidSpeech.speak(text, lang)`.
        getBridge().getWebView().addJavascriptInterface(new AndroidSpeechBridge(), "AndroidSpeech");
        getBridge().getWebView().addJavascriptInterface(new AndroidHapticsBridge(), "AndroidHaptics");
        getBridge().getWebView().addJavascriptInterface(new AndroidQuickSettingsBridge(), "AndroidQuickSettings");
        getBridge().getWebView().addJavascriptInterface(new AndroidClipboardBridge(), "AndroidClipboard");
        CalculatorTileState.INSTANCE.requestRefresh(this);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Blocks a second back press from starting another script while the first result is
            // still pending.
            private boolean pending = false;

            @Override
            public void handleOnBackPressed() {
                if (pending || destroyed) return;
                pending = true;
                // `Boolean(...)` yields true or false even when `CalculatorExperience` is absent,
                // so the callback gets the JSON text "true" or "false".
                String script = "Boolean(window.CalculatorExperience && window.CalculatorExperience.handleBack())";
                getBridge().getWebView().evaluateJavascript(script, value -> {
                    pending = false;
                    // Any result but "true" means the page did not consume the press; the task is
                    // sent to the background rather than finished.
                    if (!destroyed && !"true".equals(value)) moveTaskToBack(true);
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // State is reset before the engine shuts down so an initialization callback that arrives
        // late finds `destroyed` set and `textToSpeech` null.
        queuedSpeech.clear();
        ttsReady = false;
        ttsInitializing = false;
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void initializeTextToSpeech() {
        // Prevents creating a second engine while one is starting or already ready.
        if (destroyed || ttsReady || ttsInitializing) return;
        ttsInitializing = true;
        textToSpeech = new TextToSpeech(this, status -> {
            ttsInitializing = false;
            // On failure the engine is released and queued text is discarded; both flags are now
            // false, so the next speak request tries to initialize again.
            if (destroyed || status != TextToSpeech.SUCCESS || textToSpeech == null) {
                if (textToSpeech != null) textToSpeech.shutdown();
                textToSpeech = null;
                queuedSpeech.clear();
                return;
            }
            ttsReady = true;
            // Queued requests play first-in first-out, each with its own language.
            while (!queuedSpeech.isEmpty()) {
                String[] request = queuedSpeech.removeFirst();
                speakNow(request[0], request[1]);
            }
        });
    }

    private void speakWhenReady(String text, String lang) {
        if (destroyed || text == null || text.isEmpty()) return;
        if (ttsReady && textToSpeech != null) {
            speakNow(text, lang);
            return;
        }
        // When full, the oldest entry is dropped: a 33rd request evicts the first.
        if (queuedSpeech.size() >= 32) queuedSpeech.removeFirst();
        queuedSpeech.addLast(new String[] { text, lang });
        initializeTextToSpeech();
    }

    @SuppressWarnings("deprecation")
    private void speakNow(String text, String lang) {
        if (destroyed || textToSpeech == null) return;
        Locale locale = Locale.forLanguageTag(lang);
        int result = textToSpeech.setLanguage(locale);
        // A missing or unsupported voice shows a localized toast and the text is not spoken.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, CalculatorLanguage.text(this, R.string.speech_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        textToSpeech.setPitch(1.25f);
        textToSpeech.setSpeechRate(0.95f);
        // `QUEUE_ADD` appends to utterances already playing instead of cutting them off; pitch and
        // rate are set again on every call.
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "calculator-speech");
    }

    public class AndroidSpeechBridge {
        @JavascriptInterface
        public void speak(String value, String lang) {
            runOnUiThread(() -> speakWhenReady(value, lang));
        }
        @JavascriptInterface
        public void speakDigit(String value, String lang) { speak(value, lang); }
        @JavascriptInterface
        public void setLanguage(String tag) {
            runOnUiThread(() -> CalculatorLanguage.save(MainActivity.this, tag));
        }
        @JavascriptInterface
        public void stop() {
            runOnUiThread(() -> {
                // Clearing the queue too keeps text queued during startup from playing once the
                // engine becomes ready.
                queuedSpeech.clear();
                if (textToSpeech != null) textToSpeech.stop();
            });
        }
    }

    public class AndroidHapticsBridge {
        @JavascriptInterface
        public void vibrate(int milliseconds) {
            // Clamps the request to 8–40 ms: 3 becomes 8, 100 becomes 40, 20 stays 20.
            int duration = Math.max(8, Math.min(milliseconds, 40));
            runOnUiThread(() -> {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator == null || !vibrator.hasVibrator()) return;
                // API 26 and later take a `VibrationEffect`; older versions use the duration-only
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(duration);
                }
            });
        }
    }

    public class AndroidQuickSettingsBridge {
        @JavascriptInterface
        public void requestAddTile() {
            runOnUiThread(() -> {
                // `requestAddTileService` exists only from API 33; earlier devices get a toast
                // explaining how to add the tile by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestQuickSettingsTile();
                } else {
                    Toast.makeText(
                        MainActivity.this,
                        CalculatorLanguage.text(MainActivity.this, R.string.quick_settings_manual_add),
                        Toast.LENGTH_LONG
                    ).show();
                }
            });
        }
    }

    public class AndroidClipboardBridge {
        @JavascriptInterface
        public void copy(String text) {
            // Null, empty-handed cases and text over 10,000 characters are ignored. `destroyed` is
            // checked again on the UI thread because the activity can be destroyed in between.
            if (text == null || text.length() > 10000 || destroyed) return;
            runOnUiThread(() -> {
                if (destroyed) return;
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard == null) return;
                clipboard.setPrimaryClip(ClipData.newPlainText("Calculator", text));
            });
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private void requestQuickSettingsTile() {
        // With no status bar service, the failure toast is shown and no request is made.
        StatusBarManager statusBarManager = getSystemService(StatusBarManager.class);
        if (statusBarManager == null) {
            Toast.makeText(
                this,
                CalculatorLanguage.text(this, R.string.quick_settings_add_failed),
                Toast.LENGTH_SHORT
            ).show();
            return;
        }

        ComponentName tile = new ComponentName(this, CalculatorTileService.class);
        Icon icon = Icon.createWithResource(this, R.drawable.ic_quick_settings_calculator);

        statusBarManager.requestAddTileService(
            tile,
            CalculatorLanguage.text(this, R.string.quick_settings_tile_label),
            icon,
            getMainExecutor(),
            result -> {
                if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) {
                    CalculatorTileState.INSTANCE.setEnabled(this, true);
                    Toast.makeText(
                        this,
                        CalculatorLanguage.text(this, R.string.quick_settings_added),
                        Toast.LENGTH_SHORT
                    ).show();
                } else if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) {
                    CalculatorTileState.INSTANCE.setEnabled(this, true);
                    Toast.makeText(
                        this,
                        CalculatorLanguage.text(this, R.string.quick_settings_already_added),
                        Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(
                        this,
                        CalculatorLanguage.text(this, R.string.quick_settings_add_failed),
                        Toast.LENGTH_SHORT
                    ).show();
                }
            }
        );
    }
}
