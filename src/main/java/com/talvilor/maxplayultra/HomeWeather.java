package com.talvilor.maxplayultra;

import android.view.View;

// TODO issue 4: skeleton.
final class HomeWeather extends View {
    HomeWeather(MainActivity activity) { super(activity); }
    void update() { }
}
