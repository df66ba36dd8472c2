package com.sylaza.mobile;

public final class R {

    public static final class anim {
        public static final int hyperspace_in = 2130968586;
        public static final int hyperspace_out = 2130968587;
        public static final int push_left_in = 2130968590;
        public static final int push_left_out = 2130968591;
        public static final int push_right_in = 2130968592;
        public static final int push_right_out = 2130968593;
        public static final int scale_action = 2130968594;
        public static final int shut_open_in = 2130968595;
        public static final int shut_open_out = 2130968596;
    }

    public static final class array {
        public static final int layers_array = 2131492866;
    }

    public static final class color {
        public static final int bg_color = 2131427339;
        public static final int contents_text = 2131427348;
        public static final int encode_view = 2131427353;
        public static final int grgray = 2131427357;
        public static final int header = 2131427358;
        public static final int help_button_view = 2131427359;
        public static final int help_view = 2131427360;
        public static final int result_image_border = 2131427386;
        public static final int result_minor_text = 2131427387;
        public static final int result_points = 2131427388;
        public static final int result_text = 2131427389;
        public static final int sbc_header_text = 2131427393;
        public static final int sbc_header_view = 2131427394;
        public static final int sbc_layout_view = 2131427395;
        public static final int sbc_list_item = 2131427396;
        public static final int sbc_page_number_text = 2131427397;
        public static final int sbc_snippet_text = 2131427398;
        public static final int share_text = 2131427403;
        public static final int share_view = 2131427404;
        public static final int status_text = 2131427405;
        public static final int status_view = 2131427406;
        public static final int transparent = 2131427413;
        public static final int viewfinder_frame = 2131427414;
        public static final int viewfinder_laser = 2131427415;
        public static final int possible_result_points = 2131427377;
        public static final int viewfinder_mask = 2131427416;
        public static final int result_view = 2131427390;
    }

    public static final class drawable {
        public static final int audio_activity_dialog = 2130837587;
        public static final int keyboard_key = 2130837591;
        public static final int keyboard_normal_bg = 2130837592;
        public static final int keyboard_normal_hl_bg = 2130837593;
        public static final int keyboard_sym_delete = 2130837595;
        public static final int keyboard_sym_shift = 2130837596;
        public static final int keyboard_sym_space = 2130837597;
        public static final int map_arrow = 2130837619;
        public static final int map_bubble_ok_icon = 2130837620;
        public static final int map_end = 2130837622;
        public static final int map_local = 2130837625;
        public static final int map_other = 2130837626;
        public static final int map_start = 2130837628;
        public static final int nfc_bg = 2130837630;
        public static final int scan_cancel = 2130837643;
        public static final int scan_cancel_normal = 2130837644;
        public static final int scan_cancel_press = 2130837645;
        public static final int screenlock_welcome_bg = 2130837656;
        public static final int share_apk_activity_dialog = 2130837657;
        public static final int keyboard_qwerty = 2130837594;
        public static final int keyboard_symbols = 2130837598;
        public static final int scan_flashlight_on = 2130837647;
        public static final int scan_flashlight_off = 2130837646;
        public static final int screenlock_line_semicircle_error = 2130837652;
        public static final int screenlock_line_semicircle = 2130837651;
        public static final int screenlock_line = 2130837649;
        public static final int screenlock_arrow = 2130837648;
        public static final int screenlock_round_original = 2130837655;
        public static final int screenlock_round_click = 2130837653;
        public static final int screenlock_round_click_error = 2130837654;
        public static final int screenlock_line_error = 2130837650;
        public static final int record_mic_normal = 2130837641;
        public static final int record_mic_press = 2130837642;
        public static final int map_self = 2130837627;
        public static final int map_target = 2130837629;
        public static final int map_click = 2130837621;
        public static final int map_info_window_bg = 2130837623;
        public static final int map_info_window_btn_bg = 2130837624;
    }

