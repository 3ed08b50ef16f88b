package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for appcompat's ContextThemeWrapper, which the app does not ship. Glide names it in a
 * branch for apps with appcompat; ART verifies lazily and never loads it, but the JVM's verifier
 * loads it as soon as Glide draws a placeholder. With this class present Glide then finds no
 * AppCompatResources and takes its usual fallback, as on a device.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    /**
     * Drops the theme argument, which appcompat's class keeps and applies.
     */
    public ContextThemeWrapper(Context base, Resources.Theme theme) { super(base, 0); }
}
