/*
 * Builds and shows modal dialogs for a D-pad driven screen: a rounded panel with a gold heading,
 * content added by message, options or an input field, and a bottom row of equal-width action
 * buttons. Callers create an instance, add content and actions, then call show, which appends the
 * actions row last and sizes the window. The static factories (choices, confirm, info, input,
 * categories) all follow that order. The static field last refers to the most recently shown
 * dialog until that dialog is dismissed. On dismiss, focus goes back to the view that held it when
 * the dialog was created, and then afterClose runs.
 */
package com.talvilor.maxplayultra;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntConsumer;

/** Centered dark modal dialog with focus restore. */
final class UltraDialog {
    final MainActivity activity;
    final TvStyle ui;
    final Dialog dialog;
    final LinearLayout box, actions;
    /**
     * Focused view captured at construction, before the dialog takes focus; it is null when
     * nothing was focused.
     */
    final View returnFocus;
    /**
     * Set in show and cleared on dismiss only while it still refers to that same dialog, so
     * closing an older dialog does not clear a newer one.
     */
    static UltraDialog last;
    /**
     * Optional hook run from the dismiss listener after focus is restored; it has to be set before
     * the dialog closes to take effect.
     */
    Runnable afterClose;

    UltraDialog(MainActivity activity, String title) {
        this.activity = activity;
        ui = new TvStyle(activity);
        returnFocus = activity.getCurrentFocus();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        box = activity.column();
        box.setTag("ultra-dialog");
        box.setPadding(ui.px(26), ui.px(22), ui.px(26), ui.px(18));
        box.setBackground(new TvStyle.Surface(false, ui.px(18), false));
        box.setElevation(ui.px(8));
        TextView heading = ui.text(title, 22, UltraUI.GOLD);
        heading.setMaxLines(2);
        heading.setCompoundDrawables(new UltraIcon("settings", ui.px(23), UltraUI.GOLD),
                null, null, null);
        heading.setCompoundDrawablePadding(ui.px(12));
        box.addView(heading,
                new LinearLayout.LayoutParams(-1, -2));
        // The actions row is built here but only attached in show, so anything added to box in
        // between sits above the buttons.
        actions = activity.row();
        actions.setGravity(Gravity.TOP);
        actions.setBaselineAligned(false);
        actions.setPadding(0, ui.px(12), 0, 0);
        dialog.setContentView(box);
        Window w = dialog.getWindow();
        // A transparent window background lets the rounded Surface of box show its corners, and
        // FLAG_DIM_BEHIND with 0.72 darkens the screen behind the dialog.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = w.getAttributes();
        params.dimAmount = 0.72f;
        w.setAttributes(params);
        // Outside touches do not close the dialog, but Back still cancels it through default
        // Dialog behaviour, and cancelling also fires the dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> {
            // Focus is restored only if the saved view is still attached to a window, so a screen
            // torn down in the meantime is skipped.
            if (returnFocus != null && returnFocus.isAttachedToWindow()) returnFocus.requestFocus();
            if (afterClose != null) afterClose.run();
            if (last == this) last = null;
        });
    }

    /**
     * Replaces the button's icon with a gold UltraIcon and left-aligns the label, so every dialog
     * button shows an icon beside its text.
     */
    Button button(String label,String icon, Runnable click) {
        Button b=ui.button(label,null,click); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); TvStyle.focus(b,true,ui.px(10));b.setCompoundDrawables(new UltraIcon(icon,ui.px(22),UltraUI.GOLD),null,null,null);return b;
    }

    void message(String text) {
        TextView message = ui.text(text, 17, UltraUI.WHITE);
        message.setMaxLines(8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, ui.px(18), 0, ui.px(16));
        box.addView(message, params);
    }

    /**
     * Width 0 with weight 1 makes the actions share the row equally, so two actions each take half
     * of it. Every action uses the back icon.
     */
    void action(String label, Runnable click) {
        Button b= button(label,"back",click); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ui.px(44),1); p.setMargins(ui.px(3),0,ui.px(3),0);actions.addView(b,p);
    }

    /**
     * Call this once, after all content and actions are added. It attaches the actions row as the
     * last child, so a second call would try to add the same row again.
     */
    void show(View first) {
        box.addView(actions, new LinearLayout.LayoutParams(-1, ui.px(60)));
        dialog.show();
        // Width is set once the window is showing. It is capped at ui.px(610) and kept ui.px(32)
        // narrower than the screen, so on a narrow display the second bound wins; height wraps the
        // content.
        int max = Math.min(ui.px(610), activity.getResources().getDisplayMetrics().widthPixels - ui.px(32));
        dialog.getWindow().setLayout(max, -2);
        last = this;
        // A null first leaves focus to the dialog's default or, for options, to the row focus that
        // options posts.
        if (first != null) first.requestFocus();
    }

    /**
     * Holder for one option row; the row view is the button itself.
     */
    static class Row extends RecyclerView.ViewHolder {
        final Button b;

        Row(Button button) {
            super(button);
            b = button;
        }
    }

    /**
     * Single-choice list: picking a row dismisses the dialog and then reports the index, while
     * Cancelar dismisses without calling choose.
     */
    static UltraDialog choices(MainActivity activity, String title, String[] labels, String icon, int selected, IntConsumer choose) {
        UltraDialog dialog = new UltraDialog(activity, title);
        dialog.options(labels, icon, selected, null, index -> {
            dialog.dialog.dismiss();
            choose.accept(index);
        });
        dialog.action("Cancelar", dialog.dialog::dismiss);
        dialog.show(null);
        return dialog;
    }

    /**
     * Adds a scrolling list of label buttons. With checked null the list is single-choice, and
     * only the row at selected shows the check icon. With checked given, each row's state comes
     * from that array. The clicked row is redrawn after choose runs, so choose must update checked
     * for the mark to change.
     */
    void options(String[] labels, String icon, int selected, boolean[] checked, IntConsumer choose) {
        RecyclerView list = new RecyclerView(activity);
        list.setTag("dialog-options");
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemAnimator(null);
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            public Row onCreateViewHolder(ViewGroup p, int v) {
                // The click listener here does nothing; the real one is installed in
                // onBindViewHolder for the bound position.
                Button b = button("", icon, () -> {
                });
                b.setMaxLines(2);
                b.setSingleLine(false);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, ui.px(49));
                params.setMargins(0, ui.px(3), 0, ui.px(3));
                b.setLayoutParams(params);
                return new Row(b);
            }

            public int getItemCount() {
                return labels.length;
            }

            public void onBindViewHolder(Row holder, int position) {
                holder.b.setText(labels[position]);
                holder.b.setTag("dialog-option-" + position);
                // Active rows get selected state and a green check icon, while the others keep the
                // caller's icon in white.
                boolean active = checked != null ? checked[position] : position == selected;
                holder.b.setSelected(active);
                holder.b.setCompoundDrawables(new UltraIcon(active? "check" : icon, ui.px(21), active ? UltraUI.GREEN : UltraUI.WHITE),
                        null, null, null);
                // The position is captured at bind time, and each rebind replaces this listener.
                holder.b.setOnClickListener(v -> {
                    choose.accept(position);
                    if (checked != null) notifyItemChanged(position);
                });
                // On key-down, Left and Right move focus to the previous or next row, clamped to
                // the list, so Left on row 0 stays on row 0. Other keys return false, so Up and
                // Down keep their default focus search.
                holder.b.setOnKeyListener((v, keyCode, e) -> {
                    if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                    int target = Math.max(0, Math.min(labels.length - 1,
                            holder.getBindingAdapterPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)));
                    focusRow(list, target);
                    return true;
                });
            }
        });
        // Height fits one to six rows of 55 units. Three labels give 165, ten labels give 330 and
        // scroll, and an empty list still reserves one row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                ui.px(Math.min(6, Math.max(1, labels.length)) * 55));
        params.topMargin = ui.px(14);
        box.addView(list, params);
        // Initial focus is posted so it runs after the list has laid out. The selected index is
        // clamped, so -1 focuses row 0, and 9 with four labels focuses row 3.
        if (labels.length == 0) message("Nenhuma opção disponível.");
        else list.post(() -> focusRow(list, Math.max(
                0, Math.min(selected, labels.length - 1))));
    }

    /**
     * Scrolls first, then posts the lookup so the row exists in the layout; if the row is still
     * not laid out, focus is left unchanged.
     */
    void focusRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.post(() -> {
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row != null) row.requestFocus();
        });
    }

    /**
     * Focus starts on Cancelar, the first action added, and Confirmar dismisses the dialog before
     * running confirmRun.
     */
    static UltraDialog confirm(MainActivity activity, String title, Runnable confirmRun) {
        UltraDialog dialog = new UltraDialog(activity, title);
        dialog.message("Confirme para continuar.");
        dialog.action("Cancelar", dialog.dialog::dismiss);
        dialog.action("Confirmar", () -> {
            dialog.dialog.dismiss();
            confirmRun.run();
        });
        dialog.show(dialog.actions.getChildAt(0));
        return dialog;
    }

    static UltraDialog info(MainActivity activity, String title, String message) {
        UltraDialog dialog = new UltraDialog(activity, title);
        dialog.message(message);
        dialog.action("OK", dialog.dialog::dismiss);
        dialog.show(dialog.actions.getChildAt(0));
        return dialog;
    }

    /**
     * Numeric password entry. save receives the typed text and returns null to accept, which
     * closes the dialog, or a message that appears under the field while the dialog stays open.
     */
    static UltraDialog input(MainActivity activity, String title, String hint,
                             Function<String, String> save) {
        UltraDialog dialog = new UltraDialog(activity, title);
        EditText edit = activity.field(hint, true);
        edit.setInputType(
                android.text.InputType.TYPE_CLASS_NUMBER
                        | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edit.setTag("dialog-input");
        edit.setBackground(new TvStyle.Surface(true, dialog.ui.px(10), false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                dialog.ui.px(55));
        params.topMargin = dialog.ui.px(18);
        dialog.box.addView(edit, params);
        // The error line has a fixed height, so showing a message does not shift the buttons.
        TextView error = dialog.ui.text("", 14, UltraUI.GOLD);
        error.setMaxLines(2);
        dialog.box.addView(error, new LinearLayout.LayoutParams(-1, dialog.ui.px(36)));
        dialog.action("Cancelar", dialog.dialog::dismiss);
        dialog.action("Confirmar", () -> {
            String message = save.apply(edit.getText().toString());
            if (message == null) dialog.dialog.dismiss();
            else error.setText(message);
        });
        // Down from the field goes to child 1 of the actions row, which is Confirmar, because
        // Cancelar was added first.
        edit.setNextFocusDownId(dialog.actions.getChildAt(1).getId());
        dialog.show(edit);
        return dialog;
    }

    /**
     * Lets the user toggle which categories of kind are hidden, stored as category ids in the
     * string set hidden_<kind>. Nothing is written unless Salvar is pressed.
     */
    static UltraDialog categories(MainActivity activity, String kind) {
        List<Repository.Category> source = activity.repo.categories.getOrDefault(kind,
                Collections.emptyList());
        // Copied into a new HashSet so that toggles change a separate set rather than the one the
        // preferences returned; Cancelar simply drops it.
        Set<String> hidden = new HashSet<>(activity.repo.prefs.getStringSet("hidden_" + kind,
                Collections.emptySet()));
        String[] labels = new String[source.size()];
        boolean[] checked = new boolean[source.size()];
        int first = 0;
        for (int i = 0; i < source.size(); i++) {
            labels[i] = source.get(i).name;
            checked[i] = hidden.contains(source.get(i).id);
            // first ends as the last hidden row, or 0 when no row is hidden, and becomes the row
            // focused at start.
            if (checked[i]) first = i;
        }
        UltraDialog dialog = new UltraDialog(activity, "Categorias ocultas");
        dialog.options(labels, "grid", first, checked, position -> {
            // Toggles the same checked array the adapter reads, so the row redrawn after this
            // callback shows the new state.
            checked[position] = !checked[position];
            if (checked[position]) hidden.add(source.get(position).id);
            else hidden.remove(source.get(position).id);
        });
        dialog.action("Cancelar", dialog.dialog::dismiss);
        dialog.action("Salvar", () -> {
            activity.repo.prefs.edit().putStringSet("hidden_" + kind, hidden).apply();
            dialog.dialog.dismiss();
        });
        dialog.show(null);
        return dialog;
    }
}