    public static final class id {
        public static final int auto_focus = 2131558404;
        public static final int btn_cancel_scan = 2131558563;
        public static final int btn_flashlight = 2131558564;
        public static final int decode = 2131558405;
        public static final int decode_failed = 2131558406;
        public static final int decode_succeeded = 2131558407;
        public static final int deviceListView = 2131558571;
        public static final int deviceNameTV = 2131558574;
        public static final int encode_failed = 2131558408;
        public static final int encode_succeeded = 2131558409;
        public static final int exit = 2131558572;
        public static final int forget_btn = 2131558568;
        public static final int keyboard_view = 2131558521;
        public static final int launch_product_query = 2131558411;
        public static final int lock_view = 2131558566;
        public static final int macAddressTV = 2131558575;
        public static final int mapComfirmBtn = 2131558542;
        public static final int map_content = 2131558538;
        public static final int map_layout = 2131558537;
        public static final int map_line = 2131558541;
        public static final int map_snippet = 2131558540;
        public static final int map_title = 2131558539;
        public static final int micButton = 2131558515;
        public static final int notify = 2131558567;
        public static final int preview_view = 2131558562;
        public static final int quit = 2131558416;
        public static final int recordLabel = 2131558514;
        public static final int reset_btn = 2131558569;
        public static final int restart_preview = 2131558417;
        public static final int return_scan_result = 2131558418;
        public static final int search = 2131558573;
        public static final int search_book_contents_failed = 2131558419;
        public static final int search_book_contents_succeeded = 2131558420;
        public static final int share = 2131558570;
        public static final int viewfinder_view = 2131558565;
    }

    public static final class raw {
        public static final int beep = 2131099648;
    }

