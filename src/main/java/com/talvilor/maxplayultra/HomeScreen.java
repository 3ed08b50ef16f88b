/*
 * Builds and runs a TV home page on the activity's root frame: a backdrop, a header, a side menu,
 * a rotating highlight banner, subscription and weather cards, and a row of category tiles, each
 * placed as fractions of a 1672×941 design. show() must run first: it creates every view, then
 * wireFocus links D-pad neighbours, update fills account and network state, and loadFeatures picks
 * highlights off the main thread. Work submitted to repo.io posts its result back through
 * activity.main. A result is dropped unless the screen is still active and the revision token it
 * captured still matches. suspend and resume, registered on the activity, stop and restart the
 * twelve-second rotation and any pending jobs.
 */
package com.talvilor.maxplayultra;

import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Fields have no synchronization. The background lambdas read only repo, activity and captured
 * locals, and they touch this object's state only inside runnables posted to the main handler.
 */
final class HomeScreen {
    final MainActivity activity;
    final Repository repo;
    FrameLayout canvas, hero, subscription;
    View timeCard;
    TextView badge, title, plot, metadataLine, user, state, expiry;
    ImageView heroImage;
    HomeWeather weather;
    HeaderNotice notice;
    HeaderSymbol connection;
    Button watch, info;
    LinearLayout dots;
    /**
     * Both lists are filled in display order, and wireFocus depends on those positions: menu
     * indexes 0–5 top to bottom, and categories 0–5 left to right.
     */
    final List<View> menu = new ArrayList<>(), categories = new ArrayList<>();
    final List<Repository.Item> features = new ArrayList<>();
    /**
     * Keyed "kind:id". bindFeature stores item.json here when the detail request fails or has no
     * "info" object, so an item is fetched at most once while it stays cached.
     */
    final Map<String, JSONObject> details = new HashMap<>();
    final List<ImageView> images = new ArrayList<>();
    /**
     * type and typeSizes are parallel lists of every text view made by text() or action() and its
     * design size. The layout listener in show() uses them to rescale, e.g. size 58 at scale 0.5
     * becomes 29 px.
     */
    final List<TextView> type = new ArrayList<>();
    final List<Float> typeSizes = new ArrayList<>();
    /**
     * revision is a generation counter bumped by loadFeatures and suspend; async callbacks compare
     * it with the value they captured. index is the current position in features.
     */
    int revision, index;
    /**
     * Starts at construction time, so the first panel fetch in refreshNotice happens only once 60
     * seconds have passed.
     */
    long noticeChecked = System.currentTimeMillis();
    Future<?> job, noticeJob;
    boolean active = true;
    /**
     * loadedImage is the last banner source handed to Glide, used to skip reloading the same
     * picture. loadingDetail is the key of the one detail request in flight, or empty when none
     * is.
     */
    String loadedImage = "", loadingDetail = "";

    HomeScreen(MainActivity activity) {
        this.activity = activity;
        this.repo = activity.repo;
    }

