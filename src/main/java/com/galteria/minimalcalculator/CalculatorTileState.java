package com.galteria.minimalcalculator;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.TileService;

public enum CalculatorTileState {
    INSTANCE;

    private static final String PREFS = "calculator_tile";

    public void setEnabled(Context context, boolean enabled) {
        // Remembers whether the tile is in the user's Quick Settings.
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    public void requestRefresh(Context context) {
        // Asks the system to bind the tile, so that onStartListening shows the label in the saved
        // language. Quick Settings tiles exist only from API 24.
        if (!context.getResources().getBoolean(R.bool.quick_settings_supported)) return;
        if (!prefs(context).getBoolean("enabled", false)) return;
        TileService.requestListeningState(context, new ComponentName(context, CalculatorTileService.class));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
