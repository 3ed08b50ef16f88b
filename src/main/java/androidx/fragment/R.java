package androidx.fragment;

public final class R {
	private R() {}

	public static final class anim {
		private anim() {}

		public static int fragment_fast_out_extra_slow_in = 0x7f010000;
	}

	public static final class animator {
		private animator() {}

		public static int fragment_close_enter = 0x7f020000;
		public static int fragment_close_exit = 0x7f020001;
		public static int fragment_fade_enter = 0x7f020002;
		public static int fragment_fade_exit = 0x7f020003;
		public static int fragment_open_enter = 0x7f020004;
		public static int fragment_open_exit = 0x7f020005;
	}

	public static final class attr {
		private attr() {}

		public static int alpha = 0x7f040002;
		public static int font = 0x7f040012;
		public static int fontProviderAuthority = 0x7f040013;
		public static int fontProviderCerts = 0x7f040014;
		public static int fontProviderFetchStrategy = 0x7f040015;
		public static int fontProviderFetchTimeout = 0x7f040016;
		public static int fontProviderPackage = 0x7f040017;
		public static int fontProviderQuery = 0x7f040018;
		public static int fontStyle = 0x7f04001a;
		public static int fontVariationSettings = 0x7f04001b;
		public static int fontWeight = 0x7f04001c;
		public static int ttcIndex = 0x7f04004f;
	}

	public static final class color {
		private color() {}

		public static int notification_action_color_filter = 0x7f050009;
		public static int notification_icon_bg_color = 0x7f05000a;
	}

	public static final class dimen {
		private dimen() {}

		public static int compat_button_inset_horizontal_material = 0x7f060000;
		public static int compat_button_inset_vertical_material = 0x7f060001;
		public static int compat_button_padding_horizontal_material = 0x7f060002;
		public static int compat_button_padding_vertical_material = 0x7f060003;
		public static int compat_control_corner_material = 0x7f060004;
		public static int compat_notification_large_icon_max_height = 0x7f060005;
		public static int compat_notification_large_icon_max_width = 0x7f060006;
		public static int notification_action_icon_size = 0x7f060030;
		public static int notification_action_text_size = 0x7f060031;
		public static int notification_big_circle_margin = 0x7f060032;
		public static int notification_content_margin_start = 0x7f060033;
		public static int notification_large_icon_height = 0x7f060034;
		public static int notification_large_icon_width = 0x7f060035;
		public static int notification_main_column_padding_top = 0x7f060036;
		public static int notification_media_narrow_margin = 0x7f060037;
		public static int notification_right_icon_size = 0x7f060038;
		public static int notification_right_side_padding_top = 0x7f060039;
		public static int notification_small_icon_background_padding = 0x7f06003a;
		public static int notification_small_icon_size_as_large = 0x7f06003b;
		public static int notification_subtext_size = 0x7f06003c;
		public static int notification_top_pad = 0x7f06003d;
		public static int notification_top_pad_large_text = 0x7f06003e;
	}

	public static final class drawable {
		private drawable() {}

		public static int notification_action_background = 0x7f0700f5;
		public static int notification_bg = 0x7f0700f6;
		public static int notification_bg_low = 0x7f0700f7;
		public static int notification_bg_low_normal = 0x7f0700f8;
		public static int notification_bg_low_pressed = 0x7f0700f9;
		public static int notification_bg_normal = 0x7f0700fa;
		public static int notification_bg_normal_pressed = 0x7f0700fb;
		public static int notification_icon_background = 0x7f0700fc;
		public static int notification_template_icon_bg = 0x7f0700fd;
		public static int notification_template_icon_low_bg = 0x7f0700fe;
		public static int notification_tile_bg = 0x7f0700ff;
		public static int notify_panel_notification_icon_bg = 0x7f070100;
	}

	public static final class id {
		private id() {}

