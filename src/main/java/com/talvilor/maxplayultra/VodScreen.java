package com.talvilor.maxplayultra;

// TODO issue 6: skeleton (a CatalogScreen, as HomeShortcuts and the hooks of CatalogScreen expect).
final class VodScreen extends CatalogScreen {
    VodScreen(MainActivity activity, String kind, boolean anime) { super(activity, kind, anime); }
}
