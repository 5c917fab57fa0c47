/*
 * Holds two int values fixed at construction, width then height, and returns them unchanged
 * through its getters; nothing here checks their range or sign.
 */
package com.quavaria.rfloat;

/**
 * The screen's size in pixels, as MainModule.getAndroiodScreenProperty reads it.
 */
public class ScreenProperty {
    private final int screenWidthPx;
    private final int screenHeightPx;

    public ScreenProperty(int screenWidthPx, int screenHeightPx) {
        this.screenWidthPx = screenWidthPx;
        this.screenHeightPx = screenHeightPx;
    }

    public int getScreenWidthPx() {
        return screenWidthPx;
    }

    public int getScreenHeightPx() {
        return screenHeightPx;
    }
}
