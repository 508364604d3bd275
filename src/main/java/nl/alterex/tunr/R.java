package nl.alterex.tunr;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int tunr_accent = 0x7f020009;

    public static int tunr_accent2 = 0x7f02000a;

    public static int tunr_bg = 0x7f02000b;

    public static int tunr_elevated = 0x7f02000c;

    public static int tunr_live = 0x7f02000d;

    public static int tunr_secondary = 0x7f02000e;

    public static int tunr_stroke = 0x7f02000f;

    public static int tunr_surface = 0x7f020010;

    public static int tunr_text = 0x7f020011;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_gradient = 0x7f04000a;

    public static int ic_seek_back = 0x7f04000f;

    public static int ic_seek_forward = 0x7f040010;

    public static int tunr_symbol = 0x7f040079;

    public static int tv_banner = 0x7f04007a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_foreground = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class plurals {
    private plurals() {}

    public static int episode_count = 0x7f090000;

    public static int station_count = 0x7f090001;
  }

  public static final class raw {
    private raw() {}

    public static int tunr_tune = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f0b0000;

    public static int about_episode = 0x7f0b0001;

    public static int add_favorite = 0x7f0b0003;

    public static int add_podcast = 0x7f0b0169;

    public static int alarms = 0x7f0b016a;

    public static int all_countries = 0x7f0b0004;

    public static int app_name = 0x7f0b0006;

    public static int autoplay_last = 0x7f0b0007;

    public static int back = 0x7f0b0008;

    public static int browse_by_category = 0x7f0b0009;

    public static int browse_language = 0x7f0b000c;

    public static int browse_local = 0x7f0b000d;

    public static int browse_music = 0x7f0b000e;

    public static int browse_news_talk = 0x7f0b000f;

    public static int browse_sports = 0x7f0b0010;

    public static int browse_top100 = 0x7f0b0011;

    public static int browse_world_map = 0x7f0b0012;

    public static int cancel = 0x7f0b0024;

    public static int choose_country = 0x7f0b0025;

    public static int choose_country_subtitle = 0x7f0b0026;

    public static int clear = 0x7f0b0027;

    public static int clear_favorites = 0x7f0b0028;

    public static int clear_favorites_confirm = 0x7f0b0029;

    public static int clear_recents = 0x7f0b002a;

    public static int clear_recents_confirm = 0x7f0b002b;

    public static int close = 0x7f0b002c;

    public static int coming_soon = 0x7f0b002d;

    public static int continue_listening = 0x7f0b0030;

    public static int continue_listening_podcasts = 0x7f0b0031;

    public static int country = 0x7f0b0032;

    public static int default_sleep_timer = 0x7f0b0037;

    public static int discover_more = 0x7f0b0038;

    public static int discover_podcasts = 0x7f0b0039;

    public static int episode_unreachable = 0x7f0b003b;

    public static int episodes = 0x7f0b003c;

    public static int error_loading = 0x7f0b003d;

    public static int error_loading_podcasts = 0x7f0b003e;

    public static int favorite = 0x7f0b0059;

    public static int favorite_podcast = 0x7f0b005a;

    public static int follow = 0x7f0b005d;

    public static int followed_podcasts = 0x7f0b005e;

    public static int following = 0x7f0b005f;

    public static int genre_ambient = 0x7f0b006b;

    public static int genre_christian = 0x7f0b006c;

    public static int genre_classical = 0x7f0b006d;

    public static int genre_country = 0x7f0b006e;

    public static int genre_dance = 0x7f0b006f;

    public static int genre_hiphop = 0x7f0b0070;

    public static int genre_hits = 0x7f0b0071;

    public static int genre_jazz = 0x7f0b0072;

    public static int genre_news = 0x7f0b0073;

    public static int genre_oldies = 0x7f0b0074;

    public static int genre_other = 0x7f0b0075;

    public static int genre_pop = 0x7f0b0076;

    public static int genre_rock = 0x7f0b0077;

    public static int genre_sports = 0x7f0b0078;

    public static int genre_talk = 0x7f0b0079;

    public static int genres = 0x7f0b007a;

    public static int greeting_afternoon = 0x7f0b007b;

    public static int greeting_evening = 0x7f0b007c;

    public static int greeting_morning = 0x7f0b007d;

    public static int greeting_night = 0x7f0b007e;

    public static int hours_minutes = 0x7f0b0080;

    public static int info = 0x7f0b0083;

    public static int info_bitrate = 0x7f0b0084;

    public static int info_codec = 0x7f0b0085;

    public static int info_hls = 0x7f0b0086;

    public static int info_language = 0x7f0b0087;

    public static int info_listeners = 0x7f0b0088;

    public static int info_votes = 0x7f0b0089;

    public static int intro_music = 0x7f0b008a;

    public static int kbps = 0x7f0b008b;

    public static int language = 0x7f0b008c;

    public static int language_system = 0x7f0b008d;

    public static int listen = 0x7f0b008e;

    public static int live = 0x7f0b008f;

    public static int local = 0x7f0b0090;

    public static int local_in = 0x7f0b0091;

    public static int long_press_hint = 0x7f0b0092;

    public static int made_with = 0x7f0b00cc;

    public static int make_my_region = 0x7f0b00cd;

    public static int map = 0x7f0b016f;

    public static int map_attribution = 0x7f0b00ce;

    public static int map_random = 0x7f0b00d0;

    public static int map_search_countries = 0x7f0b00d1;

    public static int map_search_none = 0x7f0b00d2;

    public static int map_search_placeholder = 0x7f0b00d3;

    public static int map_search_places = 0x7f0b00d4;

    public static int map_search_searching = 0x7f0b00d5;

    public static int map_world = 0x7f0b00d6;

    public static int mark_played = 0x7f0b00db;

    public static int mark_unplayed = 0x7f0b00dc;

    public static int minutes_n = 0x7f0b00e3;

    public static int more_apps = 0x7f0b00e4;

    public static int more_apps_sub = 0x7f0b00e5;

    public static int my_region = 0x7f0b00e7;

    public static int new_episodes = 0x7f0b00e9;

    public static int news_talk_footer = 0x7f0b0170;

    public static int news_worldwide = 0x7f0b00ea;

    public static int next_episode = 0x7f0b00eb;

    public static int next_station = 0x7f0b00ec;

    public static int no = 0x7f0b00ed;

    public static int no_episodes = 0x7f0b00ee;

    public static int no_favorites_message = 0x7f0b00ef;

    public static int no_favorites_title = 0x7f0b00f0;

    public static int no_podcasts = 0x7f0b00f1;

    public static int no_podcasts_message = 0x7f0b00f2;

    public static int no_podcasts_title = 0x7f0b00f3;

    public static int no_recents_message = 0x7f0b00f4;

    public static int no_recents_title = 0x7f0b00f5;

    public static int no_regions = 0x7f0b00f6;

    public static int no_results = 0x7f0b00f7;

    public static int no_stations = 0x7f0b00f8;

    public static int now_playing = 0x7f0b00fa;

    public static int now_playing_tv = 0x7f0b00fb;

    public static int off = 0x7f0b00fc;

    public static int open_podcast = 0x7f0b00fe;

    public static int pause = 0x7f0b00ff;

    public static int pgenre_business = 0x7f0b0100;

    public static int pgenre_comedy = 0x7f0b0101;

    public static int pgenre_health = 0x7f0b0102;

    public static int pgenre_history = 0x7f0b0103;

    public static int pgenre_kids = 0x7f0b0104;

    public static int pgenre_music = 0x7f0b0105;

    public static int pgenre_news = 0x7f0b0106;

    public static int pgenre_science = 0x7f0b0107;

    public static int pgenre_society = 0x7f0b0108;

    public static int pgenre_sports = 0x7f0b0109;

    public static int pgenre_technology = 0x7f0b010a;

    public static int pgenre_true_crime = 0x7f0b010b;

    public static int pick_region = 0x7f0b010c;

    public static int pick_region_hint = 0x7f0b010d;

    public static int play = 0x7f0b010e;

    public static int play_latest = 0x7f0b010f;

    public static int played = 0x7f0b0110;

    public static int podcast_genres = 0x7f0b0111;

    public static int podcast_info = 0x7f0b0112;

    public static int podcasts = 0x7f0b0113;

    public static int popular_genres = 0x7f0b0114;

    public static int popular_in = 0x7f0b0115;

    public static int popular_podcasts_in = 0x7f0b0116;

    public static int previous_episode = 0x7f0b0117;

    public static int previous_station = 0x7f0b0118;

    public static int privacy = 0x7f0b0119;

    public static int recent = 0x7f0b011d;

    public static int recent_searches = 0x7f0b011e;

    public static int regions_in = 0x7f0b011f;

    public static int remove = 0x7f0b0171;

    public static int remove_favorite = 0x7f0b0120;

    public static int remove_from_recent = 0x7f0b0121;

    public static int resume = 0x7f0b0122;

    public static int retry = 0x7f0b0123;

    public static int row_add_podcast = 0x7f0b0124;

    public static int row_alarms = 0x7f0b0125;

    public static int row_map = 0x7f0b0172;

    public static int search_country = 0x7f0b0126;

    public static int search_placeholder = 0x7f0b0127;

    public static int search_podcasts_placeholder = 0x7f0b0128;

    public static int see_all = 0x7f0b0129;

    public static int settings = 0x7f0b012f;

    public static int settings_general = 0x7f0b0130;

    public static int settings_library = 0x7f0b0131;

    public static int settings_privacy = 0x7f0b0132;

    public static int share = 0x7f0b0133;

    public static int share_stats = 0x7f0b0134;

    public static int share_stats_footer = 0x7f0b0135;

    public static int share_text = 0x7f0b0136;

    public static int show_less = 0x7f0b0137;

    public static int show_more = 0x7f0b0138;

    public static int show_on_map = 0x7f0b0139;

    public static int shuffle = 0x7f0b013a;

    public static int similar_stations = 0x7f0b013b;

    public static int skip_back_15 = 0x7f0b013c;

    public static int skip_forward_30 = 0x7f0b013d;

    public static int sleep_end_of_episode = 0x7f0b013e;

    public static int sleep_end_of_episode_short = 0x7f0b013f;

    public static int sleep_off = 0x7f0b0140;

    public static int sleep_timer = 0x7f0b0141;

    public static int sort_newest = 0x7f0b0143;

    public static int sort_oldest = 0x7f0b0144;

    public static int station_data_credit = 0x7f0b0149;

    public static int station_info = 0x7f0b014a;

    public static int station_unreachable = 0x7f0b014b;

    public static int stations = 0x7f0b014c;

    public static int suggested = 0x7f0b014e;

    public static int tab_browse = 0x7f0b0151;

    public static int tab_discover = 0x7f0b0152;

    public static int tab_favorites = 0x7f0b0153;

    public static int tab_library = 0x7f0b0154;

    public static int tab_map = 0x7f0b0155;

    public static int tab_search = 0x7f0b0156;

    public static int terms = 0x7f0b0158;

    public static int time_left = 0x7f0b0159;

    public static int top_podcasts_in = 0x7f0b015c;

    public static int topic_news = 0x7f0b015d;

    public static int topic_talk = 0x7f0b0173;

    public static int trending = 0x7f0b015e;

    public static int tv_seek_hint = 0x7f0b015f;

    public static int unfavorite_podcast = 0x7f0b0160;

    public static int version = 0x7f0b0162;

    public static int version_value = 0x7f0b0163;

    public static int view = 0x7f0b0164;

    public static int website = 0x7f0b0165;

    public static int worldwide = 0x7f0b0166;

    public static int yes = 0x7f0b0167;

    public static int your_favorites = 0x7f0b0168;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tunr = 0x7f0c000f;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f0e0000;
  }
}
