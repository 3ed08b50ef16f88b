/*
 * Builds and drives the overlay panel over the fullscreen live player and attaches it to the
 * bottom of the activity's root. The panel reads the playing channel and its EPG from
 * MainActivity, and render fills the time, titles and progress from a LiveProgram. Visibility is
 * timed: show(true) restarts a six-second hide runnable on the main handler, and key, back and
 * every action button call show. Dialogs opened from the overlay are registered through manage, so
 * dispose can close them as it removes the panel and its timer. tracks is a static helper that
 * lists the player's tracks of one type and applies the pick.
 */
package com.talvilor.maxplayultra;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The overlay of the fullscreen live player: channel, now and next with progress, and the live
 * screen's actions. It shows on a key and hides after a while; back closes it before the player.
 */
final class LiveControls {
    final MainActivity a;
    final TvStyle ui;
    final LinearLayout panel;
    final TextView time, now, next;
    final ProgressBar progress;
    final Button epg, favorite, audio;
    /**
     * Dialogs opened from the overlay; dispose dismisses the ones still showing.
     */
    final List<UltraDialog> dialogs = new ArrayList<>();
    /**
     * Kept as one instance so removeCallbacks can cancel the pending hide.
     */
    final Runnable hide = () -> show(false);

    LiveControls(MainActivity activity) {
        a = activity;
        ui = new TvStyle(a);
        panel = a.column();
        panel.setTag("live-controls");
        panel.setBackground(new TvStyle.Surface(false, ui.px(16), false));
        panel.setPadding(ui.px(20), ui.px(12), ui.px(20), ui.px(14));
        LinearLayout heading = a.row();
        TextView name = ui.text(a.playing.name, 22, UltraUI.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setCompoundDrawables(new UltraIcon("live", ui.px(24), UltraUI.GREEN), null, null, null);
        name.setCompoundDrawablePadding(ui.px(10));
        // Weight 1 gives the name all of the row left of the 130-pixel clock.
        heading.addView(name, new LinearLayout.LayoutParams(0, -1, 1));
        time = ui.text("", 15, UltraUI.WHITE);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        heading.addView(time, new LinearLayout.LayoutParams(ui.px(130), -1));
        panel.addView(heading, new LinearLayout.LayoutParams(-1, ui.px(38)));
        progress = bar(a, "live-controls-progress");
        panel.addView(progress, new LinearLayout.LayoutParams(-1, ui.px(6)));
        now = ui.text("", 16, UltraUI.WHITE);
        now.setTag("live-controls-now");
        now.setSingleLine(true);
        next = ui.text("", 14, UltraUI.MUTED);
        next.setTag("live-controls-next");
        next.setSingleLine(true);
        panel.addView(now, new LinearLayout.LayoutParams(-1, ui.px(30)));
        panel.addView(next, new LinearLayout.LayoutParams(-1, ui.px(26)));
        LinearLayout actions = a.row();
        epg = action(actions, "EPG", "epg", () -> a.showEpg(a.playing, true));
        favorite = action(actions, "Favorito", "heart", this::favorite);
        audio = action(actions, "Áudio", "audio", () -> a.tracks(C.TRACK_TYPE_AUDIO));
        // The heart starts selected when the playing channel is already a favourite of this
        // session.
        favorite.setSelected(a.repo.db.favorite(a.repo.session, a.playing));
        UltraUI.linkRow(epg, favorite, audio);
        panel.addView(actions, new LinearLayout.LayoutParams(-1, ui.px(44)));
        // On the player route the status line (loading, failures) has no place yet: it goes over the picture.
        if (a.playerStatus.getParent() == null) {
            a.playerStatus.setGravity(Gravity.CENTER);
            a.root.addView(a.playerStatus, new FrameLayout.LayoutParams(-1, -1));
        }
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        layout.setMargins(ui.px(28), 0, ui.px(28), ui.px(20));
        a.root.addView(panel, layout);
        // The first fill uses the EPG the activity already holds and the current time in seconds,
        // as LiveProgram expects.
        render(new LiveProgram(a.liveEpg, System.currentTimeMillis() / 1000));
        // Showing at once focuses EPG and starts the hide timer.
        show(true);
    }

    Button action(LinearLayout row, String label, String icon, Runnable run) {
        // Every action shows the overlay again after it runs, so the hide timer restarts from six
        // seconds.
        Button button = ui.button(label, null, () -> { run.run(); show(true); });
        button.setTag("live-controls-" + icon);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(14));
        button.setCompoundDrawablePadding(ui.px(8));
        button.setCompoundDrawables(new UltraIcon(icon, ui.px(20), UltraUI.WHITE), null, null, null);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ui.px(150), -1);
        layout.rightMargin = ui.px(8);
        row.addView(button, layout);
        return button;
    }

    /** Shows the overlay and restarts its six-second timer, or hides it. */
    void show(boolean visible) {
        // Any earlier timer is cancelled first, so repeated calls leave only one pending hide.
        a.main.removeCallbacks(hide);
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        // Focus moves to EPG only when nothing in the panel has it, so an action that already has
        // focus keeps it.
        if (!panel.hasFocus()) epg.requestFocus();
        a.main.postDelayed(hide, 6000);
    }

    /** On the live screen its own favourite action runs, so its button and list follow. */
    void favorite() {
        if (a.liveScreen != null) a.liveScreen.favorite();
        else a.repo.db.toggleFavorite(a.repo.session, a.playing);
        // The state is read back from the database after either path, so the button matches what
        // the toggle stored.
        favorite.setSelected(a.repo.db.favorite(a.repo.session, a.playing));
    }

    void render(LiveProgram program) {
        time.setText(program.time());
        // With nothing on air, title() gives the NONE text, which is shown without the "Agora:"
        // prefix.
        now.setText(program.available() ? "Agora: " + program.title() : program.title());
        next.setText("Próximo: " + program.nextTitle());
        // INVISIBLE rather than GONE keeps the bar's space, so the lines below do not move.
        progress.setVisibility(program.available() ? View.VISIBLE : View.INVISIBLE);
        progress.setProgress(program.progress());
    }

    /** A progress bar on the 0 to 1000 scale, green on dark, as the live screen's programme bar. */
    static ProgressBar bar(MainActivity a, String tag) {
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setTag(tag);
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(UltraUI.GREEN));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF263B5C));
        return bar;
    }

    void manage(UltraDialog dialog) { dialogs.add(dialog); }

    void dispose() {
        a.main.removeCallbacks(hide);
        for (UltraDialog dialog : dialogs) if (dialog.dialog.isShowing()) dialog.dialog.dismiss();
        // Removing only while attached lets dispose run more than once.
        if (panel.getParent() != null) ((ViewGroup) panel.getParent()).removeView(panel);
    }

    boolean back() {
        // Returns false when hidden, so back falls through to closing the player.
        if (panel.getVisibility() != View.VISIBLE) return false;
        show(false);
        return true;
    }

    /** Back and the queue keys (media and channel next/previous) go to the activity, not to an overlay. */
    static boolean activityKey(int code) {
        return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN;
    }

    /**
     * Back and the channel keys stay with the activity. While hidden, a key only brings the overlay
     * up; while shown, keys move between its actions and keep it up.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        // Returning false leaves these keys to the activity even while the overlay shows.
        if (activityKey(code)) return false;
        boolean shown = panel.getVisibility() == View.VISIBLE;
        // A hidden overlay swallows the key and shows only on its down event; a shown one restarts
        // the timer and returns false, so focus navigation reaches its buttons. Example:
        // DPAD_RIGHT while hidden only brings the panel up.
        if (shown || event.getAction() == KeyEvent.ACTION_DOWN) show(true);
        return !shown;
    }

    /**
     * Offers the player's tracks of a type (audio, text or video) in a dialog and applies the
     * choice. Subtitles can be switched off and the video quality left to the player.
     */
    static void tracks(MainActivity activity, int type, MainActivity.Done<UltraDialog> opened) {
        ExoPlayer player = activity.player;
        // With no player there is nothing to list.
        if (player == null) return;
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> choices = new ArrayList<>();
        // Text and video lists start with a null choice, meaning subtitles off or automatic
        // quality; audio has none, so its first row is the first track.
        if (type != C.TRACK_TYPE_AUDIO) {
            labels.add(type == C.TRACK_TYPE_TEXT ? "Desativadas" : "Automática");
            choices.add(null);
        }
        // selected stays 0 when no track is selected, which points at the null row for text and
        // video or at the first track for audio; number counts tracks across all groups of this
        // type.
        int selected = 0, number = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                number++;
                String language = format.language == null ? "" : Locale.forLanguageTag(format.language).getDisplayLanguage(Locale.forLanguageTag("pt-BR"));
                // Label order: the height for video, e.g. "1080p"; else the track's own label,
                // then the language name in Brazilian Portuguese, then "Faixa" with the running
                // number.
                labels.add(type == C.TRACK_TYPE_VIDEO && format.height > 0 ? format.height + "p"
                        : format.label != null ? format.label : !language.isEmpty() ? language : "Faixa " + number);
                choices.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                // labels.size() - 1 is this track's row, and it already counts the null row when
                // there is one.
                if (group.isTrackSelected(i)) selected = labels.size() - 1;
            }
        }
        String title = type == C.TRACK_TYPE_AUDIO ? "Áudio" : type == C.TRACK_TYPE_TEXT ? "Legendas" : "Resolução";
        opened.accept(UltraDialog.choices(activity, activity.tr(title), labels.toArray(new String[0]),
                type == C.TRACK_TYPE_AUDIO ? "audio" : type == C.TRACK_TYPE_TEXT ? "subtitles" : "quality", selected, n -> {
            TrackSelectionOverride choice = choices.get(n);
            TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(type).setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && choice == null);
            if (choice != null) params.setOverrideForType(choice);
            player.setTrackSelectionParameters(params.build());
        }));
    }
}