    public static final class string {
        public static final int action_settings = 2131165217;
        public static final int app_name = 2131165219;
        public static final int imgContentDesc = 2131165260;
        public static final int recording = 2131165315;
        public static final int pressTip = 2131165311;
        public static final int demo_title = 2131165242;
        public static final int search_title = 2131165334;
        public static final int go_to_lujiazui = 2131165255;
        public static final int basic_map = 2131165223;
        public static final int go_to_zhongguancun = 2131165256;
        public static final int hybrid = 2131165259;
        public static final int map_screenshot = 2131165283;
        public static final int drag_melbourne = 2131165244;
        public static final int my_location = 2131165288;
        public static final int location = 2131165270;
        public static final int mylocation_layer = 2131165289;
        public static final int logo_position = 2131165279;
        public static final int zoom_gestures = 2131165363;
        public static final int compass = 2131165238;
        public static final int zoom_buttons = 2131165362;
        public static final int tilt = 2131165344;
        public static final int up_arrow = 2131165358;
        public static final int left_arrow = 2131165263;
        public static final int right_arrow = 2131165317;
        public static final int down_arrow = 2131165243;
        public static final int animate = 2131165218;
        public static final int stop_animation = 2131165338;
        public static final int move_the_camera = 2131165287;
        public static final int zoom_in = 2131165364;
        public static final int zoom_out = 2131165365;
        public static final int rotate = 2131165318;
        public static final int scroll = 2131165333;
        public static final int layers_demo = 2131165261;
        public static final int terrain = 2131165341;
        public static final int scale = 2131165329;
        public static final int buttonScale = 2131165230;
        public static final int geocoder_demo = 2131165253;
        public static final int tips = 2131165348;
        public static final int camera_demo = 2131165232;
        public static final int camera_description = 2131165233;
        public static final int map_not_ready = 2131165282;
        public static final int reset_map = 2131165316;
        public static final int clear_map = 2131165237;
        public static final int satellite = 2131165328;
        public static final int normal = 2131165296;
        public static final int traffic = 2131165354;
        public static final int marker_demo = 2131165284;
        public static final int marker_description = 2131165285;
        public static final int layers_description = 2131165262;
        public static final int tap_instructions = 2131165340;
        public static final int transparency = 2131165355;
        public static final int default_info_window = 2131165241;
        public static final int custom_info_window = 2131165240;
        public static final int custom_info_contents = 2131165239;
        public static final int circle_demo = 2131165235;
        public static final int circle_description = 2131165236;
        public static final int fill_color = 2131165251;
        public static final int fill_stroke = 2131165252;
        public static final int stroke_width = 2131165339;
        public static final int width = 2131165361;
        public static final int polygon_demo = 2131165306;
        public static final int polygon_description = 2131165307;
        public static final int polyline_demo = 2131165308;
        public static final int polyline_description = 2131165309;
        public static final int properties_circle = 2131165312;
        public static final int properties_polygon = 2131165313;
        public static final int properties_polyline = 2131165314;
        public static final int uisettings_demo = 2131165356;
        public static final int uisettings_description = 2131165357;
        public static final int mapOption_demo = 2131165280;
        public static final int mapOption_description = 2131165281;
        public static final int tileoverlay_demo = 2131165342;
        public static final int tileoverlay_description = 2131165343;
        public static final int geocoder_description = 2131165254;
        public static final int offlinemap_demo = 2131165299;
        public static final int offlinemap_description = 2131165300;
        public static final int events_demo = 2131165248;
        public static final int events_description = 2131165249;
        public static final int groundoverlay_demo = 2131165257;
        public static final int groundoverlay_description = 2131165258;
        public static final int route_demo = 2131165319;
        public static final int route_description = 2131165320;
        public static final int busline_demo = 2131165228;
        public static final int busline_description = 2131165229;
        public static final int poikeywordsearch_demo = 2131165304;
        public static final int poikeywordsearch_description = 2131165305;
        public static final int poiaroundsearch_demo = 2131165302;
        public static final int poiaroundsearch_description = 2131165303;
        public static final int locationsource_demo = 2131165277;
        public static final int locationsource_description = 2131165278;
        public static final int screenshot_demo = 2131165331;
        public static final int screenshot_description = 2131165332;
        public static final int locationGPS_demo = 2131165271;
        public static final int locationGPS_description = 2131165272;
        public static final int locationNetwork_demo = 2131165273;
        public static final int locationNetwork_description = 2131165274;
        public static final int locationSensorGPS_demo = 2131165275;
        public static final int error_key = 2131165245;
        public static final int error_network = 2131165246;
        public static final int error_other = 2131165247;
        public static final int locationSensorGPS_demo_description = 2131165276;
        public static final int basic_description = 2131165222;
        public static final int no_demos = 2131165292;
        public static final int no_result = 2131165293;
        public static final int bottom_left = 2131165226;
        public static final int bottom_center = 2131165225;
        public static final int bottom_right = 2131165227;
        public static final int sa_mac_address = 2131165323;
        public static final int sa_search = 2131165324;
        public static final int sa_tip = 2131165327;
        public static final int sa_confirm_share = 2131165321;
        public static final int sa_searching = 2131165325;
        public static final int sa_exit = 2131165322;
        public static final int sa_share = 2131165326;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296267;
        public static final int AppTheme = 2131296429;
        public static final int SlidingMenuTheme = 2131296478;
        public static final int AudioDialogTheme = 2131296430;
        public static final int CustomDialogTheme = 2131296476;
        public static final int ShareApkDialogTheme = 2131296477;
    }

    public static final class layout {
        public static final int audio_recorder = 2130903067;
        public static final int keyboard = 2130903070;
        public static final int map_custom_info_window = 2130903073;
        public static final int nfcard = 2130903074;
        public static final int screenlock_login_layout2 = 2130903091;
        public static final int screenlock_reset_lock_layout = 2130903092;
        public static final int scan_zxing_capture = 2130903090;
        public static final int share_apk_activity = 2130903096;
        public static final int share_apk_device_list_item = 2130903097;
    }
}
