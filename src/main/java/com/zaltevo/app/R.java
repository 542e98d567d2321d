package com.zaltevo.app;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}

		public static int zaltevo_bg = 0x7f030002;
		public static int zaltevo_primary = 0x7f030003;
		public static int zaltevo_surface = 0x7f030004;
		public static int zaltevo_text_primary = 0x7f030005;
		public static int zaltevo_text_secondary = 0x7f030006;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int badge_archive_keeper = 0x7f050021;
		public static int badge_chapter_walker = 0x7f050022;
		public static int badge_collection_keeper = 0x7f050023;
		public static int badge_eternal_marathon = 0x7f050024;
		public static int badge_first_dawn = 0x7f050025;
		public static int badge_hundred_worlds = 0x7f050026;
		public static int badge_ink_cartographer = 0x7f050027;
		public static int badge_marathon_heart = 0x7f050028;
		public static int badge_night_viewer = 0x7f050029;
		public static int badge_page_wanderer = 0x7f05002a;
		public static int badge_season_devourer = 0x7f05002b;
		public static int badge_seeker = 0x7f05002c;
		public static int badge_shelf_curator = 0x7f05002d;
		public static int badge_story_sage = 0x7f05002e;
		public static int badge_taste_spark = 0x7f05002f;
		public static int badge_weekend_runner = 0x7f050030;
		public static int badge_world_architect = 0x7f050031;
		public static int badge_world_traveler = 0x7f050032;
		public static int default_avatar = 0x7f050033;
		public static int default_cover = 0x7f050034;
		public static int ic_launcher_background = 0x7f05008c;
		public static int ic_launcher_foreground = 0x7f05008d;
		public static int ic_launcher_monochrome = 0x7f05008e;
		public static int ic_pip_forward = 0x7f05008f;
		public static int ic_pip_pause = 0x7f050090;
		public static int ic_pip_play = 0x7f050091;
		public static int ic_pip_rewind = 0x7f050092;
		public static int ic_shortcut_calendar = 0x7f050093;
		public static int ic_shortcut_history = 0x7f050094;
		public static int ic_shortcut_manga = 0x7f050095;
		public static int ic_shortcut_update = 0x7f050096;
		public static int ic_video_back = 0x7f050097;
		public static int ic_video_pip = 0x7f050098;
		public static int ic_video_settings = 0x7f050099;
		public static int ivi_avatar = 0x7f05009a;
		public static int ivi_hello = 0x7f05009b;
		public static int ivi_idle = 0x7f05009c;
		public static int ivi_loading = 0x7f05009d;
	}

	public static final class id {
		private id() {
		}

		public static int native_audio = 0x7f070074;
		public static int native_back = 0x7f070075;
		public static int native_enhance = 0x7f070076;
		public static int native_footer = 0x7f070077;
		public static int native_header = 0x7f070078;
		public static int native_loading = 0x7f070079;
		public static int native_message = 0x7f07007a;
		public static int native_pip = 0x7f07007b;
		public static int native_player = 0x7f07007c;
		public static int native_retry = 0x7f07007d;
		public static int native_root = 0x7f07007e;
		public static int native_settings = 0x7f07007f;
		public static int native_sources = 0x7f070080;
		public static int native_status = 0x7f070081;
		public static int native_target = 0x7f070082;
		public static int native_title = 0x7f070083;
	}

	public static final class layout {
		private layout() {
		}

		public static int activity_native_player = 0x7f090000;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 0x7f0a0000;
		public static int ic_launcher_round = 0x7f0a0001;
	}

	public static final class string {
		private string() {
		}

		public static int app_name = 0x7f0c0001;
		public static int btn_retry = 0x7f0c0002;
		public static int error_offline_desc = 0x7f0c001c;
		public static int error_offline_title = 0x7f0c001d;
		public static int shortcut_calendar = 0x7f0c0058;
		public static int shortcut_check_updates = 0x7f0c0059;
		public static int shortcut_continue_watching = 0x7f0c005a;
		public static int shortcut_manga = 0x7f0c005b;
		public static int update_available_title = 0x7f0c005d;
		public static int update_downloading = 0x7f0c005e;
		public static int update_latest = 0x7f0c005f;
		public static int update_permission_prompt = 0x7f0c0060;
	}

	public static final class style {
		private style() {
		}

		public static int Theme_Zaltevo = 0x7f0d002a;
	}

	public static final class xml {
		private xml() {
		}

		public static int data_extraction_rules = 0x7f0f0000;
		public static int file_paths = 0x7f0f0001;
		public static int shortcuts = 0x7f0f0002;
	}
}
