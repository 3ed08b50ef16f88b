/*
 * Builds the settings page: a side menu of six section buttons beside a scrolling content pane,
 * where select(index) clears the pane and refills it with rows for that section. The row helpers
 * (title, info, action, toggle) append to pane, and action and toggle read selected so that D-pad
 * left returns to the active menu button; select therefore stores the index before building any
 * rows. show must run before select or any helper, since it creates menu, scroll and pane. Toggles
 * write to repository.prefs as soon as they change, while actions open dialogs or run work through
 * activity.task.
 */
package com.talvilor.maxplayultra;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

final class SettingsScreen {
    final MainActivity activity;
    final Repository repository;
    /**
     * Content column beneath scroll; emptied and rebuilt on every select call.
     */
    LinearLayout pane;
    /**
     * Section buttons indexed by the same numbers that select branches on.
     */
    Button[] menu;
    ScrollView scroll;
    /**
     * Index of the active section, read by action and toggle to set each row's left-focus target.
     */
    int selected;

    SettingsScreen(MainActivity a) {
        activity = a;
        repository = a.repo;
    }

    void show() {
        activity.page("settings", true);
        activity.internalHeader("CONFIGURAÇÕES");
        LinearLayout shell = activity.row();
        shell.setGravity(Gravity.TOP);
        // Width MATCH_PARENT and height 0 with weight 1, so the shell takes the body's remaining
        // height below the header.
        activity.body.addView(shell, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout side = activity.column();
        shell.addView(side, new LinearLayout.LayoutParams(activity.dp(158), -1));
        String[] names = {"Conta", "Player", "Categorias", "Controle parental", "Aparência", "Sistema"};
        String[] icons = {"profile", "play", "grid", "lock", "palette", "settings"};
        menu = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            // Copies the loop index into a final local so each button's lambda selects its own
            // section.
            final int section = i;
            Button b = activity.compactButton(names[i], () -> select(section));
            b.setTextSize(12);
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            b.setCompoundDrawables(new UltraIcon(icons[i], activity.dp(18), UltraUI.GREEN), null, null, null);
            b.setCompoundDrawablePadding(activity.dp(9));
            b.setTag("settings-menu-" + i);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, activity.dp(40));
            p.setMargins(activity.dp(3), activity.dp(4), activity.dp(3), activity.dp(4));
            side.addView(b, p);
            menu[i] = b;
        }

