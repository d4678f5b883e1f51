package com.zaldelix.ctr.mappicker;

/**
 * Picks the maps the game screen loads; the screen only hands it on.
 */
public class MapPicker {
}
