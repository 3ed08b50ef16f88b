/*
 * Starts RasterAssets with the app resources, then creates the one Repository held for the whole
 * process.
 */
package com.talvilor.maxplayultra;

import android.app.Application;

/** The Application: the icons' resources are set before anything draws, and the one Repository lives here. */
public final class UltraApp extends Application {
    Repository repository;
    @Override public void onCreate() { super.onCreate(); RasterAssets.init(getResources()); repository = new Repository(this); }
}
