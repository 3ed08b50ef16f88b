package com.talvilor.maxplayultra;

import android.app.Application;

// TODO issue 3: skeleton.
public final class UltraApp extends Application {
    Repository repository;
    @Override public void onCreate() { super.onCreate(); RasterAssets.init(getResources()); repository = new Repository(); }
}
