package org.fenvomex.corpus;

/** This app's resource ids. */
public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int disguise_ai_background = 2131034162;
		public static int disguise_archive_background = 2131034163;
		public static int disguise_battery_background = 2131034164;
		public static int disguise_chai_background = 2131034165;
		public static int disguise_network_background = 2131034166;
		public static int disguise_nfc_background = 2131034167;
		public static int disguise_setup_background = 2131034168;
		public static int disguise_storage_background = 2131034169;
		public static int disguise_utilities_background = 2131034170;
		public static int disguise_weather_background = 2131034171;
		public static int disguise_zip_background = 2131034172;
		public static int ic_launcher_background = 2131034179;
		public static int launch_surface = 2131034180;
		public static int launch_surface_dark = 2131034181;
		public static int launch_surface_light = 2131034182;
	}

	public static final class drawable {
		private drawable() {}

		public static int disguise_ai_foreground = 2131165273;
		public static int disguise_archive_foreground = 2131165274;
		public static int disguise_battery_foreground = 2131165275;
		public static int disguise_chai_foreground = 2131165276;
		public static int disguise_network_foreground = 2131165277;
		public static int disguise_nfc_foreground = 2131165278;
		public static int disguise_setup_foreground = 2131165279;
		public static int disguise_storage_foreground = 2131165280;
		public static int disguise_utilities_foreground = 2131165281;
		public static int disguise_weather_foreground = 2131165282;
		public static int disguise_zip_foreground = 2131165283;
		public static int ic_launcher_foreground = 2131165290;
		public static int ic_launcher_plate = 2131165291;
	}

	public static final class layout {
		private layout() {}

		public static int activity_main = 2131427356;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_disguise_ai = 2131492864;
		public static int ic_disguise_archive = 2131492865;
		public static int ic_disguise_battery = 2131492866;
		public static int ic_disguise_chai = 2131492867;
		public static int ic_disguise_network = 2131492868;
		public static int ic_disguise_nfc = 2131492869;
		public static int ic_disguise_setup = 2131492870;
		public static int ic_disguise_storage = 2131492871;
		public static int ic_disguise_utilities = 2131492872;
		public static int ic_disguise_weather = 2131492873;
		public static int ic_disguise_zip = 2131492874;
		public static int ic_launcher = 2131492875;
		public static int ic_launcher_round = 2131492876;
	}

	public static final class string {
		private string() {}

		public static int app_name = 2131558428;
		public static int custom_url_scheme = 2131558436;
		public static int disguise_ai = 2131558437;
		public static int disguise_archive = 2131558438;
		public static int disguise_battery = 2131558439;
		public static int disguise_chai = 2131558440;
		public static int disguise_network = 2131558441;
		public static int disguise_nfc = 2131558442;
		public static int disguise_setup = 2131558443;
		public static int disguise_storage = 2131558444;
		public static int disguise_utilities = 2131558445;
		public static int disguise_weather = 2131558446;
		public static int disguise_zip = 2131558447;
		public static int package_name = 2131558449;
		public static int title_activity_main = 2131558452;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 2131623941;
		public static int AppTheme_NoActionBar = 2131623942;
		public static int AppTheme_NoActionBarLaunch = 2131623943;
		public static int AppTheme_NoActionBarLaunch_Dark = 2131623944;
		public static int AppTheme_NoActionBarLaunch_Light = 2131623945;
	}

	public static final class xml {
		private xml() {}

		public static int config = 2131755008;
		public static int file_paths = 2131755009;
	}
}