    /**
     * Advances the banner every 12 s, but only with at least two highlights and while the banner
     * does not hold focus. Once active is false it returns before rescheduling, which ends the
     * chain.
     */
    final Runnable rotate = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if (features.size() > 1 && !hero.hasFocus()) {
                // Skip highlights whose loaded details have no synopsis.
                int next = (index + 1) % features.size();
                // Runs at most features.size() steps and stops at the first item whose details are
                // not cached yet or have a plot. With 3 items, index 0, item 1 cached without a
                // plot and item 2 uncached, index becomes 2. If every item is skipped, next wraps
                // back to index + 1.
                for (int n = 0; n < features.size(); n++) {
                    Repository.Item item = features.get(next);
                    JSONObject cached = details.get(item.kind + ":" + item.id);
                    if (cached == null || !HomeData.plot(cached).isEmpty()) break;
                    next = (next + 1) % features.size();
                }
                index = next; bindFeature();
            }
            // Rescheduled even when nothing rotated, so a focused or single-item banner is checked
            // again later.
            activity.main.postDelayed(this, 12000);
        }
    };

    /**
     * Takes the smaller of the width and height ratios so the design fits both ways. For example,
     * 1280×720 gives 0.7656 and 0.7651, so the scale is 0.7651.
     */
    float scale() {
        return Math.min(activity.getResources().getDisplayMetrics().widthPixels / 1672f,
                activity.getResources().getDisplayMetrics().heightPixels / 941f);
    }
    /**
     * Rounds and clamps to at least 1 px so small sizes never collapse to zero, e.g. px(10) at
     * 0.765 gives 8.
     */
    int px(float value) { return Math.max(1, Math.round(scale() * value)); }

    /**
     * Sizes are raw pixels from the design size times scale(). Registering in type/typeSizes lets
     * a later resize recompute them.
     */
    TextView text(String value, float size, int color) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextColor(color); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale() * size);
        view.setIncludeFontPadding(false); view.setGravity(Gravity.CENTER_VERTICAL);
        view.setEllipsize(TextUtils.TruncateAt.END);
        type.add(view); typeSizes.add(size); return view;
    }

    /**
     * Fractions resolve against the display size for the canvas and against the parent's
     * layout-param width and height otherwise. A nested container therefore needs layout params
     * before children are placed in it, and a non-positive value is clamped to 1.
     */
    void place(FrameLayout parent, View child, float x, float y, float width, float height) {
        int parentWidth = parent == canvas ? activity.getResources().getDisplayMetrics().widthPixels : Math.max(1, parent.getLayoutParams().width);
        int parentHeight = parent == canvas ? activity.getResources().getDisplayMetrics().heightPixels : Math.max(1, parent.getLayoutParams().height);
        activity.place(parent, child, x, y, width, height, parentWidth, parentHeight);
    }

    ImageView image(int resource) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The resource id is kept as the tag, and the view is recorded in images.
        images.add(view); view.setTag(resource); return view;
    }

    void loadLocal(ImageView view, int resource, int width, int height) {
        // Glide decodes the drawable at the requested size, each side clamped to at least 1 px.
        Glide.with(activity).load(resource).override(Math.max(1, width), Math.max(1, height)).centerCrop().into(view);
    }

    void show() {
        activity.page("home", false);
        activity.body.setVisibility(View.GONE);
        canvas = activity.root;
        // Removes every child of root except the last one, then inserts the backdrop and tint at
        // indexes 0 and 1 so they sit beneath everything built afterwards.
        canvas.removeViews(0, canvas.getChildCount() - 1);
        ImageView backdrop = image(R.drawable.fusion_background);
        canvas.addView(backdrop, 0, new FrameLayout.LayoutParams(-1, -1));
        String customBackground = repo.config.optString("background", "");
        // The configured background is used only when RasterAssets.customPanelImage accepts it;
        // otherwise the bundled drawable is decoded at the 1672×941 design size.
        if (RasterAssets.customPanelImage(customBackground, "app-background.png")) {
            Glide.with(activity).load(customBackground)
                    .override(activity.getResources().getDisplayMetrics().widthPixels,
                            activity.getResources().getDisplayMetrics().heightPixels)
                    .centerCrop().into(backdrop);
        } else {
            loadLocal(backdrop, R.drawable.fusion_background, 1672, 941);
        }
        View backdropTint = new View(activity);
        // Alpha 0x66 is about 40%, a dark tint that keeps text over the backdrop readable.
        backdropTint.setBackgroundColor(0x66000A20);
        canvas.addView(backdropTint, 1, new FrameLayout.LayoutParams(-1, -1));
        activity.leaveScreen = this::suspend;
        activity.resumeScreen = this::resume;
        // Order matters. wireFocus needs subscription and the categories, so it must follow
        // buildStatus and buildCategories. update needs notice, user, state, expiry, weather and
        // connection from the earlier builders.
        buildHeader(); buildMenu(); buildHero(); buildStatus(); buildCategories(); wireFocus(); update();
        canvas.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Layout passes that keep the same size are ignored; otherwise every registered text
            // size is recomputed from its design size.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
            for (int n = 0; n < type.size(); n++) type.get(n).setTextSize(TypedValue.COMPLEX_UNIT_PX, typeSizes.get(n) * scale());
        });
        // Focus starts on the first menu item while highlights load in the background. The first
        // rotation tick comes 12 s later.
        menu.get(0).requestFocus(); loadFeatures();
        activity.main.postDelayed(rotate, 12000);
    }

    void buildHeader() {
        FrameLayout logo = new FrameLayout(activity);
        // The drawn brand is always child 0 of logo. A custom raster, when accepted, is stacked
        // above it.
        logo.addView(new FusionStyle.Brand(activity), new FrameLayout.LayoutParams(-1, -1));
        String customLogo = repo.config.optString("logo", "");
        if (RasterAssets.customPanelImage(customLogo, "app-logo.png")) {
            ImageView raster = new ImageView(activity);
            raster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.addView(raster, new FrameLayout.LayoutParams(-1, -1));
            // The listener hides the brand once the raster is ready and shows it again on failure.
            // Returning false lets Glide go on to set the resource or error itself.
            Glide.with(activity).load(customLogo).override(px(390), px(86)).listener(new RequestListener<Drawable>() {
                @Override public boolean onLoadFailed(GlideException error, Object model, Target<Drawable> target, boolean first) {
                    logo.getChildAt(0).setVisibility(View.VISIBLE); return false;
                }
                @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                         DataSource source, boolean first) {
                    logo.getChildAt(0).setVisibility(View.INVISIBLE); return false;
                }
            }).into(raster);
        }
        place(canvas, logo, .120f, .017f, .250f, .086f);
        // Keeps the value view so update() can rewrite the username later.
        user = headerData("USUÁRIO", repo.username, "profile", .405f, .180f);
        user.setTag("home-user");
        notice = new HeaderNotice(activity);
        place(canvas, notice, .600f, .025f, .295f, .071f);
        connection = new HeaderSymbol(activity, false);
        place(canvas, connection, .910f, .023f, .034f, .074f);
        HeaderSymbol alerts = new HeaderSymbol(activity, true);
        place(canvas, alerts, .954f, .023f, .034f, .074f);
        View divider = new View(activity); divider.setBackgroundColor(0xFF718098);
        // A thin vertical rule between the user block and the notice area.
        place(canvas, divider, .578f, .032f, .001f, .050f);
    }

    /**
     * Places a wrapper at x on the fixed header row, with an icon on the left and a small muted
     * label above a larger value. It returns the value view so callers can update its text.
     */
    TextView headerData(String description, String value, String symbol, float x, float width) {
        FrameLayout wrapper = new FrameLayout(activity); place(canvas, wrapper, x, .023f, width, .077f);
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new UltraIcon(symbol, px(36), FusionStyle.WHITE)); place(wrapper, icon, 0f, .18f, .13f, .55f);
        TextView label = text(description, 15, FusionStyle.MUTED); label.setSingleLine(true);
        place(wrapper, label, .20f, .03f, .80f, .31f);
        TextView content = text(value, 23, FusionStyle.WHITE); content.setSingleLine(true);
        place(wrapper, content, .20f, .36f, .80f, .55f); return content;
    }

    /**
     * The labels, icons and actions arrays are parallel by index. wireFocus treats items 0–2 as
     * beside the banner, item 4 as left of the subscription card, and item 5 as above the first
     * category.
     */
    void buildMenu() {
        FrameLayout rail = new FrameLayout(activity);
        rail.setBackground(new FusionStyle.Surface(0xFF12648E, px(38), false));
        rail.setClipChildren(false);
        place(canvas, rail, .009f, .115f, .096f, .593f);
        String[] labels = {"Início", "Buscar", "Histórico", "Favoritos", "Perfil", "Ajustes"};
        int[] icons = {R.drawable.ic_tv_home, R.drawable.ic_tv_search, R.drawable.ic_tv_clock,
                R.drawable.ic_heart_white, R.drawable.ic_profile_white, R.drawable.ic_settings_white};
        // "Início" moves focus into the banner: to watch when it is enabled, otherwise to the
        // subscription card.
        Runnable[] actions = {() -> firstHero().requestFocus(), activity::search, activity::history,
                () -> HomeShortcuts.favorites(activity),
                activity::account, activity::settings};
        for (int n = 0; n < labels.length; n++) {
            final Runnable action = actions[n]; FrameLayout item = new FrameLayout(activity);
            FusionStyle.focus(item, FusionStyle.CYAN, px(19)); item.setTag("home-menu-" + n);
            item.setContentDescription(labels[n]);
            item.setOnClickListener(view -> action.run());
            ImageView icon = new ImageView(activity); icon.setImageResource(icons[n]);
            icon.setColorFilter(FusionStyle.WHITE); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Items step by .162 of the rail height and are .150 tall, so item 5 spans .822 to
            // .972.
            place(rail, item, .025f, .012f + n * .162f, .950f, .150f);
            place(item, icon, .100f, .270f, .250f, .460f);
            TextView label = text(labels[n], 18, FusionStyle.WHITE); label.setSingleLine(true);
            place(item, label, .420f, .130f, .570f, .740f); menu.add(item);
            // Focused or pressed items get the cyan surface; otherwise they are transparent.
            item.setBackground(new MenuSurface());
        }
    }

    /**
     * Builds a compact icon button. Its text size is registered like text(), and zeroed minimum
     * sizes let the placed size alone decide its bounds.
     */
    Button action(String title, String icon, String tag, Runnable click) {
        Button button = new Button(activity); button.setText(title); button.setTextColor(FusionStyle.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale() * 17); type.add(button); typeSizes.add(17f);
        button.setTypeface(null, Typeface.BOLD); button.setSingleLine(true); button.setAllCaps(false);
        // Both the TextView minimums and the View minimums are cleared, since either one could
        // keep the button larger than its placed size.
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(px(18), 0, px(18), 0); button.setCompoundDrawablePadding(px(12));
        button.setCompoundDrawables(new UltraIcon(icon, px(25), FusionStyle.WHITE), null, null, null);
        FusionStyle.focus(button, FusionStyle.CYAN, px(18)); button.setTag(tag);
        button.setOnClickListener(view -> click.run()); return button;
    }

    /**
     * The banner clips its content to a rounded outline of radius px(26), so the image corners
     * match the drawn surface.
     */
    void buildHero() {
        hero = new FrameLayout(activity); hero.setTag("home-banner");
        hero.setBackground(new FusionStyle.Surface(FusionStyle.CYAN, px(26), false));
        hero.setClipToOutline(true);
        hero.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), px(26));
            }
        });
        place(canvas, hero, .121f, .120f, .859f, .455f);
        heroImage = new ImageView(activity); heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroImage.setTag("home-banner-image");
        hero.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
        // A left-to-right fade darkens the side where the text sits, and the next layer darkens
        // only the bottom third.
        View vertical = new View(activity); vertical.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF5020815, 0xCE030B19, 0x16030B19, 0x00030B19}));
        hero.addView(vertical, new FrameLayout.LayoutParams(-1, -1));
        View bottom = new View(activity); bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x00000000, 0xD8020815}));
        hero.addView(bottom, new FrameLayout.LayoutParams(-1, -1));
        badge = text("DESTAQUES DO CATÁLOGO", 18, FusionStyle.CYAN); badge.setTypeface(null, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER); badge.setSingleLine(true);
        badge.setBackground(new FusionStyle.Surface(FusionStyle.CYAN, px(18), false));
        place(hero, badge, .027f, .105f, .250f, .078f);
        title = text("Seu próximo favorito", 58, FusionStyle.WHITE);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD)); title.setMaxLines(2);
        title.setGravity(Gravity.TOP); title.setTag("home-banner-title");
        place(hero, title, .027f, .235f, .540f, .300f);
        metadataLine = text("", 17, FusionStyle.CYAN); metadataLine.setSingleLine(true);
        place(hero, metadataLine, .027f, .525f, .470f, .060f);
        plot = text("Carregando os destaques do seu catálogo…", 21, FusionStyle.WHITE);
        plot.setMaxLines(3); plot.setGravity(Gravity.TOP); plot.setTag("home-banner-plot");
        place(hero, plot, .027f, .603f, .470f, .180f);
        watch = action("ASSISTIR AGORA", "play", "home-watch", this::playFeature);
        info = action("MAIS INFORMAÇÕES", "info", "home-info", this::detailFeature);
        // The watch button gets a different Surface variant from info, with an extra flag.
        watch.setBackground(new FusionStyle.Surface(FusionStyle.CYAN, px(18), false, true));
        place(hero, watch, .027f, .818f, .183f, .119f); place(hero, info, .221f, .818f, .202f, .119f);
        dots = new LinearLayout(activity); dots.setGravity(Gravity.CENTER);
        place(hero, dots, .455f, .947f, .170f, .035f);
        hero.setForeground(new FusionStyle.Surface(FusionStyle.CYAN, px(26), true));
        // Actions stay hidden until highlights load. The wireFocus call inside returns early here
        // because subscription does not exist yet.
        enableActions(false);
    }

    void buildStatus() {
        // The subscription card is clickable and opens the account page.
        subscription = new FrameLayout(activity); FusionStyle.focus(subscription, FusionStyle.SUBSCRIPTION_GOLD, px(22));
        subscription.setTag("subscription-info"); subscription.setOnClickListener(view -> activity.account());
        place(canvas, subscription, .123f, .594f, .389f, .105f);
        View crown = new FusionStyle.Crown(activity); place(subscription, crown, .045f, .190f, .094f, .600f);
        state = text("", 22, FusionStyle.SUBSCRIPTION_GOLD); state.setTypeface(null, Typeface.BOLD); state.setSingleLine(true);
        state.setTag("home-subscription-status");
        place(subscription, state, .177f, .130f, .730f, .370f);
        expiry = text("", 21, FusionStyle.WHITE); expiry.setSingleLine(true);
        expiry.setTag("home-subscription-expiry");
        place(subscription, expiry, .177f, .530f, .730f, .320f);
        TextView chevron = text("›", 45, FusionStyle.SUBSCRIPTION_GOLD); place(subscription, chevron, .928f, .180f, .060f, .650f);
        weather = new HomeWeather(activity); weather.setTag("home-weather");
        FusionStyle.focus(weather, FusionStyle.CYAN, px(22)); weather.setClickable(false);
        place(canvas, weather, .531f, .594f, .449f, .105f);
        // timeCard is simply the weather card; wireFocus refers to it under this name.
        timeCard = weather;
        // Hands these views to the activity and clears topClock, so the activity's own updates
        // reach this screen's cards.
        activity.subscription = state; activity.subscriptionExpiry = expiry; activity.topClock = null;
        activity.homeWeather = weather;
    }

    /**
     * Six tiles, each .158 wide, step by .159 from .033, so the last spans .828 to .986. The
     * labels, colors, images, icons and actions arrays are parallel by index.
     */
    void buildCategories() {
        String[] labels = {"CANAIS", "FILMES", "SÉRIES", "ANIMES", "KIDS", "ESPORTES"};
        int[] colors = {FusionStyle.CYAN, FusionStyle.GOLD, FusionStyle.BLUE,
                FusionStyle.GOLD, FusionStyle.CYAN, FusionStyle.BLUE};
        int[] images = {R.drawable.fusion_channels, R.drawable.fusion_movies, R.drawable.fusion_series,
                R.drawable.fusion_anime, R.drawable.fusion_kids, R.drawable.fusion_sports};
        String[] icons = {"tv", "play", "layers", "play", "tv", "live"};
        // ANIMES opens the series browser with the flag set to true, and SPORTS builds a new
        // SportsScreen each time.
        Runnable[] actions = {() -> activity.browse("live", false), () -> activity.browse("movie", false),
                () -> activity.browse("series", false), () -> activity.browse("series", true),
                () -> HomeShortcuts.kids(activity), () -> new SportsScreen(activity).show()};
        for (int n = 0; n < labels.length; n++) {
            FusionStyle.Category category = new FusionStyle.Category(activity, colors[n]);
            // Generated ids are required because links() wires neighbours by id and resolves them
            // with findViewById.
            category.setId(View.generateViewId()); category.setFocusable(true); category.setFocusableInTouchMode(true);
            category.setClickable(true); category.setTag("home-category-" + n); category.setContentDescription(labels[n]);
            if (Build.VERSION.SDK_INT >= 26) category.setDefaultFocusHighlightEnabled(false);
            category.setOnFocusChangeListener((view, focused) -> {
                // A focused tile grows 3.5% over 120 ms and shrinks back when it loses focus.
                view.animate().scaleX(focused ? 1.035f : 1f).scaleY(focused ? 1.035f : 1f).setDuration(120).start();
                view.invalidate();
            });
            final Runnable action = actions[n]; category.setOnClickListener(view -> action.run());
            place(canvas, category, .033f + n * .159f, .704f, .158f, .272f);
            ImageView art = image(images[n]); category.content.addView(art, new FrameLayout.LayoutParams(-1, -1));
            // The art is decoded as a px(285) square and cropped to fill the tile.
            loadLocal(art, images[n], px(285), px(285));
            View overlay = new View(activity); overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0x00000000, 0x1000040B, 0xF500030B}));
            category.content.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            ImageView icon = new ImageView(activity); icon.setImageDrawable(new UltraIcon(icons[n], px(34), FusionStyle.WHITE));
            place(category.content, icon, .390f, .570f, .220f, .170f);
            TextView label = text(labels[n], 23, FusionStyle.WHITE); label.setTypeface(null, Typeface.BOLD);
            label.setGravity(Gravity.CENTER); label.setSingleLine(true);
            place(category.content, label, .090f, .750f, .820f, .130f); categories.add(category);
        }
    }

    View firstHero() { return watch.isEnabled() ? watch : subscription; }

    /**
     * Sets the standard next-focus ids and also handles the arrow keys itself, on key down only.
     * Any arrow that has an id is consumed even when the target is missing, hidden or not
     * focusable, so focus stays put rather than escaping. An id of -1 leaves the key to default
     * handling.
     */
    void links(View view, View left, View right, View up, View down) {
        view.setNextFocusLeftId(left.getId()); view.setNextFocusRightId(right.getId());
        view.setNextFocusUpId(up.getId()); view.setNextFocusDownId(down.getId());
        view.setNextFocusForwardId(down.getId());
        view.setOnKeyListener((source, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int id = -1;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) id = source.getNextFocusLeftId();
            else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) id = source.getNextFocusRightId();
            else if (key == KeyEvent.KEYCODE_DPAD_UP) id = source.getNextFocusUpId();
            else if (key == KeyEvent.KEYCODE_DPAD_DOWN) id = source.getNextFocusDownId();
            if (id == -1) return false;
            View target = canvas.findViewById(id);
            if (target != null && target.isShown() && target.isFocusable()) target.requestFocus();
            return true;
        });
    }

    /**
     * Must run again whenever the watch button's enabled state changes, because firstHero() and
     * the up target of timeCard depend on it.
     */
    void wireFocus() {
        if (subscription == null || categories.isEmpty()) return;
        View heroStart = firstHero();
        // Example: menu item 2 goes right to the banner, item 3 goes right to the subscription
        // card. Up from item 0 stays on item 0, and down from item 5 goes to the first category.
        for (int n = 0; n < menu.size(); n++) links(menu.get(n), menu.get(n), n < 3 ? heroStart : subscription,
                menu.get(Math.max(0, n - 1)), n == 5 ? categories.get(0) : menu.get(n + 1));
        // Naming a view as its own neighbour blocks that direction: watch up, info right and info
        // up all keep focus in place.
        links(watch, menu.get(0), info, watch, subscription); links(info, watch, info, info, timeCard);
        links(subscription, menu.get(4), timeCard, heroStart, categories.get(1));
        links(timeCard, subscription, timeCard, watch.isEnabled() ? info : menu.get(0), categories.get(4));
        // Left from category 0 returns to the last menu item, and right from category 5 stays put.
        // Up goes to the subscription card for categories 0–2 and to the weather card for 3–5;
        // down always stays on the tile.
        for (int n = 0; n < categories.size(); n++) links(categories.get(n), n == 0 ? menu.get(5) : categories.get(n - 1),
                categories.get(Math.min(5, n + 1)), n < 3 ? subscription : timeCard, categories.get(n));
    }

    /**
     * INVISIBLE keeps the buttons' space in the layout. Focus state is read before the change so
     * it can be moved away afterwards.
     */
    void enableActions(boolean enabled) {
        boolean hadFocus = watch.hasFocus() || info.hasFocus();
        for (Button button : new Button[]{watch, info}) {
            button.setEnabled(enabled);
            // Disabled controls must not remain keyboard/D-pad targets.
            button.setFocusable(enabled);
            button.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
        wireFocus();
        // A hidden, unfocusable button would otherwise leave focus nowhere, so focus jumps to the
        // subscription card.
        if (hadFocus && !enabled && subscription != null) subscription.requestFocus();
    }

    /**
     * Takes the first six catalog items in movie, series, live order, skipping hidden, adult and
     * imageless ones. With 4 usable movies and 5 series, the result is the 4 movies plus the first
     * 2 series.
     */
    void loadFeatures() {
        // Bumping revision makes every earlier callback that captured the old value discard its
        // result.
        final int token = ++revision;
        job = repo.io.submit(() -> {
            final List<Repository.Item> selected = new ArrayList<>();
            for (String kind : new String[]{"movie", "series", "live"}) {
                for (Repository.Item item : repo.catalogs.getOrDefault(kind, Collections.emptyList())) {
                    // An interrupted job returns without posting, so a cancelled load leaves
                    // features untouched.
                    if (Thread.currentThread().isInterrupted()) return;
                    if (repo.hidden(item) || repo.adult(item) || item.image.isEmpty()) continue;
                    selected.add(item); if (selected.size() == 6) break;
                }
                // The inner break only leaves one kind; this check stops the outer loop too.
                if (selected.size() == 6) break;
            }
            activity.main.post(() -> {
                if (!active || token != revision) return;
                // Index resets to 0 because the new list may be shorter than the old one.
                features.clear(); features.addAll(selected); index = 0; bindFeature();
            });
        });
    }

    /**
     * When nothing is loaded it shows fixed welcome copy and hides the actions. Otherwise it binds
     * from cached details or the item's own JSON, then starts at most one detail fetch, whose
     * completion calls this method again.
     */
    void bindFeature() {
        if (features.isEmpty()) {
            badge.setText("BEM-VINDO AO MAX FUSION"); title.setText("Seu entretenimento\nem um só lugar");
            plot.setText("Nenhum destaque disponível. Explore seu catálogo pelas categorias abaixo.");
            enableActions(false); return;
        }
        Repository.Item item = features.get(index); JSONObject metadata = details.get(item.kind + ":" + item.id);
        bindCopy(item, metadata == null ? item.json : metadata); enableActions(true);
        drawDots();
        // Live items never fetch details. While another item's fetch is in flight, this item shows
        // item.json; when that fetch posts back, bindFeature runs for the current index and can
        // start this one.
        if (metadata == null && !item.kind.equals("live") && loadingDetail.isEmpty()) {
            // The token is read, not bumped, so loadFeatures or suspend will void this fetch.
            final int token = revision; loadingDetail = item.kind + ":" + item.id;
            job = repo.io.submit(() -> {
                // item.json stands in when the response has no "info" object or the request
                // throws. A throw caused by cancel(true) returns without posting.
                JSONObject data; try { data = repo.detail(item).optJSONObject("info");
                    if (data == null) data = item.json; } catch (Exception error) { if (Thread.currentThread().isInterrupted()) return;
                    data = item.json; }
                final JSONObject loaded = data;
                activity.main.post(() -> {
                    if (!active || token != revision) return;
                    // Clearing loadingDetail before rebinding lets the rebind start the next fetch
                    // if one is needed.
                    loadingDetail = ""; details.put(item.kind + ":" + item.id, loaded); bindFeature();
                });
            });
        }
    }

    /**
     * The synopsis comes from the metadata, then from item.json, then from a fixed placeholder.
     * Genre, duration and rating come from the metadata only.
     */
    void bindCopy(Repository.Item item, JSONObject metadata) {
        badge.setText(item.kind.equals("movie") ? "FILME EM DESTAQUE" : item.kind.equals("series") ? "SÉRIE EM DESTAQUE" : "CANAL EM DESTAQUE");
        title.setText(item.name); String synopsis = HomeData.plot(metadata);
        if (synopsis.isEmpty()) synopsis = HomeData.plot(item.json);
        plot.setText(synopsis.isEmpty() ? "Sinopse não informada pelo servidor." : synopsis);
        plot.setVisibility(View.VISIBLE);
        List<String> facts = new ArrayList<>();
        String genre = HomeData.value(metadata, "genre"), duration = HomeData.value(metadata, "duration"), rating = HomeData.value(metadata, "rating");
        if (!genre.isEmpty()) facts.add(genre);
        // Duration and rating are kept only when they contain a digit from 1 to 9, so "0" or
        // "00:00:00" are dropped while "01:45:00" and "7.5" stay. The joined line reads like
        // "Drama  •  01:45:00  •  ★ 7.5".
        if (duration.matches(".*[1-9].*")) facts.add(duration);
        if (rating.matches(".*[1-9].*")) facts.add("★ " + rating);
        metadataLine.setText(TextUtils.join("  •  ", facts));
        // The metadata backdrop is preferred over the catalog image. Glide is called only when the
        // chosen source changes.
        String source = HomeData.backdrop(metadata); if (source.isEmpty()) source = item.image;
        if (!source.equals(loadedImage)) {
            loadedImage = source;
            Glide.with(activity).load(source).override(px(1440), px(440)).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(heroImage);
        }
        heroImage.setContentDescription("Destaque: " + item.name);
        watch.setContentDescription("Assistir agora: " + item.name); info.setContentDescription("Mais informações: " + item.name);
    }

    void drawDots() {
        // The dots are rebuilt on every bind and omitted for fewer than two highlights. The
        // current index is cyan.
        dots.removeAllViews(); if (features.size() < 2) return;
        for (int n = 0; n < features.size(); n++) {
            View dot = new View(activity); GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL); circle.setColor(n == index ? FusionStyle.CYAN : 0xFF65718B);
            dot.setBackground(circle); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(10), px(10));
            params.setMargins(px(5), 0, px(5), 0); dots.addView(dot, params);
            final int position = n; dot.setContentDescription("Destaque " + (n + 1) + " de " + features.size());
            // Dots respond to clicks but are not focusable, so D-pad movement skips them.
            dot.setOnClickListener(view -> { index = position; bindFeature(); }); dot.setFocusable(false);
        }
    }

    /**
     * Goes through activity.protect first. A series opens its detail page; anything else starts
     * the player at the position stored for this session.
     */
    void playFeature() {
        if (features.isEmpty()) return; Repository.Item item = features.get(index);
        activity.protect(item, () -> {
            if (item.kind.equals("series")) activity.detail(item);
            else activity.openPlayer(item, repo.db.position(repo.session, item));
        });
    }

    /**
     * A live channel opens the guide; other kinds open the detail page. Both go through
     * activity.protect.
     */
    void detailFeature() {
        if (features.isEmpty()) return; Repository.Item item = features.get(index);
        activity.protect(item, () -> {
            if (item.kind.equals("live")) activity.showEpg(item, true);
            else activity.detail(item);
        });
    }

    /**
     * Does nothing while suspended. It refreshes the notice, username, subscription card, weather
     * and connection icon from current repo and network state.
     */
    void update() {
        if (!active) return;
        Date now = new Date(); notice.setMessage(repo.config.optString("home_notice", "")); refreshNotice();
        user.setText(repo.username.isEmpty() ? "Não informado" : repo.username);
        String subscriptionStatus = HomeData.status(repo.account, !repo.m3u.isEmpty(),
                now.getTime() / 1000);
        state.setText(subscriptionStatus);
        // Only "ASSINATURA ATIVA" and "LISTA M3U" keep the gold colour; any other status is drawn
        // in red.
        state.setTextColor(subscriptionStatus.equals("ASSINATURA ATIVA")
                || subscriptionStatus.equals("LISTA M3U") ? FusionStyle.SUBSCRIPTION_GOLD : 0xFFFF8B91);
        String when = HomeData.expiry(repo.account);
        // An expired plan reads "Expirou em " plus the date, any other status "Válida até " plus
        // the date, and an unknown date gets a fixed sentence.
        expiry.setText(when.equals("Não informado") ? "Validade não informada pelo servidor"
                : (subscriptionStatus.equals("ASSINATURA VENCIDA") ? "Expirou em " : "Válida até ") + when);
        subscription.setContentDescription(subscriptionStatus + ", " + expiry.getText() + ". Abrir perfil");
        weather.update();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // With no active network, or one that is not connected, it shows "Sem rede"; Wi-Fi and
        // Ethernet are named, and any other type reads "Conectado".
        String mode = network == null || !network.isConnected() ? "Sem rede"
                : network.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi"
                : network.getType() == ConnectivityManager.TYPE_ETHERNET ? "Ethernet" : "Conectado";
        connection.online = network != null && network.isConnected(); connection.invalidate();
        connection.setContentDescription("Conexão: " + mode);
    }

    /**
     * Fetches the panel notice at most once a minute, with only one fetch in flight. noticeChecked
     * is set before the request, so a failed fetch also waits the full minute and leaves the old
     * message shown.
     */
    void refreshNotice() {
        long now = System.currentTimeMillis();
        if (now - noticeChecked < 60000 || (noticeJob != null && !noticeJob.isDone())) return;
        noticeChecked = now; final int token = revision;
        noticeJob = repo.io.submit(() -> {
            try {
                String message = repo.panel("config.php").getJSONObject("data").optString("home_notice", "");
                activity.main.post(() -> {
                    if (!active || revision != token) return;
                    // The fresh notice is written into repo.config, so the next update() call
                    // shows it rather than the stale value.
                    try { repo.config.put("home_notice", message); } catch (Exception ignored) { }
                    notice.setMessage(message);
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * active goes false first so already-posted runnables bail out. Bumping revision voids tokens
     * held by running jobs, and clearing loadingDetail lets a later bind start a fetch again.
     * cancel(true) interrupts the jobs, and the rotation callback is removed.
     */
    void suspend() {
        active = false; notice.setRunning(false);
        if (noticeJob != null) noticeJob.cancel(true); revision++;
        loadingDetail = ""; if (job != null) job.cancel(true); activity.main.removeCallbacks(rotate);
    }

    /**
     * Points the activity's shared references back at this screen's views. It then either loads
     * highlights or rebinds the current one.
     */
    void resume() {
        active = true; notice.setRunning(true); activity.homeScreen = this; activity.homeWeather = weather;
        activity.subscription = state; activity.subscriptionExpiry = expiry; activity.topClock = null;
        update(); if (features.isEmpty()) loadFeatures(); else bindFeature();
        // Removing the callback before posting keeps a single rotation chain even if resume runs
        // twice.
        activity.main.removeCallbacks(rotate); activity.main.postDelayed(rotate, 12000);
    }

    /**
     * The first matching state wins, so the empty state set, which matches everything, must stay
     * last.
     */
    final class MenuSurface extends StateListDrawable {
        MenuSurface() {
            addState(new int[]{android.R.attr.state_focused}, new FusionStyle.Surface(FusionStyle.CYAN, px(18), false));
            addState(new int[]{android.R.attr.state_pressed}, new FusionStyle.Surface(FusionStyle.CYAN, px(18), false));
            addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
