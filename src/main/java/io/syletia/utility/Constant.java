package io.syletia.utility;

/**
 * Shared names and defaults: the keys of the app's preferences, the GCM sender id, the server's
 * base URL and the request paths that are appended to it, and the default polling intervals.
 */
public class Constant {

    // Preference keys.
    public static final String token = "token";
    public static final String username = "username";
    public static final String password = "password";
    public static final String isLogin = "isLogin";
    public static final String deviceToken = "deviceToken";
    public static final String search_key = "search_key";
    public static final String sort_key = "sort_key";
    public static final String setting_sever_url = "setting_sever_url";
    public static final String setting_map_interval = "setting_map_interval";
    public static final String setting_map_type = "setting_map_type";
    public static final String setting_map_traffic = "setting_map_traffic";
    public static final String setting_main_interval = "setting_main_interval";
    // The key the selected device's imei is stored under (sign-in also sends this text as "imei").
    public static final String imei = "imei";

    // GCM sender id handed to GCMBaseIntentService.
    public static final String SenderID = "000000000000";

    // Base URL of the tracking server; each path below is appended to it as it is.
    public static final String default_setting_sever_url = "http://127.0.0.1:8765";

    public static final String login = "/login";
    public static final String logout = "/logout";
    public static final String device_list = "/device_list";
    public static final String device_location = "/device_location";
    public static final String replay_report = "/replay_report";
    public static final String distance_report = "/distance_report";

    // Polling intervals in seconds, as the text kept in preferences (the settings accept 6 or more).
    public static final String default_setting_map_interval = "10";
    public static final String default_setting_main_interval = "30";

    // The longest replay range in seconds (to - from, both epoch seconds): 2 days.
    public static final long intervalTimes = 2 * 24 * 60 * 60;
}
