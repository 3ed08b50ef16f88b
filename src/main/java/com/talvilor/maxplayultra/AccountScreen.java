/*
 * Builds the account and support page inside the activity's body. show() resets the page and
 * header, then fills a scrollable panel with a details column of icon, label and value rows, a
 * support column, and a bottom row of contact buttons plus a logout button. All values come from
 * the activity's repository: account JSON, username, server list and config keys. serverName picks
 * the label for the current server, and row builds each detail line. A non-empty error switches on
 * an unauthorized mode, which adds a warning and sends the header's "Início" button to login.
 */
package com.talvilor.maxplayultra;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class AccountScreen {
	final MainActivity activity;
	final TvStyle ui;

	AccountScreen(MainActivity activity) {
		this.activity = activity;
		ui = new TvStyle(activity);
	}

	/**
	 * An empty error means normal mode; only a non-empty string turns on the unauthorized variant.
	 */
	void show() {
		show("");
	}

	/**
	 * error must not be null, since isEmpty is called on it straight away.
	 */
	void show(String error) {
		boolean unauthorized = !error.isEmpty();
		activity.page("account", true);
		activity.internalHeader("CONTA E SUPORTE");
		if (unauthorized) {
			// Assumes internalHeader left a LinearLayout as the body's first child; anything else
			// fails the cast with ClassCastException.
			LinearLayout actions = (LinearLayout) activity.body.getChildAt(0);
			for (int i = 0; i < actions.getChildCount(); i++) {
				View action = actions.getChildAt(i);
				// Only buttons whose text contains "Início" are rewired, so in unauthorized mode
				// they lead to login instead of the home page.
				if (action instanceof Button && ((Button) action).getText().toString().contains("Início")) {
					action.setOnClickListener(item -> activity.login(""));
				}
			}
		}

		// Scrolls: on a 16:9 screen the panel is taller than the space under the header.
		FrameLayout center = new ScrollView(activity);
		// Zero height with weight 1 gives the scroll view all the space left under the header.
		activity.body.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout panel = activity.column();
		panel.setTag("account-panel");
		panel.setPadding(ui.px(32), ui.px(24), ui.px(32), ui.px(24));
		panel.setBackground(UltraUI.box(0xe5040d1c, 0xff304b76, ui.px(18)));
		// Width is the smaller of px(970) and the screen width minus dp(60), which keeps a side
		// margin on narrow screens.
		FrameLayout.LayoutParams panelParams =
				new FrameLayout.LayoutParams(Math.min(ui.px(970), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(60)), -2, Gravity.CENTER);
		center.addView(panel, panelParams);

		TextView title = ui.text("Sua conta", 26, UltraUI.GOLD);
		title.setTypeface(null, Typeface.BOLD);
		panel.addView(title, new LinearLayout.LayoutParams(-1, ui.px(43)));
		if (unauthorized) {
			TextView alert = ui.text("Seu acesso está indisponível no momento.\n"
					+ "Fale com o suporte para verificar sua assinatura.", 16, 0xffffd67b);
			alert.setTag("account-error");
			alert.setMaxLines(3);
			panel.addView(alert, new LinearLayout.LayoutParams(-1, ui.px(64)));
		}

		LinearLayout columns = activity.row();
		columns.setGravity(Gravity.TOP);
		panel.addView(columns);
		LinearLayout details = activity.column();
		columns.addView(details, new LinearLayout.LayoutParams(0, -2, 1));

		// exp_date is read as seconds and multiplied by 1000 for Date below; a missing value or 0
		// shows "Não informada".
		long expiration = activity.repo.account.optLong("exp_date", 0L);
		row(details, "profile", "Usuário", activity.repo.username);
		row(
				details,
				"check",
				"Status",
				HomeData.supportStatus(activity.repo.account, !activity.repo.m3u.isEmpty(), System.currentTimeMillis() / 1000L, error)
		);
		row(details, "servers", "Servidor", serverName());
		row(
				details,
				"calendar",
				"Expiração",
				expiration > 0
						? new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date(expiration * 1000L))
						: "Não informada"
		);
		row(details, "tv", "ID do dispositivo", activity.repo.friendlyDeviceId());
		row(details, "play", "Versão do app", "MAX FUSION 1.0.0");

		String supportQr = activity.repo.config.optString("support_qr", "");
		LinearLayout support = activity.column();
		support.setPadding(ui.px(26), ui.px(6), 0, 0);
		columns.addView(support, new LinearLayout.LayoutParams(ui.px(280), -2));
		TextView supportTitle = ui.text(activity.repo.config.optString("support_name", "Suporte MAX FUSION"), 19, UltraUI.GOLD);
		supportTitle.setMaxLines(2);
		support.addView(supportTitle, new LinearLayout.LayoutParams(-1, ui.px(48)));
		String supportText = activity.repo.config.optString("support_text", "");
		if (!supportText.isEmpty()) {
			TextView hint = ui.text(supportText, 16, UltraUI.MUTED);
			hint.setMaxLines(3);
			support.addView(hint, new LinearLayout.LayoutParams(-1, ui.px(64)));
		}
		// When support_qr is set, it is loaded into a fixed 150px square by Glide; otherwise a
		// placeholder explains where the contacts will appear.
		if (!supportQr.isEmpty()) {
			ImageView qr = new ImageView(activity);
			qr.setTag("account-support-qr");
			qr.setContentDescription("QR code do WhatsApp do suporte");
			qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
			support.addView(qr, new LinearLayout.LayoutParams(ui.px(150), ui.px(150)));
			Glide.with(activity).load(supportQr).into(qr);
		} else {
			TextView empty = ui.text("Os contatos de atendimento aparecem aqui quando configurados pelo administrador.", 16, UltraUI.MUTED);
			empty.setMaxLines(4);
			support.addView(empty, new LinearLayout.LayoutParams(-1, ui.px(90)));
		}

		LinearLayout actions = activity.row();
		LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, ui.px(54));
		actionsParams.topMargin = ui.px(20);
		panel.addView(actions, actionsParams);
		List<View> focusable = new ArrayList<>();
		// Each non-empty key adds one equal-width button, in this fixed order; support_link gets
		// the "Suporte" label and the profile icon.
		for (String key : new String[]{"support_whatsapp", "support_telegram", "support_link"}) {
			String link = activity.repo.config.optString(key, "");
			if (!link.isEmpty()) {
				String label = key.equals("support_whatsapp")
						? "WhatsApp"
						: key.equals("support_telegram") ? "Telegram" : "Suporte";
				Button button = ui.button(label, null, () -> activity.externalLink(link));
				button.setCompoundDrawables(
						new UltraIcon(
								key.equals("support_whatsapp")
										? "whatsapp"
										: key.equals("support_telegram") ? "telegram" : "profile",
								ui.px(22),
								UltraUI.GREEN
						),
						null,
						null,
						null
				);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
				params.rightMargin = ui.px(14);
				actions.addView(button, params);
				focusable.add(button);
			}
		}

		// Confirming clears the session with repo.logout before the login screen opens, so login
		// starts without the old account.
		Button logout = ui.button(
				"Trocar acesso", "back",
				() -> UltraDialog.confirm(activity, "Sair desta conta?", () -> {
					activity.repo.logout();
					activity.login("");
				})
		);
		logout.setTag("account-change");
		actions.addView(logout, new LinearLayout.LayoutParams(ui.px(210), -1));
		focusable.add(logout);
		// Logout is always last in the focus chain and gets the first focus, so there is a focus
		// target even when no contact links are configured.
		UltraUI.linkRow(focusable.toArray(new View[0]));
		logout.requestFocus();
	}

	String serverName() {
		for (int i = 0; i < activity.repo.servers.length(); i++) {
			JSONObject item = activity.repo.servers.optJSONObject(i);
			try {
				if (item != null
						&& Rules.normalizeServer(item.optString("url"))
						.equals(Rules.normalizeServer(activity.repo.server))
						&& !item.optString("name").trim().isEmpty()) {
					// Returns the name untrimmed, although the blank check above trimmed it.
					return item.optString("name");
				}
			} catch (Exception ignored) {
			}
		}
		try {
			String host = URI.create(activity.repo.server).getHost();
			if (host != null) {
				return host.replaceFirst("^www\\.", "")
						.replace('.', ' ')
						.replace('-', ' ')
						.toUpperCase(Locale.ROOT);
			}
		} catch (Exception ignored) {
		}
		return activity.repo.m3u.isEmpty() ? "Servidor configurado" : "Lista M3U";
	}

	/**
	 * The icon key doubles as the value's tag: for example, "calendar" tags the value
	 * "account-calendar". The value takes the width left after the 24px icon and the 155px label,
	 * and is capped at two lines.
	 */
	void row(LinearLayout parent, String icon, String label, String value) {
		LinearLayout row = activity.row();
		row.setPadding(0, ui.px(5), 0, ui.px(5));
		ImageView iconView = new ImageView(activity);
		iconView.setImageDrawable(new UltraIcon(icon, ui.px(23), UltraUI.GREEN));
		row.addView(iconView, new LinearLayout.LayoutParams(ui.px(24), ui.px(24)));
		TextView labelView = ui.text(label, 16, UltraUI.MUTED);
		labelView.setPadding(ui.px(13), 0, 0, 0);
		row.addView(labelView, new LinearLayout.LayoutParams(ui.px(155), -1));
		TextView valueView = ui.text(value, 17, UltraUI.WHITE);
		valueView.setTag("account-" + icon);
		valueView.setMaxLines(2);
		row.addView(valueView, new LinearLayout.LayoutParams(0, -1, 1));
		parent.addView(row, new LinearLayout.LayoutParams(-1, ui.px(47)));
	}
}
