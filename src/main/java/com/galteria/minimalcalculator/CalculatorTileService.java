/*
 * Backs the Quick Settings tile: adding or removing it saves that state through
 * CalculatorTileState, each bind sets the label and icon, and a tap opens MainActivity in a new
 * task and collapses the panel.
 */
package com.galteria.minimalcalculator;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class CalculatorTileService extends TileService {
    @Override
    public void onTileAdded() {
        CalculatorTileState.INSTANCE.setEnabled(this, true);
    }

    @Override
    public void onTileRemoved() {
        CalculatorTileState.INSTANCE.setEnabled(this, false);
    }

    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        // The label text goes through CalculatorLanguage, so it follows the language the app has
        // saved.
        tile.setLabel(CalculatorLanguage.text(this, R.string.quick_settings_tile_label));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_quick_settings_calculator));
        tile.updateTile();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick() {
        // The Intent form is the one that apps targeting SDK 33 or lower may use.
        startActivityAndCollapse(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
