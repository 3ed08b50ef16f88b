/*
 * Builds and drives the on-screen controls for VOD playback over the activity's ExoPlayer, in
 * place of the player view's own controller. The constructor moves the activity's status text into
 * the panel heading, builds the transport and track row, attaches the panel to the root and
 * registers a player listener; dispose undoes each of these. show is the only place that changes
 * visibility: it cancels the pending hide and tick, restarts the once-per-second refresh and,
 * while playing, schedules auto-hide. Button clicks and keys both go back through show(true), so
 * any interaction restarts the five-second window.
 */
package com.talvilor.maxplayultra;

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
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * The overlay of the fullscreen VOD player: title, play/pause, seek, position and duration, the
 * queue's previous and next, and the track dialogs. It hides after a while of playing; back hides
 * it before leaving.
 */
final class VodControls {
    final MainActivity a;
    final TvStyle ui;
    final ExoPlayer player;
    final LinearLayout panel;
    final TextView position;
    final ProgressBar progress;
    final Button previous, play, next;
    UltraDialog dialog;
    /**
     * Kept as a field so removeCallbacks can match the exact instance that postDelayed scheduled.
     */
    final Runnable hide = () -> show(false);
    /**
     * Updates time, progress and the play icon, then reposts itself every second until show or
     * dispose removes it.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            a.main.postDelayed(this, 1000);
        }
    };
    final Player.Listener listener = new Player.Listener() {
        // Only a visible overlay is re-shown, which restarts or cancels the hide timer when
        // playback starts or stops without bringing up a hidden overlay.
        @Override public void onIsPlayingChanged(boolean playing) { if (panel.getVisibility() == View.VISIBLE) show(true); }
        // Reaching the end or failing brings the overlay up, and since nothing is playing then,
        // show schedules no hide.
        @Override public void onPlaybackStateChanged(int state) { if (state == Player.STATE_ENDED) show(true); }
        @Override public void onPlayerError(PlaybackException error) { show(true); }
    };

    VodControls(MainActivity activity) {
        a = activity;
        ui = new TvStyle(a);
        player = a.player;
        // This overlay stands in for the player view's own controller.
        a.playerView.setUseController(false);
        panel = a.column();
        panel.setTag("vod-controls");
        panel.setBackground(new TvStyle.Surface(false, ui.px(16), false));
        panel.setPadding(ui.px(20), ui.px(12), ui.px(20), ui.px(14));
        LinearLayout heading = a.row();
        // The title is the player's status line, which also reports a playback failure.
        TextView title = a.playerStatus;
        // A view can have only one parent, so the status line is detached from its old place
        // before going into the heading.
        if (title.getParent() != null) ((ViewGroup) title.getParent()).removeView(title);
        title.setTag("vod-title");
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        // Width 0 with weight 1 gives the title whatever is left beside the 190 px position
        // column.
        heading.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        position = ui.text("", 15, UltraUI.WHITE);
        position.setTag("vod-position");
        position.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        heading.addView(position, new LinearLayout.LayoutParams(ui.px(190), -1));
        panel.addView(heading, new LinearLayout.LayoutParams(-1, ui.px(36)));
        progress = LiveControls.bar(a, "vod-progress");
        panel.addView(progress, new LinearLayout.LayoutParams(-1, ui.px(6)));
        LinearLayout actions = a.row();
        actions.setPadding(0, ui.px(10), 0, 0);
        previous = action(actions, "", "previous", () -> a.adjacent(-1));
        Button rewind = action(actions, "", "rewind", () -> seek(-10_000));
        play = action(actions, "", "play", this::toggle);
        Button forward = action(actions, "", "forward", () -> seek(10_000));
        next = action(actions, "", "next", () -> a.adjacent(1));
        // A weighted empty view takes the free width and pushes the track buttons to the right end
        // of the row.
        actions.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        Button audio = action(actions, "Áudio", "audio", () -> tracks(C.TRACK_TYPE_AUDIO));
        Button subtitles = action(actions, "Legendas", "subtitles", () -> tracks(C.TRACK_TYPE_TEXT));
        Button quality = action(actions, "Resolução", "quality", () -> tracks(C.TRACK_TYPE_VIDEO));
        UltraUI.linkRow(previous, rewind, play, forward, next, audio, subtitles, quality);
        panel.addView(actions, new LinearLayout.LayoutParams(-1, ui.px(54)));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        layout.setMargins(ui.px(28), 0, ui.px(28), ui.px(20));
        a.root.addView(panel, layout);
        player.addListener(listener);
        // update runs before the first show, so previous and next are enabled correctly when the
        // overlay first appears.
        update();
        show(true);
    }

    /** A button with a RasterAssets.ultra icon; the transport ones show the icon only. */
    Button action(LinearLayout row, String label, String icon, Runnable run) {
        // Every action shows the overlay again after running, which restarts the hide timer.
        Button button = ui.button(label, null, () -> { run.run(); show(true); });
        button.setTag("vod-" + icon);
        button.setContentDescription(icon);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(14));
        button.setCompoundDrawablePadding(ui.px(8));
        button.setCompoundDrawables(new UltraIcon(icon, ui.px(24), UltraUI.WHITE), null, null, null);
        // Icon-only buttons get a fixed 54 px width with left padding only, so the 24 px icon sits
        // inside the button.
        if (label.isEmpty()) button.setPadding(ui.px(14), 0, 0, 0);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(label.isEmpty() ? ui.px(54) : -2, -1);
        layout.rightMargin = ui.px(8);
        row.addView(button, layout);
        return button;
    }

    /** After the end, play starts the item over. */
    void toggle() {
        if (player.isPlaying()) player.pause();
        else {
            // In the ended state play alone does not restart playback, so the position goes back
            // to 0 first.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play();
        }
    }

    void seek(long delta) {
        long duration = player.getDuration();
        long target = Math.max(0, player.getCurrentPosition() + delta);
        // The target is clamped to 0 and, when the duration is known, to the duration; for
        // example, 95000 + 10000 of 100000 gives 100000, and 5000 − 10000 gives 0.
        player.seekTo(duration > 0 ? Math.min(target, duration) : target);
        refresh();
    }

    /** Shows the overlay (hidden again after five seconds while playing), or hides it. */
    void show(boolean visible) {
        // Both callbacks are removed first, so repeated calls never stack hide timers or run two
        // ticks at once.
        a.main.removeCallbacks(hide);
        a.main.removeCallbacks(tick);
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        // Focus moves to play only when it is outside the panel, so a focused action keeps focus.
        if (!panel.hasFocus()) play.requestFocus();
        tick.run();
        if (player.isPlaying()) a.main.postDelayed(hide, 5000);
    }

    void refresh() {
        long at = player.getCurrentPosition(), duration = player.getDuration();
        position.setText(time(at) + " / " + (duration > 0 ? time(duration) : "--:--"));
        // Progress is in thousandths: 30000 of 120000 gives 250, and Math.min caps it at 1000 if
        // the position runs past the duration.
        progress.setProgress(duration > 0 ? (int) Math.min(1000, at * 1000 / duration) : 0);
        play.setCompoundDrawables(new UltraIcon(player.isPlaying() ? "pause" : "play", ui.px(24), UltraUI.WHITE), null, null, null);
    }

    static String time(long millis) {
        // For example, 3725000 ms is 3725 s, shown as "1:02:05"; 65000 ms is shown as "01:05".
        long seconds = millis / 1000;
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Previous and next are offered only when the queue holds an item on that side of this one. */
    void update() {
        int index = -1;
        // The whole queue is scanned, and the last entry matching the playing id wins; with no
        // match the index stays -1 and both buttons are disabled.
        for (int i = 0; i < a.queue.size(); i++) if (a.queue.get(i).id.equals(a.playing.id)) index = i;
        previous.setEnabled(index > 0);
        next.setEnabled(index >= 0 && index < a.queue.size() - 1);
        previous.setAlpha(previous.isEnabled() ? 1f : 0.4f);
        next.setAlpha(next.isEnabled() ? 1f : 0.4f);
    }

    void tracks(int type) { LiveControls.tracks(a, type, opened -> dialog = opened); }

    void dispose() {
        a.main.removeCallbacks(hide);
        a.main.removeCallbacks(tick);
        player.removeListener(listener);
        // A track dialog opened from here is closed so it does not outlive the controls.
        if (dialog != null && dialog.dialog.isShowing()) dialog.dialog.dismiss();
        if (panel.getParent() != null) ((ViewGroup) panel.getParent()).removeView(panel);
    }

    boolean back() {
        if (panel.getVisibility() != View.VISIBLE) return false;
        show(false);
        return true;
    }

    /**
     * Back and the queue keys stay with the activity, play/pause and seek keys act at once. While
     * hidden, any other key only brings the overlay up; while shown, keys move between its actions.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        // Keys the activity owns return false right away, so the activity handles them.
        if (LiveControls.activityKey(code)) return false;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (down) {
                if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) toggle();
                else seek(code == KeyEvent.KEYCODE_MEDIA_REWIND ? -10_000 : 10_000);
                show(true);
            }
            // The key's up event is consumed too, so the activity never sees only half of a media
            // key.
            return true;
        }
        boolean shown = panel.getVisibility() == View.VISIBLE;
        // When hidden, the key down shows the overlay and the key is consumed, so the first press
        // only reveals it. When shown, down and up both restart the timer, and false lets the key
        // reach the focused button.
        if (shown || down) show(true);
        return !shown;
    }
}