        scroll = new ScrollView(activity);
        scroll.setTag("settings-content");
        // The generated id is needed because menu buttons point their right focus at scroll by id
        // below.
        scroll.setId(View.generateViewId());
        scroll.setFillViewport(true);
        scroll.setBackground(UltraUI.box(0xC0040B16, 0xFF1E3A65, activity.dp(10)));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -1, 1);
        sp.leftMargin = activity.dp(18);
        shell.addView(scroll, sp);
        pane = activity.column();
        pane.setPadding(activity.dp(20), activity.dp(14), activity.dp(20), activity.dp(12));
        scroll.addView(pane, new FrameLayout.LayoutParams(-1, -2));
        for (Button b : menu) b.setNextFocusRightId(scroll.getId());
        // Chains up/down focus between neighbouring buttons; the first button gets no explicit up
        // target and the last no down target, so the default focus search applies there.
        for (int i = 0; i < menu.length; i++) {
            if (i > 0) menu[i].setNextFocusUpId(menu[i - 1].getId());
            if (i < menu.length - 1) menu[i].setNextFocusDownId(menu[i + 1].getId());
        }
        // Opens the account section and gives focus to its menu button.
        select(0);
        menu[0].requestFocus();
    }

    void title(String s) {
        TextView t = activity.text(s, 21, UltraUI.GOLD);
        t.setPadding(0, 0, 0, activity.dp(10));
        pane.addView(t);
    }

    void info(String s) {
        TextView t = activity.text(s, 12, UltraUI.MUTED);
        t.setPadding(activity.dp(3), activity.dp(4), activity.dp(3), activity.dp(4));
        pane.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    void action(String s, Runnable r) {
        Button b = activity.compactButton(s, r);
        b.setTextSize(12);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Left from a content row jumps back to the section that built it.
        b.setNextFocusLeftId(menu[selected].getId());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, activity.dp(35));
        p.setMargins(0, activity.dp(3), 0, activity.dp(3));
        pane.addView(b, p);
    }

    void toggle(String label, String key, boolean def) {
        CheckBox c = new CheckBox(activity);
        c.setId(View.generateViewId());
        c.setTag("setting-" + key);
        c.setText(activity.tr(label));
        c.setTextColor(UltraUI.WHITE);
        // Size is given in pixels from dp(12), unlike the buttons' setTextSize(12), which uses
        // scaled units.
        c.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.dp(12));
        c.setPadding(activity.dp(6), 0, activity.dp(6), 0);
        // The listener is attached only after the initial state is set from prefs (def when the
        // key is absent), so building the row does not write back to prefs.
        c.setChecked(repository.prefs.getBoolean(key, def));
        c.setButtonTintList(ColorStateList.valueOf(UltraUI.GREEN));
        c.setBackground(new TvStyle.Surface(false, activity.dp(7), true));
        c.setOnCheckedChangeListener((btn, checked) -> repository.prefs.edit().putBoolean(key, checked).apply());
        c.setNextFocusLeftId(menu[selected].getId());
        pane.addView(c, new LinearLayout.LayoutParams(-1, activity.dp(37)));
    }

    /**
     * Highlights the chosen button in gold and the rest in white, clears the pane and scrolls to
     * the top, then builds the section; any index other than 0 to 4 falls into the system branch.
     */
    void select(int index) {
        selected = index;
        for (int i = 0; i < menu.length; i++) menu[i].setTextColor(i == index ? UltraUI.GOLD : UltraUI.WHITE);
        pane.removeAllViews();
        scroll.scrollTo(0, 0);
        if (index == 0) {
            title("Sua conta");
            info("Usuário: " + repository.username);
            info("Status: " + repository.account.optString("status", "Não informado"));
            long exp = repository.account.optLong("exp_date", 0);
            // exp_date is read as seconds since the epoch and multiplied by 1000 for Date, e.g.
            // 86400 becomes 86400000 ms; 0 or a missing value shows the "not informed" text
            // instead.
            info("Validade: " + (exp > 0 ? new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(exp * 1000)) : "Não informada pelo servidor"));
            info("Servidor: " + new AccountScreen(activity).serverName());
            info("ID do dispositivo: " + repository.friendlyDeviceId());
            action("Suporte e detalhes da conta", activity::account);
            action("Trocar acesso", () -> UltraDialog.confirm(activity, "Sair desta conta?", () -> {
                repository.logout();
                activity.login("");
            }));
        } else if (index == 1) {
            title("Player");
            // The dialog preselects 0 when the stored format is "ts" and 1 otherwise; after
            // saving, select(1) rebuilds the section so the label shows the new value, and child 1
            // is the format button because the title is child 0.
            action("Formato ao vivo: " + repository.prefs.getString("live_format", "ts").toUpperCase(Locale.ROOT), () -> UltraDialog.choices(activity, "FORMATO AO VIVO", new String[]{"TS", "M3U8 / HLS"}, "play", repository.prefs.getString("live_format", "ts").equals("ts") ? 0 : 1, ix -> {
                repository.prefs.edit().putString("live_format", ix == 0 ? "ts" : "m3u8").apply();
                select(1);
                pane.getChildAt(1).requestFocus();
            }));
            toggle("Player externo opcional", "external", false);
            toggle("Avançar episódio automaticamente", "autoplay", true);
            toggle("Legendas ativadas", "subtitles", true);
        } else if (index == 2) {
            title("Categorias");
            info("Escolha quais categorias aparecem nesta conta.");
            // Each iteration's kind is captured by its own lambda, and live, movie and series map
            // to their display words.
            for (String kind : new String[]{"live", "movie", "series"})
                action("Ocultar categorias de " + (kind.equals("live") ? "canais" : kind.equals("movie") ? "filmes" : "séries"), () -> UltraDialog.categories(activity, kind));
        } else if (index == 3) {
            title("Controle parental");
            info("Proteja o acesso às categorias adultas com seu PIN.");
            action("Alterar PIN", this::changePin);
        } else if (index == 4) {
            title("Aparência");
            toggle("Relógio de 12 horas", "clock12", false);
            action("Tipo de dispositivo", () -> UltraDialog.choices(activity, "Tipo de dispositivo", new String[]{"Automático", "Android TV / TV Box", "Touch / Tablet"}, "palette", repository.prefs.getInt("device_type", 0), ix -> {
                repository.prefs.edit().putInt("device_type", ix).apply();
                activity.message("Preferência salva");
            }));
            // The dialog preselects the stored language code's position in the pt/en/es list, and
            // a choice saves the code at that same position before calling activity.home(false).
            action("Idioma / Language / Idioma", () -> UltraDialog.choices(activity, "Idioma / Language", new String[]{"Português (Brasil)", "English", "Español"}, "palette", Arrays.asList("pt", "en", "es").indexOf(repository.prefs.getString("language", "pt")), ix -> {
                repository.prefs.edit().putString("language", new String[]{"pt", "en", "es"}[ix]).apply();
                activity.home(false);
            }));
        } else {
            title("Sistema");
            toggle("Atualização automática", "auto_refresh", true);
            // Swaps the page for a status text; sync progress strings are posted through
            // activity.main to update it, completion calls onBackPressed, and the last callback
            // puts its text into the same status view.
            action("Atualizar conteúdo", () -> {
                activity.page("sync", true);
                activity.internalHeader("ATUALIZANDO CONTEÚDO");
                TextView status = activity.text("Conectando...", 16, UltraUI.GREEN);
                activity.body.addView(status);
                activity.task(() -> {
                    repository.sync(true, s -> activity.main.post(() -> status.setText(s)));
                    return true;
                }, done -> activity.onBackPressed(), status::setText);
            });
            // Clears the session's database cache and Glide's disk cache in one task; the success
            // message states that favourites and history are kept.
            action("Limpar cache", () -> activity.task(() -> {
                repository.db.clearCache(repository.session);
                Glide.get(activity).clearDiskCache();
                return true;
            }, ok -> activity.message("Cache limpo; favoritos e histórico preservados."), activity::message));
            // movie and episode are the history kinds passed to clearHistory, each behind its own
            // confirmation.
            for (String kind : new String[]{"movie", "episode"})
                action("Limpar histórico de " + (kind.equals("movie") ? "filmes" : "séries"), () -> UltraDialog.confirm(activity, "Limpar este histórico?", () -> activity.task(() -> {
                    repository.db.clearHistory(repository.session, kind);
                    return true;
                }, ok -> activity.message("Histórico limpo."), activity::message)));
            action("Sobre · MAX FUSION", () -> UltraDialog.info(activity, "MAX FUSION", "Seu conteúdo, sua experiência.\nPlayer nativo para listas próprias M3U e Xtream Codes.\nVersão 1.0.0"));
        }
    }

    /**
     * Refuses to prompt while pinLockUntil is in the future. The entered PIN's hash is compared
     * with the stored pin_hash, falling back to the hash of a fixed default PIN when none is
     * saved. Each miss increments pinAttempts; on the fifth, input is locked for 60000 ms and the
     * open dialog is dismissed. A returned string is shown as the error, and null accepts. Success
     * resets the counter, sets pinUnlocked 300000 ms ahead and posts the new-PIN prompt so that it
     * opens after this callback returns.
     */
    void changePin() {
        if (System.currentTimeMillis() < activity.pinLockUntil) {
            UltraDialog.info(activity, "Controle parental", "Aguarde um minuto antes de tentar o PIN novamente.");
            return;
        }
        UltraDialog.input(activity, "Controle parental", "PIN atual", code -> {
            if (!Repository.hash(code).equals(repository.prefs.getString("pin_hash", Repository.hash("0000")))) {
                activity.pinAttempts++;
                if (activity.pinAttempts >= 5) {
                    activity.pinLockUntil = System.currentTimeMillis() + 60_000;
                    activity.main.post(() -> {
                        if (UltraDialog.last != null) UltraDialog.last.dialog.dismiss();
                    });
                    return "Aguarde um minuto.";
                }
                return "PIN incorreto";
            }
            activity.pinAttempts = 0;
            activity.pinUnlocked = System.currentTimeMillis() + 300_000;
            activity.main.post(() -> UltraDialog.input(activity, "Alterar PIN", "Novo PIN (4 a 8 dígitos)", fresh -> {
                // Accepts only 4 to 8 digits, e.g. "123456" passes while "123" and "12a4" are
                // rejected, then stores only the hash.
                if (!fresh.matches("\\d{4,8}")) return "Use de 4 a 8 dígitos.";
                repository.prefs.edit().putString("pin_hash", Repository.hash(fresh)).apply();
                activity.message("PIN atualizado");
                return null;
            }));
            return null;
        });
    }
}