		public static int accessibility_action_clickable_span = 0x7f090000;
		public static int accessibility_custom_action_0 = 0x7f090001;
		public static int accessibility_custom_action_1 = 0x7f090002;
		public static int accessibility_custom_action_10 = 0x7f090003;
		public static int accessibility_custom_action_11 = 0x7f090004;
		public static int accessibility_custom_action_12 = 0x7f090005;
		public static int accessibility_custom_action_13 = 0x7f090006;
		public static int accessibility_custom_action_14 = 0x7f090007;
		public static int accessibility_custom_action_15 = 0x7f090008;
		public static int accessibility_custom_action_16 = 0x7f090009;
		public static int accessibility_custom_action_17 = 0x7f09000a;
		public static int accessibility_custom_action_18 = 0x7f09000b;
		public static int accessibility_custom_action_19 = 0x7f09000c;
		public static int accessibility_custom_action_2 = 0x7f09000d;
		public static int accessibility_custom_action_20 = 0x7f09000e;
		public static int accessibility_custom_action_21 = 0x7f09000f;
		public static int accessibility_custom_action_22 = 0x7f090010;
		public static int accessibility_custom_action_23 = 0x7f090011;
		public static int accessibility_custom_action_24 = 0x7f090012;
		public static int accessibility_custom_action_25 = 0x7f090013;
		public static int accessibility_custom_action_26 = 0x7f090014;
		public static int accessibility_custom_action_27 = 0x7f090015;
		public static int accessibility_custom_action_28 = 0x7f090016;
		public static int accessibility_custom_action_29 = 0x7f090017;
		public static int accessibility_custom_action_3 = 0x7f090018;
		public static int accessibility_custom_action_30 = 0x7f090019;
		public static int accessibility_custom_action_31 = 0x7f09001a;
		public static int accessibility_custom_action_4 = 0x7f09001b;
		public static int accessibility_custom_action_5 = 0x7f09001c;
		public static int accessibility_custom_action_6 = 0x7f09001d;
		public static int accessibility_custom_action_7 = 0x7f09001e;
		public static int accessibility_custom_action_8 = 0x7f09001f;
		public static int accessibility_custom_action_9 = 0x7f090020;
		public static int action_container = 0x7f090022;
		public static int action_divider = 0x7f090023;
		public static int action_image = 0x7f090024;
		public static int action_text = 0x7f090025;
		public static int actions = 0x7f090026;
		public static int async = 0x7f090029;
		public static int blocking = 0x7f09002a;
		public static int chronometer = 0x7f09002e;
		public static int dialog_button = 0x7f09002f;
		public static int forever = 0x7f090067;
		public static int fragment_container_view_tag = 0x7f090068;
		public static int icon = 0x7f09006a;
		public static int icon_group = 0x7f09006b;
		public static int info = 0x7f09006c;
		public static int italic = 0x7f09006e;
		public static int line1 = 0x7f090070;
		public static int line3 = 0x7f090071;
		public static int normal = 0x7f090076;
		public static int notification_background = 0x7f090077;
		public static int notification_main_column = 0x7f090078;
		public static int notification_main_column_container = 0x7f090079;
		public static int right_icon = 0x7f09007d;
		public static int right_side = 0x7f09007e;
		public static int special_effects_controller_view_tag = 0x7f09007f;
		public static int tag_accessibility_actions = 0x7f090083;
		public static int tag_accessibility_clickable_spans = 0x7f090084;
		public static int tag_accessibility_heading = 0x7f090085;
		public static int tag_accessibility_pane_title = 0x7f090086;
		public static int tag_screen_reader_focusable = 0x7f09008a;
		public static int tag_transition_group = 0x7f09008c;
		public static int tag_unhandled_key_event_manager = 0x7f09008d;
		public static int tag_unhandled_key_listeners = 0x7f09008e;
		public static int text = 0x7f090090;
		public static int text2 = 0x7f090091;
		public static int time = 0x7f090093;
		public static int title = 0x7f090094;
		public static int view_tree_lifecycle_owner = 0x7f090096;
		public static int view_tree_saved_state_registry_owner = 0x7f090097;
		public static int view_tree_view_model_store_owner = 0x7f090098;
		public static int visible_removing_fragment_view_tag = 0x7f090099;
	}

	public static final class integer {
		private integer() {}

		public static int status_bar_notification_info_maxnum = 0x7f0a0003;
	}

	public static final class layout {
		private layout() {}

