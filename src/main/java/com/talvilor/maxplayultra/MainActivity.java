/*
 * Builds every screen of the app in code on a single root frame, swaps screens through page(), and
 * plays live and on-demand items with one ExoPlayer at a time. page() tears down the current
 * screen: it runs its leave hook, cancels pending work and HTTP calls, releases the player and
 * bumps generation. It can first save the screen as a Screen on backstack, which onBackPressed
 * restores. Background work goes through task(), whose results are dropped once generation has
 * changed or the activity has stopped. A 10-second ticker saves progress, refreshes the home
 * clock, polls remote activation and redraws the live EPG. Item grids use ItemAdapter, which diffs
 * on the IO pool and publishes on the main thread.
 */
package com.talvilor.maxplayultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    Repository repo;
    Handler main = new Handler(Looper.getMainLooper());
    Future<?> work;
    FrameLayout root;
    LinearLayout body;
    /**
     * Screens saved by page(name, true) and restored by onBackPressed; login() and home(false)
     * empty it, so Back from those pages does not return into older screens.
     */
    final Deque<Screen> backstack = new ArrayDeque<>();
    /**
     * Hooks installed by the current screen: leaveScreen runs before any page swap and in onStop,
     * and resumeScreen runs in onStart after a stop and when a screen is popped back.
     */
    Runnable leaveScreen, resumeScreen;
    /**
     * generation is bumped by every page change, back pop, onStop and onDestroy; async work
     * captures it as a ticket and discards its result on mismatch. fullscreenFocus holds the id of
     * the view focused before fullscreen, and that view is refocused on exit.
     */
    int generation = 0, fullscreenFocus = 0;
    /**
     * Name of the current page; the ticker, pollRemote, onBackPressed, onStart and the player
     * setup all branch on it.
     */
    String route = "";
    boolean fullscreen = false, stopped = false;
    Repository.Item playing;
    /**
     * Items that adjacent() steps through for next and previous; openPlayer fills it from the
     * catalog of the item's kind, and restoreEpisodeQueue rebuilds it for episodes.
     */
    List<Repository.Item> queue = new ArrayList<>();
    ExoPlayer player;
    PlayerView playerView;
    JSONArray liveEpg;
    LiveScreen liveScreen;
    /**
     * Frame that last received the PlayerView in play(); toggleFull returns the view here, and
     * onStart replays into it.
     */
    FrameLayout previewHost;
    TextView topClock, bottomClock, topDate, subscription, subscriptionExpiry, playerStatus;
    ProgressBar epgProgress;
    LiveControls liveControls;
    VodControls vodControls;
    HomeScreen homeScreen;
    HomeWeather homeWeather;
    /**
     * Position captured by releasePlayer (or the start passed to play) so onStart can resume
     * on-demand playback where it stopped.
     */
    long resumePosition = 0;
    String weather = "";
    /**
     * loginBusy blocks double submits and pauses remote polling while a login or trial runs;
     * remoteChecking keeps pollRemote to one request in flight.
     */
    boolean loginBusy, remoteChecking;
    Runnable loginInterrupted;
    /**
     * Wall-clock milliseconds until which adult items open without a PIN; 0 keeps the PIN
     * required.
     */
    long pinUnlocked = 0;
    int pinAttempts = 0;
    /**
     * While the wall clock is below this value, pin() refuses to show the prompt.
     */
    long pinLockUntil = 0;
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Rows count as the same item when kind and id match. Contents are equal only for the same
     * Item instance and the same saved position, so reloaded Item objects always rebind.
     */
    static final DiffUtil.ItemCallback<PosterRow> POSTER_DIFF = new DiffUtil.ItemCallback<PosterRow>() {
        @Override public boolean areItemsTheSame(PosterRow old, PosterRow next) {
            return old.item.kind.equals(next.item.kind) && old.item.id.equals(next.item.id);
        }
        @Override public boolean areContentsTheSame(PosterRow old, PosterRow next) {
            return old.item == next.item && old.position == next.position;
        }
    };
    /** 10-second tick: saves playback progress, refreshes the home clock, polls remote activation and the live EPG. */
    final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Live channels have no position to save, so only on-demand items record progress
            // here.
            if (player != null && playing != null && !playing.kind.equals("live")) repo.db.progress(repo.session, playing, player.getCurrentPosition(), player.getDuration());
            if (route.equals("home")) updateClock();
            pollRemote();
            if (player != null && playing != null && playing.kind.equals("live")) renderEpg();
            // Reposts itself; onStop removes it and onStart posts it again, so it runs only while
            // the activity is visible.
            main.postDelayed(this, 10_000);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        repo = ((UltraApp) getApplication()).repository;
        // Immersive fullscreen and keep the screen on.
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // bootstrap() shows the splash page and decides between home and login; the ticker's first
        // run comes 10 seconds later.
        bootstrap();
        main.postDelayed(ticker, 10_000);
    }

    int dp(float value) { return UltraUI.dp(this, value); }
    void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    /** Runs the action on the IO pool and delivers its result only if the screen is still the one that started it. */
    <T> void task(Task<T> action, Done<T> done, Done<String> error) {
        int ticket = generation;
        // Only the newest future is kept, so page() and onBackPressed can cancel just the latest
        // task; older ones still finish but their results fail the ticket check.
        work = repo.io.submit(() -> {
            try {
                T result = action.run();
                main.post(() -> {
                    if (!isFinishing() && !stopped && generation == ticket) done.accept(result);
                });
            } catch (Exception e) {
                String reason = NetworkErrors.message(e);
                Log.w("MaxPlay", e.getClass().getSimpleName());
                main.post(() -> {
                    if (!isFinishing() && !stopped && generation == ticket) error.accept(reason);
                });
            }
        });
    }

    /**
     * Reapplies the immersive flags on every page. From API 28, only the fullscreen player draws
     * into the short-edge cutout, and the window attributes are rewritten only when the mode
     * actually changes.
     */
    void playerWindow(boolean full) {
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Only the fullscreen player draws into the display cutout.
            int mode = full ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            if (params.layoutInDisplayCutoutMode != mode) {
                params.layoutInDisplayCutoutMode = mode;
                getWindow().setAttributes(params);
            }
        }
    }

    /**
     * The Screen snapshot is taken first, while the old view tree, its focus and its list scroll
     * states are still intact. After that the leave hook runs, pending work and HTTP calls are
     * cancelled, the player is released (which saves progress) and generation is bumped. Finally a
     * fresh root and body are built. For example, calling search() from home pushes a Screen for
     * route "home" and switches route to "search".
     */
    void page(String name, boolean push) {
        Screen prior = push && root != null
                ? new Screen(root, body, route, getCurrentFocus() == null ? 0 : getCurrentFocus().getId(), leaveScreen, resumeScreen)
                : null;
        if (leaveScreen != null) leaveScreen.run();
        if (work != null && !work.isDone()) work.cancel(true);
        // Cancels every call on the shared HTTP client, including those started by other screens,
        // so nothing from the old page keeps loading.
        repo.http.dispatcher().cancelAll();
        if (prior != null) backstack.push(prior);
        leaveScreen = null;
        resumeScreen = null;
        releasePlayer();
        generation++;
        route = name;
        playerWindow(name.equals("player"));
        root = new FrameLayout(this);
        // Runs before any view of the new page is created, so the new page is built after the
        // panel config has been applied.
        UltraUI.configure(repo.config);
        root.addView(new UltraUI.Background(this), new FrameLayout.LayoutParams(-1, -1));
        String remoteBackground = repo.config.optString("background", "");
        // A remote background image is layered above the drawn base background only when
        // RasterAssets.customPanelImage accepts the configured value.
        if (RasterAssets.customPanelImage(remoteBackground, "app-background.png")) {
            ImageView background = new ImageView(this);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(background, new FrameLayout.LayoutParams(-1, -1));
            Glide.with(this).load(remoteBackground).into(background);
        }
        // Every screen builder appends to body; setContentView drops the old hierarchy, which
        // stays alive only through a Screen on backstack.
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(16), dp(24), dp(12));
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    Button button(String s, Runnable r) { return UltraUI.button(this, tr(s), r); }
    int columns() { return Viewport.SECONDARY_COLUMNS; }
    TextView text(String s, float size, int color) { return UltraUI.text(this, tr(s), size, color); }
    /**
     * Every visible string passes through LocaleText with the saved language, which defaults to
     * "pt".
     */
    String tr(String s) { return LocaleText.translate(s, repo.prefs.getString("language", "pt")); }

    void addButton(LinearLayout l, String s, Runnable r) {
        Button b = button(s, r);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(43));
        p.setMargins(dp(3), dp(4), dp(6), dp(4));
        l.addView(b, p);
    }

    /**
     * Full-size title bar: brand, a title that ellipsizes and takes the remaining width, then Home
     * (which clears backstack) and Back.
     */
    void header(String title) {
        LinearLayout h = row();
        h.addView(new UltraUI.Brand(this), new LinearLayout.LayoutParams(dp(150), dp(50)));
        TextView name = text(title, 24, UltraUI.WHITE);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(20), 0, 0, 0);
        h.addView(name, new LinearLayout.LayoutParams(0, dp(50), 1));
        addButton(h, "⌂ Início", () -> home(false));
        addButton(h, "Voltar", this::onBackPressed);
        body.addView(h);
    }

    void label(LinearLayout into, String s) {
        TextView t = text(s, 14, UltraUI.MUTED);
        t.setPadding(dp(4), dp(7), dp(4), dp(7));
        into.addView(t);
    }

    /**
     * Shows the splash, then on the IO pool restores the saved session and loads the panel. With
     * no saved session, or a remote one, it asks for remote activation and starts a remote session
     * if it is active. A remote session that is no longer active throws, and the message reaches
     * login() as an error. Otherwise an unrestored state goes to login, a saved M3U list is
     * reloaded, and anything else resumes the login and syncs.
     */
    void bootstrap() {
        page("splash", false);
        body.setGravity(Gravity.CENTER);
        body.addView(new UltraUI.Brand(this), new LinearLayout.LayoutParams(dp(300), dp(95)));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setTag("startup-progress");
        progress.setIndeterminate(true);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dp(290), dp(5));
        barParams.topMargin = dp(18);
        body.addView(progress, barParams);
        TextView status = text("Conectando ao painel...", 15, UltraUI.WHITE);
        status.setTag("startup-status");
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(dp(420), dp(44));
        statusParams.topMargin = dp(9);
        body.addView(status, statusParams);
        task(() -> {
            boolean restored = repo.restore();
            repo.loadPanel();
            if (!restored || repo.remoteSession) {
                JSONObject activation = repo.remoteActivation();
                if (activation.optBoolean("active")) {
                    // Progress text comes from the IO thread, so every status update is posted to
                    // the main thread.
                    repo.startRemote(activation, s -> main.post(() -> status.setText(s)));
                    return true;
                }
                if (repo.remoteSession) throw new IOException("Conta desativada. Fale com o suporte para continuar assistindo.");
            }
            if (!restored) return false;
            if (!repo.m3u.isEmpty()) {
                repo.loadM3u(repo.m3u, false);
                return true;
            }
            repo.resumeLogin(s -> main.post(() -> status.setText(s)));
            repo.sync(false, s -> main.post(() -> status.setText(s)));
            return true;
        }, ok -> {
            if (ok) home(false);
            else login("");
        }, this::login);
    }

    /**
     * The generated id lets explicit focus links and Screen's focus restore find the field by id.
     */
    EditText field(String hint, boolean secret) {
        EditText e = new Viewport.Field(this);
        e.setId(View.generateViewId());
        e.setHint(tr(hint));
        e.setSingleLine(true);
        e.setTextColor(UltraUI.WHITE);
        e.setHintTextColor(UltraUI.MUTED);
        e.setTextSize(17);
        e.setPadding(dp(14), dp(8), dp(14), dp(8));
        e.setBackground(UltraUI.box(0xf00a1322, 0xff324d79, dp(8)));
        e.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        if (secret) e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // D-pad up/down leaves the field instead of moving the cursor.
        e.setOnKeyListener((v, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            boolean moved = false;
            if (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP) {
                View target = v.focusSearch(key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : View.FOCUS_UP);
                if (target != null && target != v) {
                    target.requestFocus();
                    moved = true;
                }
            }
            return moved;
        });
        return e;
    }

    /**
     * Adds a leading icon and swaps the background on focus so the focused field gets the gold
     * border.
     */
    void loginField(EditText e, String icon) {
        UltraIcon drawable = new UltraIcon(icon, dp(25), UltraUI.MUTED);
        e.setCompoundDrawables(drawable, null, null, null);
        e.setCompoundDrawablePadding(dp(12));
        e.setPadding(dp(18), dp(8), dp(18), dp(8));
        e.setOnFocusChangeListener((v, focused) -> v.setBackground(UltraUI.box(focused ? 0xff162a4a : 0xf00a1322,
                focused ? UltraUI.GOLD : 0xff324d79, dp(10))));
    }

    /**
     * Errors that need support rebuild a clean login page and open AccountScreen over it. Other
     * errors are shown in place, so the typed user and password stay on screen.
     */
    void loginFailure(String error, TextView status) {
        loginBusy = false;
        if (NetworkErrors.needsSupport(error)) {
            login("");
            new AccountScreen(this).show(error);
        } else {
            status.setText(error);
        }
    }

    /**
     * Always rebuilds the page with an empty backstack, so Back on the login page finishes the
     * activity.
     */
    void login(String error) {
        if (NetworkErrors.needsSupport(error)) {
            login("");
            new AccountScreen(this).show(error);
            return;
        }
        loginBusy = false;
        loginInterrupted = null;
        backstack.clear();
        page("login", false);
        body.setGravity(Gravity.CENTER);
        // body is moved into a ScrollView so the card can scroll when the soft keyboard covers
        // part of the screen.
        root.removeView(body);
        ScrollView loginScroll = new ScrollView(this);
        loginScroll.setFillViewport(true);
        loginScroll.setClipToPadding(false);
        loginScroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(loginScroll, new FrameLayout.LayoutParams(-1, -1));
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        UltraUI.Brand logo = new UltraUI.Brand(this);
        // The logo uses the smaller of 430 dp and 30% of screen width; at 1920 px wide and density
        // 2 that is min(860, 576) = 576 px.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(Math.min(dp(430), Math.round(screenWidth * 0.3f)), dp(90));
        logoParams.bottomMargin = dp(8);
        body.addView(logo, logoParams);
        LinearLayout card = column();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(30), dp(10), dp(30), dp(10));
        card.setBackgroundColor(Color.TRANSPARENT);
        // The card uses 49% of screen width capped at 820 dp; at 1920 px and density 2 that is
        // min(941, 1640) = 941 px.
        int width = Math.min(Math.round(screenWidth * 0.49f), dp(820));
        body.addView(card, new LinearLayout.LayoutParams(width, -2));
        TextView title = text("BEM-VINDO AO MAX FUSION", 21, UltraUI.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setIncludeFontPadding(false);
        SpannableString welcome = new SpannableString("BEM-VINDO AO MAX FUSION");
        // Gold runs from "MAX FUSION" to the end of the title; this spannable replaces the text
        // that text() had passed through tr().
        int brandStart = welcome.toString().indexOf("MAX FUSION");
        welcome.setSpan(new ForegroundColorSpan(UltraUI.GOLD), brandStart, welcome.length(), 0);
        title.setText(welcome);
        card.addView(title, new LinearLayout.LayoutParams(-1, dp(32)));
        TextView subtitle = text("Seu conteúdo, sua experiência", 15, UltraUI.MUTED);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setSingleLine(true);
        subtitle.setPadding(0, dp(4), 0, dp(12));
        card.addView(subtitle, new LinearLayout.LayoutParams(-1, dp(38)));
        EditText user = field("Usuário", false);
        EditText pass = field("Senha", false);
        loginField(user, "profile");
        loginField(pass, "lock");
        user.setContentDescription("Usuário");
        pass.setContentDescription("Senha");
        user.setTag("login-user");
        pass.setTag("login-password");
        // The password stays readable on purpose.
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass.setTransformationMethod(null);
        // The user field has action Next and the password field has action Done. Done presses
        // ENTRAR.
        user.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        pass.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        card.addView(user, new LinearLayout.LayoutParams(-1, dp(44)));
        LinearLayout.LayoutParams passParams = new LinearLayout.LayoutParams(-1, dp(44));
        passParams.topMargin = dp(8);
        card.addView(pass, passParams);
        TextView device = text("ID deste dispositivo: " + repo.friendlyDeviceId(), 12, UltraUI.MUTED);
        device.setGravity(Gravity.CENTER);
        device.setTag("login-device-id");
        device.setSingleLine(true);
        // With no error the status starts hidden and green; an error passed in shows at once in
        // gold.
        TextView status = text(error.isEmpty() ? "" : error, 12, error.isEmpty() ? UltraUI.GREEN : UltraUI.GOLD);
        status.setGravity(Gravity.CENTER);
        status.setTag("login-status");
        status.setMaxLines(2);
        status.setPadding(0, dp(4), 0, dp(2));
        status.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        // Keeps the status row gone while its text is empty, so it takes no space until a message
        // arrives.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable e) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        // Does nothing while another login or trial runs and requires both fields to be non-empty.
        // It hides the keyboard, disables every button in the card, then loads the panel, logs in
        // and syncs on the IO pool.
        Button enter = button("ENTRAR", () -> {
            if (loginBusy) return;
            if (user.length() != 0 && pass.length() != 0) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pass.getWindowToken(), 0);
                status.setText("Conectando ao painel...");
                loginBusy = true;
                enterLoginBusy(card, true);
                task(() -> {
                    repo.loadPanel();
                    repo.login(user.getText().toString(), pass.getText().toString(), true, s -> main.post(() -> status.setText(s)));
                    repo.sync(false, s -> main.post(() -> status.setText(s)));
                    return true;
                }, v -> {
                    loginBusy = false;
                    home(false);
                }, e -> {
                    loginBusy = false;
                    enterLoginBusy(card, false);
                    loginFailure(e, status);
                });
                return;
            }
            status.setText("Preencha usuário e senha.");
        });
        // onStart runs this when the activity was stopped mid-login. onStop bumped generation, so
        // the task's callbacks never arrive, and this resets the busy state and buttons instead.
        loginInterrupted = () -> {
            loginBusy = false;
            enterLoginBusy(card, false);
            status.setText("Conexão pausada. Toque em ENTRAR para tentar novamente.");
        };
        enter.setTag("login-enter");
        loginActionStyle(enter);
        LinearLayout.LayoutParams enterParams = new LinearLayout.LayoutParams(-1, dp(46));
        enterParams.topMargin = dp(14);
        card.addView(enter, enterParams);
        // Follows the same busy guard and error path as ENTRAR, but asks the repository for a free
        // trial instead of using credentials.
        Button trial = button("GERAR TESTE GRÁTIS", () -> {
            if (loginBusy) return;
            loginBusy = true;
            enterLoginBusy(card, true);
            status.setText("Gerando teste grátis...");
            task(() -> {
                repo.loadPanel();
                repo.startTrial(s -> main.post(() -> status.setText(s)));
                return true;
            }, v -> {
                loginBusy = false;
                home(false);
            }, e -> {
                loginBusy = false;
                enterLoginBusy(card, false);
                loginFailure(e, status);
            });
        });
        trial.setTag("login-free-trial");
        loginActionStyle(trial);
        trial.setNextFocusUpId(enter.getId());
        LinearLayout.LayoutParams trialParams = new LinearLayout.LayoutParams(-1, dp(46));
        trialParams.topMargin = dp(8);
        // The trial and the M3U list share one row so the device id stays on screen.
        LinearLayout extras = row();
        extras.addView(trial, new LinearLayout.LayoutParams(0, -1, 3));
        Button list = button("LISTA M3U", this::m3uDialog);
        list.setTag("login-m3u");
        loginActionStyle(list);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(0, -1, 2);
        listParams.leftMargin = dp(8);
        extras.addView(list, listParams);
        card.addView(extras, trialParams);
        LinearLayout.LayoutParams statusBelowActions = new LinearLayout.LayoutParams(-1, dp(26));
        statusBelowActions.topMargin = dp(6);
        card.addView(status, statusBelowActions);
        LinearLayout.LayoutParams deviceParams = new LinearLayout.LayoutParams(-1, dp(26));
        deviceParams.topMargin = dp(4);
        card.addView(device, deviceParams);
        // The keyboard's Done action goes through performClick, so the same busy and empty-field
        // checks apply.
        pass.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                enter.performClick();
                return true;
            }
            return false;
        });
        // Explicit D-pad links keep focus moving in order from user to password to ENTRAR to the
        // trial button.
        user.setNextFocusDownId(pass.getId());
        pass.setNextFocusUpId(user.getId());
        pass.setNextFocusDownId(enter.getId());
        enter.setNextFocusDownId(trial.getId());
        trial.setNextFocusUpId(enter.getId());
        user.requestFocus();
        // Shrinks the scroll area above the soft keyboard and keeps the focused field visible.
        int[] keyboardInset = {-1};
        FrameLayout loginRoot = root;
        loginRoot.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            loginRoot.getWindowVisibleDisplayFrame(visible);
            int[] origin = new int[2];
            loginRoot.getLocationOnScreen(origin);
            // hidden is how far the root reaches below the visible frame. For example, a root at y
            // 0 with height 1080 and visible.bottom 680 gives 400, above the one-fifth threshold
            // of 216, so the scroll area shrinks to 680.
            int hidden = Math.max(0, origin[1] + loginRoot.getHeight() - visible.bottom);
            int inset = hidden > loginRoot.getHeight() / 5 ? hidden : 0;
            // Returning on an unchanged inset stops setLayoutParams from retriggering this
            // listener in a loop.
            if (inset == keyboardInset[0]) return;
            keyboardInset[0] = inset;
            ViewGroup.LayoutParams size = loginScroll.getLayoutParams();
            size.height = inset > 0 ? loginRoot.getHeight() - inset : -1;
            loginScroll.setLayoutParams(size);
            // Posted so it runs after the new height is laid out. With the keyboard up it scrolls
            // the focused field plus 12 dp into view; when the keyboard closes it scrolls back to
            // the top.
            loginScroll.post(() -> {
                View focus = getCurrentFocus();
                if (inset > 0 && focus instanceof EditText) {
                    Rect rect = new Rect(0, 0, focus.getWidth(), focus.getHeight() + dp(12));
                    loginScroll.offsetDescendantRectToMyCoords(focus, rect);
                    loginScroll.scrollBy(0, Math.max(0, rect.bottom - loginScroll.getHeight()));
                } else if (inset == 0) {
                    loginScroll.scrollTo(0, 0);
                }
            });
        });
    }

    /**
     * Polls only on the login page or during a remote session. It skips the splash and sync pages,
     * which run activation themselves, any login in progress and any check already pending.
     */
    void pollRemote() {
        if (stopped || loginBusy || remoteChecking || !(route.equals("login") || repo.remoteSession)
                || route.equals("splash") || route.equals("sync")) return;
        remoteChecking = true;
        int ticket = generation;
        // Submitted directly rather than through task(), so it does not replace work and is not
        // cancelled by page changes; the ticket check is done here instead.
        repo.io.submit(() -> {
            try {
                JSONObject data = repo.remoteActivation();
                main.post(() -> {
                    if (stopped || generation != ticket || loginBusy) return;
                    if (!data.optBoolean("active")) {
                        if (repo.remoteSession) remoteUnavailable();
                        return;
                    }
                    // On the login page any active activation opens it; in a remote session only a
                    // revision different from the stored one reloads.
                    if (route.equals("login") || data.optInt("revision") != repo.remoteRevision) openRemote(data);
                });
            } catch (Exception e) {
                // Failures are ignored unless a remote session gets an error that needs support.
                if (repo.remoteSession && NetworkErrors.needsSupport(NetworkErrors.message(e))) {
                    main.post(() -> {
                        if (!stopped && generation == ticket) remoteUnavailable();
                    });
                }
            } finally {
                // Cleared on the main thread in every outcome, so the next tick may poll again.
                main.post(() -> remoteChecking = false);
            }
        });
    }

    /**
     * Because the ticker keeps polling, this checks for the tagged account error view and does
     * nothing when it is already shown.
     */
    void remoteUnavailable() {
        if (route.equals("account") && root.findViewWithTag("account-error") != null) return;
        login("");
        new AccountScreen(this).show("Conta desativada. Fale com o suporte.");
    }

    /**
     * Shows a sync page, whose route keeps pollRemote quiet, while the activation is applied;
     * failures go to login with the reason.
     */
    void openRemote(JSONObject data) {
        page("sync", false);
        body.setGravity(Gravity.CENTER);
        TextView status = text("Ativação recebida. Carregando seu conteúdo...", 18, UltraUI.WHITE);
        status.setGravity(Gravity.CENTER);
        body.addView(status);
        task(() -> {
            repo.loadPanel();
            repo.startRemote(data, s -> main.post(() -> status.setText(s)));
            return true;
        }, ok -> home(false), this::login);
    }

    void loginActionStyle(Button action) {
        action.setTextSize(17);
        action.setTypeface(null, Typeface.BOLD);
        action.setGravity(Gravity.CENTER);
        action.setBackground(UltraUI.box(0xff0a429a, UltraUI.GREEN, dp(12)));
        action.setOnFocusChangeListener((v, focused) -> v.setBackground(UltraUI.box(focused ? 0xff00d8ff : 0xff0a429a,
                focused ? UltraUI.GOLD : UltraUI.GREEN, dp(12))));
    }

    /**
     * Walks the whole subtree and toggles only Buttons; the text fields stay editable while busy.
     */
    void enterLoginBusy(View v, boolean busy) {
        if (v instanceof Button) v.setEnabled(!busy);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) enterLoginBusy(((ViewGroup) v).getChildAt(i), busy);
        }
    }

    /**
     * Loading switches to a page with route "splash", so remote polling pauses and onStart reruns
     * bootstrap if the app is stopped meanwhile. Success goes home; failure goes to login with the
     * reason.
     */
    void m3uDialog() {
        EditText url = field("URL completa da lista M3U", false);
        new AlertDialog.Builder(this).setTitle("Lista M3U").setView(url).setNegativeButton("Cancelar", null)
                .setPositiveButton("Carregar", (dialog, which) -> {
                    page("splash", false);
                    header("Carregando lista M3U...");
                    task(() -> {
                        repo.loadM3u(url.getText().toString(), true);
                        repo.saveCredentials(true);
                        return true;
                    }, v -> home(false), this::login);
                }).show();
    }

    /** Places a view at fractions of the frame's size and keeps those fractions when the frame is resized. */
    void place(FrameLayout f, View v, float x, float y, float w, float h, int width, int height) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Math.round(width * w), Math.round(height * h));
        p.leftMargin = Math.round(width * x);
        p.topMargin = Math.round(height * y);
        f.addView(v, p);
        f.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
            FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) v.getLayoutParams();
            size.width = Math.round((right - left) * w);
            size.height = Math.round((bottom - top) * h);
            size.leftMargin = Math.round((right - left) * x);
            size.topMargin = Math.round((bottom - top) * y);
            v.setLayoutParams(size);
        });
    }

    /**
     * Builds a new HomeScreen each time and keeps it in homeScreen so the ticker's updateClock can
     * reach it.
     */
    void home(boolean push) {
        if (!push) backstack.clear();
        homeScreen = new HomeScreen(this);
        homeScreen.show();
    }

    void updateClock() { if (homeScreen != null) homeScreen.update(); }
    void loadWeather() { if (homeWeather != null) homeWeather.update(); }

    /**
     * Non-adult items run at once; adult items need a PIN unless the five-minute unlock window is
     * still open.
     */
    void protect(Repository.Item item, Runnable r) {
        if (repo.adult(item) && System.currentTimeMillis() >= pinUnlocked) {
            pin(r);
            return;
        }
        r.run();
    }

    /** A correct PIN unlocks adult content for five minutes; five wrong attempts lock the prompt for a minute. */
    void pin(Runnable next) {
        if (System.currentTimeMillis() < pinLockUntil) {
            message("Aguarde um minuto antes de tentar o PIN novamente.");
            return;
        }
        UltraDialog.input(this, "Controle parental", "PIN parental", value -> {
            String expected = repo.prefs.getString("pin_hash", Repository.hash("0000"));
            if (Repository.hash(value).equals(expected)) {
                pinAttempts = 0;
                pinUnlocked = System.currentTimeMillis() + 300_000;
                main.post(next);
                return null;
            }
            pinAttempts++;
            // The fifth wrong entry sets a 60 000 ms lock and closes the prompt on the next
            // main-loop pass.
            if (pinAttempts >= 5) {
                pinLockUntil = System.currentTimeMillis() + 60_000;
                main.post(() -> {
                    if (UltraDialog.last != null) UltraDialog.last.dialog.dismiss();
                });
                return "Aguarde um minuto.";
            }
            return "PIN incorreto";
        });
    }

    void browse(String kind, boolean anime) {
        if (kind.equals("live")) new LiveScreen(this).show();
        else new VodScreen(this, kind, anime).show();
    }

    /** Runs the action 180 ms after the last edit. */
    void watch(EditText e, Runnable r) {
        e.addTextChangedListener(new TextWatcher() {
            Runnable pending;
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pending != null) main.removeCallbacks(pending);
                pending = r;
                main.postDelayed(r, 180);
            }
        });
    }

    /**
     * Strips the button's minimum sizes and shrinks its text and padding so it fits 30 dp headers
     * and category rows.
     */
    Button compactButton(String title, Runnable action) {
        Button b = button(title, action);
        b.setTextSize(11);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(8), dp(3), dp(8), dp(3));
        b.setSingleLine(true);
        return b;
    }

    /**
     * Compact title bar for inner pages; it also tightens body padding before adding the row.
     */
    void internalHeader(String title) {
        body.setPadding(dp(18), dp(10), dp(18), dp(10));
        LinearLayout h = row();
        h.addView(new UltraUI.Brand(this), new LinearLayout.LayoutParams(dp(124), dp(40)));
        TextView name = text(title, 20, UltraUI.WHITE);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(14), 0, dp(8), 0);
        h.addView(name, new LinearLayout.LayoutParams(0, dp(40), 1));
        name.setGravity(Gravity.CENTER_VERTICAL);
        for (String label : new String[]{"⌂ Início", "Voltar"}) {
            Button b = compactButton(label, label.equals("Voltar") ? this::onBackPressed : () -> home(false));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(67), dp(30));
            p.setMargins(dp(3), 0, dp(3), 0);
            h.addView(b, p);
        }
        body.addView(h, new LinearLayout.LayoutParams(-1, dp(46)));
    }

    /**
     * Series go to their own screen. Other items push a detail page, fetch details on the IO pool
     * and fall back to the item's own JSON when no info object returns.
     */
    void detail(Repository.Item item) {
        if (item.kind.equals("series")) {
            new SeriesHeroScreen(this, item).show();
            return;
        }
        page("detail", true);
        internalHeader(item.name);
        TextView loading = text("Carregando informações...", 18, UltraUI.MUTED);
        body.addView(loading);
        task(() -> repo.detail(item), data -> {
            body.removeView(loading);
            JSONObject info = data.optJSONObject("info");
            if (info == null) info = item.json;
            JSONArray backdrops = info.optJSONArray("backdrop_path");
            if (backdrops != null && backdrops.length() > 0) {
                ImageView background = new ImageView(this);
                background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                background.setAlpha(0.2f);
                // The body's index places the backdrop just below the body, above the base and
                // any remote background.
                root.addView(background, root.indexOfChild(body), new FrameLayout.LayoutParams(-1, -1));
                Glide.with(this).load(backdrops.optString(0)).into(background);
            }
            LinearLayout content = row();
            content.setGravity(Gravity.TOP);
            body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(poster, new LinearLayout.LayoutParams(dp(152), -1));
            // Uses the server's movie_image, falling back to the item image, with the launcher
            // icon as placeholder and on error.
            Glide.with(this).load(info.optString("movie_image", item.image))
                    .placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(poster);
            ScrollView scroll = new ScrollView(this);
            LinearLayout details = column();
            details.setPadding(dp(18), dp(8), dp(8), 0);
            scroll.addView(details);
            content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
            TextView name = text(item.name, 22, UltraUI.WHITE);
            name.setTypeface(null, Typeface.BOLD);
            details.addView(name);
            // The release date is read from either spelling; the rating falls back to the item's
            // own JSON, then to a dash.
            label(details, info.optString("releasedate", info.optString("releaseDate", "")) + "   "
                    + info.optString("duration", "") + "   ★ "
                    + info.optString("rating", item.json.optString("rating", "—")));
            label(details, info.optString("genre", ""));
            TextView plot = text(info.optString("plot", info.optString("description", "Sinopse não informada pelo servidor.")), 13, UltraUI.WHITE);
            details.addView(plot);
            label(details, info.optString("cast", "").isEmpty() ? "" : "Elenco: " + info.optString("cast"));
            LinearLayout actions = row();
            details.addView(actions);
            if (item.kind.equals("series")) {
                addButton(actions, "TEMPORADAS", () -> seasons(item, data));
                for (Repository.Item recent : repo.db.history(repo.session, "episode", true)) {
                    if (recent.json.optString("series_id").equals(item.id)) {
                        addButton(actions, "CONTINUAR", () -> protect(recent, () -> openPlayer(recent, repo.db.position(repo.session, recent))));
                        break;
                    }
                }
            } else {
                addButton(actions, "▶ ASSISTIR", () -> protect(item, () -> openPlayer(item, 0)));
                // CONTINUAR appears only when a position above 0 is stored for this session.
                long position = repo.db.position(repo.session, item);
                if (position > 0) addButton(actions, "CONTINUAR", () -> protect(item, () -> openPlayer(item, position)));
                String trailer = info.optString("youtube_trailer", item.json.optString("youtube_trailer", ""));
                if (!trailer.isEmpty()) {
                    // The trailer id is URL-encoded into a YouTube watch link and opened in
                    // another app.
                    addButton(actions, "TRAILER", () -> externalLink("https://www.youtube.com/watch?v=" + Uri.encode(trailer)));
                }
            }
            // The label reflects the state at build time; the toast after toggling reports the new
            // state.
            addButton(actions, repo.db.favorite(repo.session, item) ? "★ FAVORITO" : "☆ FAVORITO", () -> {
                repo.db.toggleFavorite(repo.session, item);
                message(repo.db.favorite(repo.session, item) ? "Adicionado aos favoritos" : "Removido dos favoritos");
            });
            // Posted so the first action button can take focus after layout.
            actions.post(() -> {
                if (actions.getChildCount() > 0) actions.getChildAt(0).requestFocus();
            });
        }, e -> loading.setText(e));
    }

    void seasons(Repository.Item series, JSONObject data) { new SeriesDetailsScreen(this, series).show(data); }

    /**
     * Counts matches across channels, movies and series but lists only the selected kind,
     * comparing folded forms of the query and names. An empty query matches every item that is not
     * hidden. Channels play at once and other items open their detail, both behind the PIN check.
     */
    void search() {
        page("search", true);
        header("BUSCA GLOBAL");
        EditText query = field("Busque canais, filmes e séries", false);
        body.addView(query, new LinearLayout.LayoutParams(-1, dp(45)));
        LinearLayout tabs = row();
        body.addView(tabs);
        TextView count = text("", 13, UltraUI.MUTED);
        body.addView(count);
        RecyclerView grid = new RecyclerView(this);
        grid.setId(View.generateViewId());
        grid.setLayoutManager(new GridLayoutManager(this, columns()));
        body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        ItemAdapter adapter = new ItemAdapter(false, item -> protect(item, () -> {
            if (item.kind.equals("live")) openPlayer(item, 0);
            else detail(item);
        }));
        grid.setAdapter(adapter);
        String[] kinds = {"live", "movie", "series"};
        // One-element array so the tab lambdas can change the selected kind that the filter reads.
        String[] selected = {"live"};
        Runnable filter = () -> {
            String term = Rules.fold(query.getText().toString());
            List<Repository.Item> matches = new ArrayList<>();
            int[] totals = new int[3];
            for (int k = 0; k < 3; k++) {
                // A kind with no loaded catalog counts as empty instead of failing.
                for (Repository.Item item : repo.catalogs.getOrDefault(kinds[k], Collections.emptyList())) {
                    if (!repo.hidden(item) && Rules.fold(item.name).contains(term)) {
                        totals[k]++;
                        if (kinds[k].equals(selected[0])) matches.add(item);
                    }
                }
            }
            count.setText("Canais: " + totals[0] + "     Filmes: " + totals[1] + "     Séries: " + totals[2]);
            adapter.submit(matches);
        };
        String[] titles = {"CANAIS", "FILMES", "SÉRIES"};
        for (int k = 0; k < 3; k++) {
            String kind = kinds[k];
            addButton(tabs, titles[k], () -> {
                selected[0] = kind;
                filter.run();
            });
        }
        watch(query, filter);
        filter.run();
        query.requestFocus();
    }

    /**
     * Each tab resubmits a history query. The first load matches the CONTINUAR ASSISTINDO tab, and
     * clearing asks for confirmation before emptying the grid.
     */
    void history() {
        page("history", true);
        header("HISTÓRICO");
        LinearLayout tabs = row();
        body.addView(tabs);
        RecyclerView grid = new RecyclerView(this);
        grid.setId(View.generateViewId());
        grid.setLayoutManager(new GridLayoutManager(this, columns()));
        body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // Items open at their stored position for this session.
        ItemAdapter adapter = new ItemAdapter(false, item -> protect(item, () -> openPlayer(item, repo.db.position(repo.session, item))));
        grid.setAdapter(adapter);
        addButton(tabs, "CONTINUAR ASSISTINDO", () -> adapter.submit(repo.db.history(repo.session, null, true)));
        addButton(tabs, "FILMES", () -> adapter.submit(repo.db.history(repo.session, "movie", false)));
        addButton(tabs, "SÉRIES", () -> adapter.submit(repo.db.history(repo.session, "episode", false)));
        addButton(tabs, "CANAIS RECENTES", () -> adapter.submit(repo.db.history(repo.session, "live", false)));
        addButton(tabs, "Limpar histórico", () -> confirm("Limpar o histórico desta conta?", () -> {
            repo.db.clearHistory(repo.session, null);
            adapter.submit(new ArrayList<>());
        }));
        adapter.submit(repo.db.history(repo.session, null, true));
        label(body, "Pressione e segure OK para remover um item ou alterar favoritos.");
    }

    void confirm(String text, Runnable r) { UltraDialog.confirm(this, text, r); }

    void externalLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            message("Nenhum aplicativo disponível para abrir este link.");
        }
    }

    void account() { new AccountScreen(this).show(); }
    void settings() { new SettingsScreen(this).show(); }

    /**
     * Each change is written to preferences at once with apply().
     */
    void toggle(LinearLayout l, String title, String key, boolean fallback) {
        CheckBox c = new CheckBox(this);
        c.setText(tr(title));
        c.setTextColor(UltraUI.WHITE);
        c.setChecked(repo.prefs.getBoolean(key, fallback));
        c.setPadding(dp(12), dp(8), dp(12), dp(8));
        c.setOnCheckedChangeListener((button, checked) -> repo.prefs.edit().putBoolean(key, checked).apply());
        l.addView(c, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    void hideCategories(String kind) { UltraDialog.categories(this, kind); }

    void openPlayer(Repository.Item item, long start) { openPlayer(item, start, false); }
    void openNativePlayer(Repository.Item item, long start) { openPlayer(item, start, true); }

    void openPlayer(Repository.Item item, long start, boolean nativeOnly) {
        if (!item.kind.equals("episode")) queue = new ArrayList<>(repo.catalogs.getOrDefault(item.kind, Collections.emptyList()));
        if (!nativeOnly && repo.prefs.getBoolean("external", false)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(repo.playUrl(item)), "video/*"));
            } catch (ActivityNotFoundException e) {
                message("Player externo não encontrado.");
            }
            return;
        }
        page("player", true);
        body.setPadding(0, 0, 0, 0);
        if (!item.kind.equals("live")) {
            FrameLayout video = new FrameLayout(this);
            body.addView(video, new LinearLayout.LayoutParams(-1, -1));
            playerStatus = text(item.name, 14, UltraUI.WHITE);
            play(item, video, false, start);
            restoreEpisodeQueue(item);
            return;
        }
        FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(Color.BLACK);
        body.addView(host, new LinearLayout.LayoutParams(-1, -1));
        playerStatus = text(item.name, 14, UltraUI.WHITE);
        play(item, host, false, 0);
    }

    /** Rebuilds the episode queue from the series details when the played episode is not in the current queue. */
    void restoreEpisodeQueue(Repository.Item item) {
        if (!item.kind.equals("episode") || queue.stream().anyMatch(e -> e.kind.equals("episode") && e.id.equals(item.id))) return;
        queue = new ArrayList<>();
        String seriesId = item.json.optString("series_id");
        if (seriesId.isEmpty()) return;
        int ticket = generation;
        repo.io.execute(() -> {
            try {
                Repository.Item series = null;
                for (Repository.Item candidate : repo.catalogs.getOrDefault("series", Collections.emptyList())) {
                    if (candidate.id.equals(seriesId)) {
                        series = candidate;
                        break;
                    }
                }
                if (series == null) return;
                JSONObject seasons = repo.detail(series).optJSONObject("episodes");
                if (seasons == null) return;
                List<String> keys = new ArrayList<>();
                seasons.keys().forEachRemaining(keys::add);
                // Season keys sort as numbers when both parse, so "10", "2" and "1" become 1, 2,
                // 10; otherwise the pair compares as text.
                keys.sort((x, y) -> {
                    try {
                        return Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
                    } catch (NumberFormatException e) {
                        return x.compareTo(y);
                    }
                });
                List<Repository.Item> episodes = new ArrayList<>();
                for (String season : keys) {
                    JSONArray list = seasons.optJSONArray(season);
                    if (list == null) continue;
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject json = list.getJSONObject(i);
                        // Each episode gets its series id, name, category and season key, which
                        // the history lookups and this queue check rely on.
                        json.put("series_id", series.id).put("series_name", series.name)
                                .put("category_id", series.category).put("season", season);
                        episodes.add(new Repository.Item("episode", json));
                    }
                }
                main.post(() -> {
                    if (generation == ticket && playing == item && !stopped) {
                        queue = episodes;
                        if (vodControls != null) vodControls.update();
                    }
                });
            } catch (Exception ignored) {
                // Without series details the queue simply stays empty.
            }
        });
    }

    /**
     * Always releases the previous player first, saving its progress, then builds a fresh
     * ExoPlayer with an HTTP source carrying the app's user agent. The controller shows only when
     * controls are requested and the item is not live. Clicking the view toggles fullscreen only
     * outside the player page.
     */
    void play(Repository.Item item, FrameLayout host, boolean controls, long start) {
        releasePlayer();
        playing = item;
        resumePosition = start;
        previewHost = host;
        DefaultHttpDataSource.Factory transport = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, "MaxPlayUltra"));
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, transport)))
                .build();
        playerView = new PlayerView(this);
        playerView.setBackgroundColor(Color.BLACK);
        // The full player fills the screen, and the preview fits inside its host.
        playerView.setResizeMode(route.equals("player") ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setPlayer(player);
        playerView.setUseController(controls && !item.kind.equals("live"));
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setKeepScreenOn(true);
        host.removeAllViews();
        host.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        playerView.setOnClickListener(v -> {
            if (!route.equals("player")) toggleFull();
        });
        // Subtitles follow the preference.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !repo.prefs.getBoolean("subtitles", true)).build());
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Live channels hide their status text once the picture is playing.
                if (state == Player.STATE_READY) {
                    Log.i("MaxPlay", "PLAYBACK_READY kind=" + item.kind);
                    if (item.kind.equals("live") && playerStatus != null) playerStatus.setVisibility(View.GONE);
                    repo.db.progress(repo.session, item, player.getCurrentPosition(), player.getDuration());
                }
                // At the end the item is stored as fully watched. Autoplay advances only if
                // playback was still meant to be running.
                if (state == Player.STATE_ENDED) {
                    // getDuration() is negative when unknown, so the stored position is clamped to
                    // at least 0.
                    repo.db.progress(repo.session, item, Math.max(0, player.getDuration()), player.getDuration());
                    // Autoplay defaults to on and moves to the next episode only when the player
                    // was still set to play.
                    if (item.kind.equals("episode") && player.getPlayWhenReady() && repo.prefs.getBoolean("autoplay", true)) adjacent(1);
                }
            }
            @Override public void onPlayerError(PlaybackException e) {
                if (playerStatus != null) {
                    playerStatus.setText("Falha de reprodução: " + e.getErrorCodeName() + ". Tente outro formato ou canal.");
                    playerStatus.setVisibility(View.VISIBLE);
                }
                // Walks the cause chain for an HTTP response code to log; it stays 0 when none is
                // found.
                int httpCode = 0;
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        httpCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                        break;
                    }
                }
                Log.w("MaxPlay", "Playback: " + e.getErrorCodeName() + " kind=" + item.kind + " extension=" + item.extension + " http=" + httpCode);
            }
        });
        // The seek is issued after prepare() and before play(), so playback begins at the resume
        // point.
        player.setMediaItem(MediaItem.fromUri(repo.playUrl(item)));
        player.prepare();
        if (start > 0) player.seekTo(start);
        player.play();
        if (playerStatus != null) playerStatus.setText(item.name);
        // Channels update the live list's selection, get LiveControls on the player page and load
        // the EPG into the overlays; on-demand items get VodControls only on the player page.
        if (item.kind.equals("live")) {
            if (liveScreen != null && route.equals("live")) liveScreen.playing(item);
            if (route.equals("player")) liveControls = new LiveControls(this);
            showEpg(item, false);
        } else if (route.equals("player")) {
            vodControls = new VodControls(this);
        }
    }

    /**
     * Finds the playing item by id and steps delta. For example, with five items and the last one
     * playing, delta 1 gives index 5, out of range, so only the message shows. An item missing
     * from the queue gives the same message.
     */
    void adjacent(int delta) {
        if (playing == null || queue.isEmpty()) return;
        int index = -1;
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).id.equals(playing.id)) {
                index = i;
                break;
            }
        }
        int next = index + delta;
        if (index >= 0 && next >= 0 && next < queue.size()) {
            Repository.Item item = queue.get(next);
            protect(item, () -> {
                FrameLayout host = previewHost;
                boolean wasFullscreen = fullscreen;
                boolean controls = route.equals("player");
                // Reuses the current host; on-demand items resume at their stored position and
                // channels start live.
                play(item, host, controls, item.kind.equals("live") ? 0 : repo.db.position(repo.session, item));
                if (wasFullscreen) toggleFull();
            });
            return;
        }
        message("Não há outro item nesta lista.");
    }

    /**
     * Open VOD or live controls handle the request themselves. Otherwise a platform track dialog
     * is built, where any type other than audio or text is labelled as resolution and only
     * subtitles offer a disable option.
     */
    void tracks(int type) {
        if (vodControls != null) {
            vodControls.tracks(type);
            return;
        }
        if (player == null) return;
        if (playing != null && playing.kind.equals("live")) {
            LiveControls.tracks(this, type, d -> {
                if (liveControls != null) liveControls.manage(d);
            });
            return;
        }
        // Any type other than audio and text is labelled as resolution, and only subtitles can be
        // switched off.
        new TrackSelectionDialogBuilder(this, type == C.TRACK_TYPE_AUDIO ? "Áudio" : type == C.TRACK_TYPE_TEXT ? "Legendas" : "Resolução", player, type)
                .setAllowAdaptiveSelections(true).setShowDisableOption(type == C.TRACK_TYPE_TEXT).build().show();
    }

    /**
     * Moves the same PlayerView between previewHost and root, so the player keeps running.
     * Entering saves the focused view's id and attaches LiveControls. Exiting disposes them, puts
     * the view back at index 0 under the host's other children and refocuses the saved view.
     */
    void toggleFull() {
        if (playerView == null || player == null) return;
        if (!fullscreen) {
            fullscreenFocus = getCurrentFocus() != null ? getCurrentFocus().getId() : 0;
            ((ViewGroup) playerView.getParent()).removeView(playerView);
            root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            fullscreen = true;
            playerWindow(true);
            liveControls = new LiveControls(this);
        } else {
            if (liveControls != null) {
                liveControls.dispose();
                liveControls = null;
            }
            root.removeView(playerView);
            previewHost.addView(playerView, 0, new FrameLayout.LayoutParams(-1, -1));
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            playerView.setUseController(false);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            playerView.setOnClickListener(v -> toggleFull());
            fullscreen = false;
            playerWindow(false);
            View prior = root.findViewById(fullscreenFocus);
            if (prior != null) prior.requestFocus();
        }
    }

    void liveDialog(UltraDialog d) { if (liveControls != null) liveControls.manage(d); }

    /** Loads the EPG of a channel: as a dialog with catch-up when full, otherwise into the live overlays. */
    void showEpg(Repository.Item item, boolean full) {
        UltraDialog loading;
        if (full) {
            loading = new UltraDialog(this, "EPG · " + item.name);
            loading.box.setTag("epg-loading");
            loading.message("Carregando programação...");
            loading.action("Cancelar", loading.dialog::dismiss);
            loading.show(loading.actions.getChildAt(0));
            liveDialog(loading);
        } else {
            loading = null;
        }
        task(() -> repo.epg(item, full), events -> {
            if (full) {
                if (!loading.dialog.isShowing()) return;
                loading.dialog.dismiss();
            }
            if (!full) {
                if (playing != null && playing.id.equals(item.id)) {
                    liveEpg = events;
                    renderEpg();
                }
                return;
            }
            if (events == null || events.length() == 0) {
                liveDialog(UltraDialog.info(this, "EPG · " + item.name, "Programação indisponível"));
                return;
            }
            String[] lines = new String[events.length()];
            int selected = 0;
            // Timestamps are epoch seconds; the preselected line is the program running now, or
            // the first line when none is.
            long now = System.currentTimeMillis() / 1000;
            for (int i = 0; i < events.length(); i++) {
                JSONObject program = events.optJSONObject(i);
                if (program == null) {
                    lines[i] = "Programação indisponível";
                    continue;
                }
                long from = LiveProgram.timestamp(program, "start_timestamp");
                long to = LiveProgram.timestamp(program, "stop_timestamp");
                // A program without a stop timestamp falls back to end_timestamp.
                if (to == 0) to = LiveProgram.timestamp(program, "end_timestamp");
                if (from <= now && to > now) selected = i;
                lines[i] = (from > 0 ? LiveProgram.clock(from) : program.optString("start")) + " · "
                        + Repository.decode(program.optString("title"));
            }
            liveDialog(UltraDialog.choices(this, "EPG · " + item.name, lines, "epg", selected, chosen -> {
                JSONObject program = events.optJSONObject(chosen);
                if (program == null) return;
                long from = LiveProgram.timestamp(program, "start_timestamp");
                long to = LiveProgram.timestamp(program, "stop_timestamp");
                if (to == 0) to = LiveProgram.timestamp(program, "end_timestamp");
                // Catch-up needs tv_archive 1, a valid range and a start in the past. A program
                // from 3600 to 7200 asks for 60 minutes. It plays a copy of the channel JSON as a
                // movie item, so it gets on-demand controls and saved progress.
                if (item.json.optInt("tv_archive", 0) == 1 && from != 0 && to > from && from < System.currentTimeMillis() / 1000) {
                    try {
                        JSONObject archived = new JSONObject(item.json.toString())
                                .put("direct_url", repo.catchupUrl(item, from, (int) ((to - from) / 60)))
                                .put("name", Repository.decode(program.optString("title")));
                        protect(item, () -> openPlayer(new Repository.Item("movie", archived), 0));
                    } catch (JSONException e) {
                        message("Programa inválido.");
                    }
                    return;
                }
                message("Catch-up não disponível para este programa.");
            }));
        }, error -> {
            // A failure on the overlays clears liveEpg, so the overlays render with no programme
            // data.
            if (full) {
                if (loading.dialog.isShowing()) {
                    loading.dialog.dismiss();
                    liveDialog(UltraDialog.info(this, "EPG", "Não foi possível carregar a programação."));
                }
            } else if (playing != null && playing.id.equals(item.id)) {
                liveEpg = null;
                renderEpg();
            }
        });
    }

    /**
     * Builds a LiveProgram for the current second from liveEpg, which may be null, and passes it
     * to the live list and the live controls, whichever are present.
     */
    void renderEpg() {
        if (playing == null || !playing.kind.equals("live")) return;
        LiveProgram epg = new LiveProgram(liveEpg, System.currentTimeMillis() / 1000);
        if (liveScreen != null && route.equals("live")) liveScreen.render(epg);
        if (liveControls != null) liveControls.render(epg);
    }

    /**
     * Overlays are disposed before the player. Position and progress are saved before release()
     * and stored in resumePosition. playing is kept so onStart can replay it. fullscreen and
     * liveEpg reset because the view and the channel data go away.
     */
    void releasePlayer() {
        if (liveControls != null) {
            liveControls.dispose();
            liveControls = null;
        }
        if (vodControls != null) {
            vodControls.dispose();
            vodControls = null;
        }
        if (player != null) {
            if (playing != null) {
                resumePosition = player.getCurrentPosition();
                repo.db.progress(repo.session, playing, resumePosition, player.getDuration());
            }
            player.release();
            player = null;
        }
        if (playerView != null) {
            playerView.setPlayer(null);
            if (playerView.getParent() != null) ((ViewGroup) playerView.getParent()).removeView(playerView);
            playerView = null;
        }
        fullscreen = false;
        liveEpg = null;
    }

    /**
     * Open controls consume Back first, then fullscreen is left, then the previous screen is
     * popped. The pop repeats page()'s teardown but reinstalls the saved root and hooks, runs the
     * resume hook, then restores scroll and focus. With nothing saved, home asks to close, login
     * finishes and other pages go home.
     */
    @Override public void onBackPressed() {
        if (vodControls != null && vodControls.back()) return;
        if (liveControls != null && liveControls.back()) return;
        if (fullscreen) {
            toggleFull();
            return;
        }
        if (!backstack.isEmpty()) {
            if (leaveScreen != null) leaveScreen.run();
            if (work != null) work.cancel(true);
            repo.http.dispatcher().cancelAll();
            releasePlayer();
            generation++;
            Screen s = backstack.pop();
            root = s.root;
            body = s.body;
            route = s.route;
            playerWindow(route.equals("player"));
            leaveScreen = s.leave;
            resumeScreen = s.resume;
            setContentView(root);
            if (resumeScreen != null) resumeScreen.run();
            s.restore();
            return;
        }
        if (route.equals("home")) confirm("Fechar MAX FUSION?", this::finish);
        else if (route.equals("login")) finish();
        else home(false);
    }

    /**
     * Overlays see keys first. Media and channel keys then step through the queue only on key-down
     * while a player exists, so their key-up events fall through.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (vodControls != null && vodControls.key(e)) return true;
        if (liveControls != null && liveControls.key(e)) return true;
        if (player != null && e.getAction() == KeyEvent.ACTION_DOWN) {
            // Media next / channel up and media previous / channel down.
            if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT || e.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) {
                adjacent(1);
                return true;
            }
            if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || e.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                adjacent(-1);
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Setting stopped and bumping generation drop every callback in flight. The leave hook runs
     * and the player is released with its progress saved. The ticker stops and network work is
     * cancelled.
     */
    @Override protected void onStop() {
        super.onStop();
        stopped = true;
        generation++;
        if (leaveScreen != null) leaveScreen.run();
        releasePlayer();
        main.removeCallbacks(ticker);
        repo.http.dispatcher().cancelAll();
        if (work != null) work.cancel(true);
    }

    /**
     * stopped starts false, so the first start returns here. After a real stop, an interrupted
     * login is reset and the screen's resume hook runs. The ticker restarts, the splash and sync
     * pages rerun bootstrap, and the player page replays the item with controls.
     */
    @Override protected void onStart() {
        super.onStart();
        boolean wasStopped = stopped;
        stopped = false;
        if (!wasStopped) return;
        if (route.equals("login") && loginBusy && loginInterrupted != null) loginInterrupted.run();
        if (resumeScreen != null) resumeScreen.run();
        main.postDelayed(ticker, 10_000);
        if (route.equals("splash") || route.equals("sync")) {
            bootstrap();
        } else if (route.equals("player") && playing != null && previewHost != null) {
            play(playing, previewHost, true, playing.kind.equals("live") ? 0 : resumePosition);
        }
    }

    /**
     * Removes every pending post, including the ticker and undelivered task results, before the
     * final release.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        generation++;
        main.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    interface Done<T> { void accept(T value); }
    interface Task<T> { T run() throws Exception; }
    static class CategoryHolder extends RecyclerView.ViewHolder { Button b; CategoryHolder(Button v) { super(v); b = v; } }
    static class ItemHolder extends RecyclerView.ViewHolder { ImageView image; TextView name, meta; ItemHolder(View v, ImageView i, TextView t, TextView m) { super(v); image = i; name = t; meta = m; } }
    /**
     * position is copied from the item when the row is built; it drives the "Em andamento" label
     * and the diff's content check.
     */
    static final class PosterRow {
        final Repository.Item item;
        final long position;
        PosterRow(Repository.Item item, long position) { this.item = item; this.position = position; }
    }
    /** A pushed screen with its scroll positions and focused list item, restored on back. */
    static class Screen {
        FrameLayout root; LinearLayout body; String route; int focus, focusPosition = -1; Runnable leave, resume;
        RecyclerView focusedList; final Map<RecyclerView, Parcelable> scroll = new HashMap<>();
        Screen(FrameLayout r, LinearLayout b, String s, int f, Runnable l, Runnable w) { root=r; body=b; route=s; focus=f; leave=l; resume=w; saveScroll(r); View current=r.findViewById(f); for (RecyclerView list : scroll.keySet()) { View item=current==null?null:list.findContainingItemView(current); if (item!=null) { focusedList=list; focusPosition=list.getChildAdapterPosition(item); Log.i("MaxPlayFocus","save route="+route+" pos="+focusPosition+" tag="+item.getTag()); break; } } }
        /**
         * Stops any running scroll before saving, so the saved state matches a settled position.
         */
        void saveScroll(View v) { if (v instanceof RecyclerView && ((RecyclerView)v).getLayoutManager()!=null) { ((RecyclerView)v).stopScroll(); scroll.put((RecyclerView)v,((RecyclerView)v).getLayoutManager().onSaveInstanceState()); } if (v instanceof ViewGroup) for (int i=0;i<((ViewGroup)v).getChildCount();i++) saveScroll(((ViewGroup)v).getChildAt(i)); }
        /**
         * The pre-draw listener removes itself, so focus is restored once; a position not laid out
         * yet yields no view and focus stays where it is.
         */
        void restore() { for (Map.Entry<RecyclerView, Parcelable> entry:scroll.entrySet()) entry.getKey().getLayoutManager().onRestoreInstanceState(entry.getValue()); root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { @Override public boolean onPreDraw() { root.getViewTreeObserver().removeOnPreDrawListener(this); View target=focusedList!=null&&focusPosition!=RecyclerView.NO_POSITION?focusedList.getLayoutManager().findViewByPosition(focusPosition):root.findViewById(focus); if (target!=null) { Log.i("MaxPlayFocus","restore route="+route+" pos="+focusPosition+" tag="+target.getTag()); target.requestFocus(); } return true; } }); }
    }
    /** One adapter implements both geometries: compact list rows and poster cards. */
    class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        List<PosterRow> current = Collections.emptyList();
        int submission, diffGeneration;
        List<PosterRow> getCurrentList() { return current; }
        PosterRow getItem(int position) { return current.get(position); }
        @Override public int getItemCount() { return current.size(); }
        void submitList(List<PosterRow> rows) { submitList(rows, () -> {}); }
        void submitList(List<PosterRow> rows, Runnable done) { submitList(rows, done, false); }
        /**
         * Publishes as a full remove and insert when asked, when sizes differ by more than 256, or
         * when more than 128 new keys are absent from the old list. For example, old 300 and new
         * 200 with 150 unseen keys is replaced. Otherwise DiffUtil runs without move detection.
         * done runs only if this call is still the newest.
         */
        void submitList(List<PosterRow> rows, Runnable done, boolean exactCategorySwitch) {
            int ticket = ++diffGeneration;
            List<PosterRow> old = current;
            /* DiffUtil runs on the IO worker and its result is published together with the new list.  Category
             * switches and large changes are published as one range replacement instead of a diff. */
            repo.io.execute(() -> {
                long started = SystemClock.elapsedRealtime();
                boolean replace = exactCategorySwitch || Math.abs(old.size() - rows.size()) > 256;
                if (!replace) {
                    Set<String> retained = new HashSet<>();
                    for (PosterRow row : old) retained.add(row.item.kind + ':' + row.item.id);
                    int changed = 0;
                    for (PosterRow row : rows) if (!retained.contains(row.item.kind + ':' + row.item.id)) changed++;
                    replace = changed > 128;
                }
                boolean replaceRange = replace;
                DiffUtil.DiffResult result = replace ? null : DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override public int getOldListSize() { return old.size(); }
                    @Override public int getNewListSize() { return rows.size(); }
                    @Override public boolean areItemsTheSame(int oldIndex, int newIndex) { return POSTER_DIFF.areItemsTheSame(old.get(oldIndex), rows.get(newIndex)); }
                    @Override public boolean areContentsTheSame(int oldIndex, int newIndex) { return POSTER_DIFF.areContentsTheSame(old.get(oldIndex), rows.get(newIndex)); }
                }, false);
                Log.i("MaxPlayPerf", "diff old=" + old.size() + " new=" + rows.size() + " replacement=" + replace + " workerMs=" + (SystemClock.elapsedRealtime() - started));
                main.post(() -> {
                    if (ticket != diffGeneration) return;
                    current = Collections.unmodifiableList(rows);
                    if (replaceRange) { if (!old.isEmpty()) notifyItemRangeRemoved(0, old.size()); if (!rows.isEmpty()) notifyItemRangeInserted(0, rows.size()); }
                    else result.dispatchUpdatesTo(this);
                    done.run();
                });
            });
        }
        final boolean list; final Done<Repository.Item> click; int cardHeight = dp(178), cardWidth = dp(104), liveHeight = dp(52); RecyclerView host;
        /**
         * PREVENT_WHEN_EMPTY holds the list's own state restoration until rows exist, since rows
         * arrive asynchronously.
         */
        ItemAdapter(boolean list, Done<Repository.Item> click) { this.list=list; this.click=click; setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY); }
        /**
         * Rows are built on the IO pool; only the latest submit() reaches submitList.
         */
        void submit(List<Repository.Item> raw) { int ticket = ++submission; repo.io.execute(() -> { List<PosterRow> next = new ArrayList<>(raw.size()); for (Repository.Item item : raw) next.add(new PosterRow(item, item.position)); main.post(() -> { if (ticket == submission) submitList(next); }); }); }
        @Override public void onAttachedToRecyclerView(RecyclerView recycler) { super.onAttachedToRecyclerView(recycler); host=recycler; }
        /**
         * Resizes the attached holders at once; holders bound later pick the new size in
         * onBindViewHolder.
         */
        void size(int width,int height){ if(width == cardWidth && height == cardHeight) return; cardWidth = width; cardHeight = height; if(host != null) { for(int i=0;i<host.getChildCount();i++) bindSize((ItemHolder)host.getChildViewHolder(host.getChildAt(i)),false); host.requestLayout(); } }
        /**
         * List rows are 72 dp for episodes and liveHeight otherwise. Card images are the card
         * height minus 44 dp, at least 70 dp, so a 178 dp card gets a 134 dp image.
         */
        void bindSize(ItemHolder h,boolean episode){ h.itemView.getLayoutParams().height = list ? (episode ? dp(72) : liveHeight) : cardHeight; if(!list){ h.image.getLayoutParams().height=Math.max(dp(70),cardHeight-dp(44)); h.image.requestLayout(); } }
        /**
         * List mode gives a row with a 42 dp image and a flexible two-line name. Card mode gives
         * an image, a 27 dp name and a 10 dp meta line, which exists only on cards.
         */
        @Override public ItemHolder onCreateViewHolder(ViewGroup p,int t) {
            LinearLayout l=list?row():column(); l.setPadding(dp(4),dp(4),dp(4),dp(4)); UltraUI.focus(l);
            /* The card colour already shows selection, so the platform's default focus highlight is disabled. */
            if(Build.VERSION.SDK_INT>=26) l.setDefaultFocusHighlightEnabled(false);
            l.setOnFocusChangeListener((v,f)->{v.setBackground(UltraUI.box(f?0xff1c2d48:0xdd091222,f?UltraUI.GOLD:0xff1e3a65,dp(8)));v.animate().scaleX(f?1.02f:1f).scaleY(f?1.02f:1f).setDuration(100).start();});
            RecyclerView.LayoutParams params=new RecyclerView.LayoutParams(-1,list?liveHeight:cardHeight); params.setMargins(dp(3),dp(3),dp(3),dp(3)); l.setLayoutParams(params);
            ImageView im=new ImageView(MainActivity.this); im.setScaleType(ImageView.ScaleType.FIT_CENTER); l.addView(im,new LinearLayout.LayoutParams(list?dp(42):-1,list?-1:Math.max(dp(70),cardHeight-dp(44)))); TextView tx=text("",11,UltraUI.WHITE); tx.setMaxLines(2); tx.setIncludeFontPadding(false); tx.setEllipsize(TextUtils.TruncateAt.END); tx.setPadding(list?dp(7):dp(2),dp(3),dp(2),0); l.addView(tx,new LinearLayout.LayoutParams(list?0:-1,list?-2:dp(27),list?1:0)); TextView meta=text("",9,UltraUI.MUTED); meta.setSingleLine(true); meta.setIncludeFontPadding(false); meta.setPadding(dp(2),0,0,0); meta.setEllipsize(TextUtils.TruncateAt.END); if(!list) l.addView(meta,new LinearLayout.LayoutParams(-1,dp(10))); return new ItemHolder(l,im,tx,meta);
        }
        @Override public void onBindViewHolder(ItemHolder h,int p) {
            // Scale is reset to match focus because recycled views can keep an old scale. The date
            // is cut to four characters, so "2019-05-01" shows "2019", and it is left out when the
            // name already contains it. The row tag is the item id.
            PosterRow row=getItem(p); Repository.Item i=row.item; bindSize(h,i.kind.equals("episode")); h.itemView.setScaleX(h.itemView.isFocused()?1.02f:1f); h.itemView.setScaleY(h.itemView.isFocused()?1.02f:1f); String series=i.kind.equals("episode")?" · Episódio "+i.json.optString("episode_num"):""; h.name.setText(i.name+series); String rating=i.json.optString("rating",""); String date=i.json.optString("year",i.json.optString("releaseDate",i.json.optString("releasedate",""))); if(date.length()>4)date=date.substring(0,4); h.meta.setText((i.name.contains(date)?"":date)+(rating.isEmpty()?"":"  ★ "+rating)+(row.position>0?" • Em andamento":"")); h.itemView.setContentDescription(i.name); h.itemView.setTag(i.id);
            // Requests a decoded size near the cell size; the launcher icon is the placeholder and
            // error image.
            Glide.with(MainActivity.this).load(i.image).override(list?dp(48):Math.max(dp(70),cardWidth),list?dp(48):Math.max(dp(100),cardHeight)).fitCenter().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(h.image);
            // On the history page, long press also offers removal, which drops this row from a
            // copy and resubmits through the diff.
            h.itemView.setOnClickListener(v->click.accept(i)); h.itemView.setOnLongClickListener(v->{String[] labels=route.equals("history")?new String[]{"Favoritar / desfavoritar","Remover do histórico"}:new String[]{"Favoritar / desfavoritar"};UltraDialog.choices(MainActivity.this,i.name,labels,"heart",0,n->{Store db=repo.db;String session=repo.session;if(n==0){db.toggleFavorite(session,i);message("Favorito atualizado");}else{db.removeHistory(session,i);List<PosterRow> next=new ArrayList<>(getCurrentList());next.remove(row);submitList(next);}});return true;});
        }
        /**
         * Clears the images of attached cards; resumeImages rebinds those that still have a valid
         * position, which reloads them.
         */
        void suspendImages(){ if(host==null)return; for(int i=0;i<host.getChildCount();i++) Glide.with(MainActivity.this).clear(((ItemHolder)host.getChildViewHolder(host.getChildAt(i))).image); }
        void resumeImages(){ if(host==null)return; for(int i=0;i<host.getChildCount();i++){ ItemHolder h=(ItemHolder)host.getChildViewHolder(host.getChildAt(i)); int p=h.getBindingAdapterPosition(); if(p!=RecyclerView.NO_POSITION)onBindViewHolder(h,p);}}
        /**
         * Clears the image request and cancels the focus animation, so a reused card starts
         * unscaled.
         */
        @Override public void onViewRecycled(ItemHolder h){ Glide.with(MainActivity.this).clear(h.image); h.itemView.animate().cancel(); h.itemView.setScaleX(1f); h.itemView.setScaleY(1f); super.onViewRecycled(h); }
    }
    /** Category buttons whose row height is stretched so a whole number of rows fills the list. */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        RecyclerView host;
        String selected = "all";
        int rowHeight = dp(38);
        final List<Repository.Category> items;
        final Done<Repository.Category> click;
        CategoryAdapter(List<Repository.Category> items, Done<Repository.Category> click) { this.items = items; this.click = click; }
        @Override public void onAttachedToRecyclerView(RecyclerView recycler) {
            super.onAttachedToRecyclerView(recycler);
            host = recycler;
            // Posted so the first fit uses the measured height; later height changes refit the
            // rows.
            recycler.post(() -> fitHeight(recycler.getHeight()));
            recycler.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (bottom - top != oldBottom - oldTop) recycler.post(() -> fitHeight(recycler.getHeight()));
            });
        }
        void fitHeight(int height) {
            if (height <= 0) return;
            int rows = Math.max(1, height / dp(44));
            int next = height / rows - dp(3) * 2;
            if (next == rowHeight) return;
            rowHeight = next;
            host.setPadding(0, 0, 0, height % rows);
            // The payload-carrying notify still rebinds through onBindViewHolder, which sets the
            // new row height.
            notifyItemRangeChanged(0, getItemCount(), "geometry");
        }
        /**
         * Only the previous and new selection rows are rebound to swap their gold text.
         */
        void select(String id) {
            String old = selected;
            selected = id;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id.equals(old) || items.get(i).id.equals(id)) notifyItemChanged(i);
            }
        }
        @Override public CategoryHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The placeholder action is replaced on bind by a listener for the row's category.
            Button b = compactButton("", () -> {});
            b.setSingleLine(false);
            b.setMaxLines(2);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            b.setTextSize(11);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, rowHeight);
            params.setMargins(dp(3), dp(3), dp(4), dp(3));
            b.setLayoutParams(params);
            return new CategoryHolder(b);
        }
        @Override public void onBindViewHolder(CategoryHolder h, int position) {
            Repository.Category c = items.get(position);
            h.b.getLayoutParams().height = rowHeight;
            h.b.setText(tr(c.name));
            h.b.setTextColor(c.id.equals(selected) ? UltraUI.GOLD : UltraUI.WHITE);
            h.b.setContentDescription(c.name);
            h.b.setTag(c.id);
            h.b.setOnClickListener(v -> click.accept(c));
        }
        @Override public int getItemCount() { return items.size(); }
    }
}