		public static int custom_dialog = 0x7f0b0000;
		public static int notification_action = 0x7f0b000b;
		public static int notification_action_tombstone = 0x7f0b000c;
		public static int notification_template_custom_big = 0x7f0b0013;
		public static int notification_template_icon_group = 0x7f0b0014;
		public static int notification_template_part_chronometer = 0x7f0b0018;
		public static int notification_template_part_time = 0x7f0b0019;
	}

	public static final class string {
		private string() {}

		public static int status_bar_notification_info_overflow = 0x7f0d0034;
	}

	public static final class style {
		private style() {}

		public static int TextAppearance_Compat_Notification = 0x7f0e0020;
		public static int TextAppearance_Compat_Notification_Info = 0x7f0e0021;
		public static int TextAppearance_Compat_Notification_Line2 = 0x7f0e0023;
		public static int TextAppearance_Compat_Notification_Time = 0x7f0e0026;
		public static int TextAppearance_Compat_Notification_Title = 0x7f0e0028;
		public static int Widget_Compat_NotificationActionContainer = 0x7f0e002b;
		public static int Widget_Compat_NotificationActionText = 0x7f0e002c;
	}

	public static final class styleable {
		private styleable() {}

		public static int ColorStateListItem_alpha = 3;
		public static int ColorStateListItem_android_alpha = 1;
		public static int ColorStateListItem_android_color = 0;
		public static int ColorStateListItem_android_lStar = 2;
		public static int ColorStateListItem_lStar = 4;
		public static int[] ColorStateListItem = {
			android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, 0x7f040002, 0x7f040023
		};

		public static int FontFamilyFont_android_font = 0;
		public static int FontFamilyFont_android_fontStyle = 2;
		public static int FontFamilyFont_android_fontVariationSettings = 4;
		public static int FontFamilyFont_android_fontWeight = 1;
		public static int FontFamilyFont_android_ttcIndex = 3;
		public static int FontFamilyFont_font = 5;
		public static int FontFamilyFont_fontStyle = 6;
		public static int FontFamilyFont_fontVariationSettings = 7;
		public static int FontFamilyFont_fontWeight = 8;
		public static int FontFamilyFont_ttcIndex = 9;
		public static int[] FontFamilyFont = {
			0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f040012,
			0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04004f
		};

		public static int FontFamily_fontProviderAuthority = 0;
		public static int FontFamily_fontProviderCerts = 1;
		public static int FontFamily_fontProviderFetchStrategy = 2;
		public static int FontFamily_fontProviderFetchTimeout = 3;
		public static int FontFamily_fontProviderPackage = 4;
		public static int FontFamily_fontProviderQuery = 5;
		public static int FontFamily_fontProviderSystemFontFamily = 6;
		public static int[] FontFamily = {
			0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018, 0x7f040019
		};

		public static int FragmentContainerView_android_name = 0;
		public static int FragmentContainerView_android_tag = 1;
		public static int[] FragmentContainerView = {
			android.R.attr.name, android.R.attr.tag
		};

		public static int Fragment_android_id = 1;
		public static int Fragment_android_name = 0;
		public static int Fragment_android_tag = 2;
		public static int[] Fragment = {
			android.R.attr.name, android.R.attr.id, android.R.attr.tag
		};

		public static int GradientColorItem_android_color = 0;
		public static int GradientColorItem_android_offset = 1;
		public static int[] GradientColorItem = {
			android.R.attr.color, android.R.attr.offset
		};

		public static int GradientColor_android_centerColor = 7;
		public static int GradientColor_android_centerX = 3;
		public static int GradientColor_android_centerY = 4;
		public static int GradientColor_android_endColor = 1;
		public static int GradientColor_android_endX = 10;
		public static int GradientColor_android_endY = 11;
		public static int GradientColor_android_gradientRadius = 5;
		public static int GradientColor_android_startColor = 0;
		public static int GradientColor_android_startX = 8;
		public static int GradientColor_android_startY = 9;
		public static int GradientColor_android_tileMode = 6;
		public static int GradientColor_android_type = 2;
		public static int[] GradientColor = {
			android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type,
			android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius,
			android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX,
			android.R.attr.startY, android.R.attr.endX, android.R.attr.endY
		};
	}
}
