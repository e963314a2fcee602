package com.example.smarthomesecurity;

/**
 * Static accessors for Android resources referenced by the application code.
 */
public final class R {

    private R() {
        // Prevent instantiation.
    }

    /**
     * R.layout resource identifiers.
     */
    public static final class layout {

        private layout() {
            // Prevent instantiation.
        }

        public static int activity_account = 2131492892;
        public static int activity_app_lock = 2131492893;
        public static int activity_devices = 2131492894;
        public static int activity_history = 2131492895;
        public static int activity_hub_selection = 2131492896;
        public static int activity_main = 2131492897;
        public static int activity_module_selection = 2131492898;
        public static int activity_sensor_detail = 2131492899;
        public static int activity_smart_home_landing = 2131492900;
        public static int activity_smart_home_manage = 2131492901;
        public static int activity_smart_home_provision = 2131492902;
        public static int activity_smart_home_rooms = 2131492903;
        public static int activity_tc = 2131492904;
        public static int activity_wifi_config = 2131492905;
        public static int item_dashboard_sensor = 2131492923;
        public static int item_device = 2131492924;
        public static int item_device_card = 2131492925;
        public static int item_hub_card = 2131492926;
        public static int item_log_card = 2131492927;
        public static int item_sensor_card = 2131492928;
        public static int item_video_reel = 2131492929;
        public static int layout_settings_menu = 2131492930;
    }

    /**
     * R.id resource identifiers.
     */
    public static final class id {

        private id() {
            // Prevent instantiation.
        }

        public static int btnAccountSettings = 2131296354;
        public static int btnAddHub = 2131296355;
        public static int btnAddRemote = 2131296356;
        public static int btnAddSensor = 2131296357;
        public static int btnAddSmartRoom = 2131296358;
        public static int btnArm = 2131296359;
        public static int btnBack = 2131296360;
        public static int btnBackspace = 2131296361;
        public static int btnBiometric = 2131296362;
        public static int btnCancelAnim = 2131296363;
        public static int btnConnect = 2131296364;
        public static int btnContinue = 2131296365;
        public static int btnDelRemotes = 2131296366;
        public static int btnDelSensors = 2131296367;
        public static int btnDelete = 2131296368;
        public static int btnDevices = 2131296369;
        public static int btnDisarm = 2131296370;
        public static int btnEditIcon = 2131296371;
        public static int btnEditPhones = 2131296372;
        public static int btnExploreRooms = 2131296373;
        public static int btnExploreSmartHome = 2131296374;
        public static int btnFactoryReset = 2131296375;
        public static int btnFindAavaazDevice = 2131296376;
        public static int btnFindAavaazDevices = 2131296377;
        public static int btnHistory = 2131296378;
        public static int btnLandingAddRoom = 2131296379;
        public static int btnManageBack = 2131296380;
        public static int btnManualRefresh = 2131296381;
        public static int btnModuleAccount = 2131296382;
        public static int btnModuleInfo = 2131296383;
        public static int btnPanic = 2131296384;
        public static int btnProvisionBack = 2131296385;
        public static int btnRefresh = 2131296386;
        public static int btnRefreshHubQuickViews = 2131296387;
        public static int btnRefreshSmartHome = 2131296388;
        public static int btnRegisterSmartDevice = 2131296389;
        public static int btnRoomsBack = 2131296390;
        public static int btnSaveHomeWifi = 2131296391;
        public static int btnSavePhones = 2131296392;
        public static int btnSaveProfile = 2131296393;
        public static int btnSaveWifi = 2131296394;
        public static int btnSettings = 2131296395;
        public static int btnSmartHomeApiSettings = 2131296396;
        public static int btnSmartHomeFamily = 2131296397;
        public static int btnSmartNotifications = 2131296398;
        public static int btnStopAlarmOverlay = 2131296399;
        public static int btnStopPair = 2131296400;
        public static int btnSwitchModule = 2131296401;
        public static int btnSyncCloud = 2131296402;
        public static int btnUploadPhoto = 2131296403;
        public static int btnViewDashboardKeepSiren = 2131296404;
        public static int btnViewSensorsKeepSiren = 2131296405;
        public static int cardBorderWrapper = 2131296410;
        public static int cardSecurityModule = 2131296411;
        public static int cardSmartHomeModule = 2131296412;
        public static int cardStatusPill = 2131296413;
        public static int containerWired1 = 2131296437;
        public static int containerWired2 = 2131296438;
        public static int deviceListContainer = 2131296463;
        public static int dot1 = 2131296472;
        public static int dot2 = 2131296473;
        public static int dot3 = 2131296474;
        public static int dot4 = 2131296475;
        public static int favoriteSwitchList = 2131296501;
        public static int gridDashboardSensors = 2131296528;
        public static int gridRemotes = 2131296529;
        public static int gridSensors = 2131296530;
        public static int headerBg = 2131296534;
        public static int hubQuickViewContainer = 2131296541;
        public static int iconContainer = 2131296543;
        public static int iconEdit = 2131296544;
        public static int imgHeaderLogo = 2131296550;
        public static int imgHubStatus = 2131296551;
        public static int imgIcon = 2131296552;
        public static int imgLockIcon = 2131296553;
        public static int imgLogIcon = 2131296554;
        public static int imgLoginLogo = 2131296555;
        public static int imgProfile = 2131296556;
        public static int imgPulse = 2131296557;
        public static int imgSensorIcon = 2131296558;
        public static int imgShield = 2131296559;
        public static int inpDeviceId = 2131296564;
        public static int inpEmail = 2131296565;
        public static int inpMobile = 2131296566;
        public static int inpName = 2131296567;
        public static int inpPass = 2131296568;
        public static int inpSsid = 2131296569;
        public static int inputHomeWifiPassword = 2131296570;
        public static int inputHomeWifiSsid = 2131296571;
        public static int inputProvisionedDeviceName = 2131296572;
        public static int ivAlarmPulse = 2131296577;
        public static int ivChildBird = 2131296578;
        public static int ivMotherBird = 2131296579;
        public static int ivPulseRing = 2131296580;
        public static int ivScanner = 2131296581;
        public static int ivSuccess = 2131296582;
        public static int ivVortex = 2131296583;
        public static int layoutAlarmOverlay = 2131296588;
        public static int layoutAnimation = 2131296589;
        public static int layoutBottomButtons = 2131296590;
        public static int layoutDashboard = 2131296591;
        public static int layoutDeleteAnim = 2131296592;
        public static int layoutLogin = 2131296593;
        public static int layoutSensorCard = 2131296594;
        public static int listHubs = 2131296601;
        public static int menuDevices = 2131296630;
        public static int menuLogout = 2131296631;
        public static int menuLogs = 2131296632;
        public static int menuWifi = 2131296633;
        public static int name1 = 2131296668;
        public static int name2 = 2131296669;
        public static int name3 = 2131296670;
        public static int name4 = 2131296671;
        public static int name5 = 2131296672;
        public static int nearbyAavaazDeviceList = 2131296680;
        public static int phone1 = 2131296723;
        public static int phone2 = 2131296724;
        public static int phone3 = 2131296725;
        public static int phone4 = 2131296726;
        public static int phone5 = 2131296727;
        public static int progressBarTc = 2131296732;
        public static int quickViewSection = 2131296735;
        public static int recyclerLogs = 2131296739;
        public static int s1_delete = 2131296748;
        public static int s1_edit = 2131296749;
        public static int s1_icon = 2131296750;
        public static int s1_text = 2131296751;
        public static int sceneAway = 2131296756;
        public static int sceneGoodMorning = 2131296757;
        public static int sceneGoodNight = 2131296758;
        public static int sceneMovie = 2131296759;
        public static int scrollHubQuickViews = 2131296762;
        public static int sectionRooms = 2131296777;
        public static int smartHomeDeviceList = 2131296791;
        public static int smartHomeManageScroll = 2131296792;
        public static int smartHomeRoomList = 2131296793;
        public static int smartHomeScroll = 2131296794;
        public static int smartLivingRoomList = 2131296795;
        public static int swipeRefreshDashboard = 2131296824;
        public static int swipeRefreshHistory = 2131296825;
        public static int switchAgree = 2131296826;
        public static int switchBypass = 2131296827;
        public static int tvAppTitle = 2131296874;
        public static int tvSubTitle = 2131296875;
        public static int tvSubtitle = 2131296876;
        public static int tvTitle = 2131296877;
        public static int txtAlarmMsg = 2131296878;
        public static int txtAnimStatus = 2131296879;
        public static int txtBypassedTag = 2131296880;
        public static int txtConnectionStatus = 2131296881;
        public static int txtCounts = 2131296882;
        public static int txtCurrentId = 2131296883;
        public static int txtCurrentState = 2131296884;
        public static int txtDeleteStatus = 2131296885;
        public static int txtDeleteStatus2 = 2131296886;
        public static int txtEmptyLogs = 2131296887;
        public static int txtFavoriteCount = 2131296888;
        public static int txtGsmSignal = 2131296889;
        public static int txtHubId = 2131296890;
        public static int txtHubName = 2131296891;
        public static int txtHubQuickViewCount = 2131296892;
        public static int txtHubQuickViewSubtitle = 2131296893;
        public static int txtId = 2131296894;
        public static int txtLiveStatus = 2131296895;
        public static int txtLogMessage = 2131296896;
        public static int txtLogTime = 2131296897;
        public static int txtLogs = 2131296898;
        public static int txtName = 2131296899;
        public static int txtNoHubs = 2131296900;
        public static int txtOnlineStatus = 2131296901;
        public static int txtPageTitle = 2131296902;
        public static int txtProvisionStatus = 2131296903;
        public static int txtRoomCount = 2131296904;
        public static int txtSavedHomeNetwork = 2131296905;
        public static int txtSelectedRoom = 2131296906;
        public static int txtSelectedRoomName = 2131296907;
        public static int txtSelectedRoomSubtitle = 2131296908;
        public static int txtSensorEmoji = 2131296909;
        public static int txtSensorName = 2131296910;
        public static int txtSmartHomeApiStatus = 2131296911;
        public static int txtSmartHomeLocalStatus = 2131296912;
        public static int txtSmartHomeSwitchesCount = 2131296913;
        public static int txtStatus = 2131296914;
        public static int txtTcContent = 2131296915;
        public static int txtTimer = 2131296916;
        public static int txtVideoDesc = 2131296917;
        public static int txtVideoTitle = 2131296918;
        public static int videoProgressBar = 2131296925;
        public static int videoView = 2131296926;
        public static int viewIndicator = 2131296927;
        public static int viewStatusLine = 2131296928;
    }

    /**
     * R.drawable resource identifiers.
     */
    public static final class drawable {

        private drawable() {
            // Prevent instantiation.
        }

        public static int bg_card_modern = 2131230842;
        public static int bg_gemini = 2131230843;
        public static int bg_gradient = 2131230844;
        public static int bg_input_modern = 2131230845;
        public static int bg_pill_button = 2131230846;
        public static int bg_smart_chip = 2131230847;
        public static int bg_smart_hero = 2131230848;
        public static int bg_smart_icon_blue = 2131230849;
        public static int bg_smart_icon_mint = 2131230850;
        public static int bg_smart_icon_peach = 2131230851;
        public static int bg_tech = 2131230852;
        public static int btn_cyber_primary = 2131230857;
        public static int btn_gradient = 2131230858;
        public static int btn_royal = 2131230863;
        public static int card_background = 2131230864;
        public static int card_glass = 2131230865;
        public static int card_tech_light = 2131230866;
        public static int circle_shape = 2131230867;
        public static int front_door_color_icon = 2131230875;
        public static int ic_alert = 2131230876;
        public static int ic_door = 2131230880;
        public static int ic_drawer = 2131230881;
        public static int ic_gear_hd = 2131230882;
        public static int ic_hub = 2131230883;
        public static int ic_launcher_background = 2131230885;
        public static int ic_launcher_foreground = 2131230886;
        public static int ic_lock_open = 2131230887;
        public static int ic_motion = 2131230891;
        public static int ic_safe = 2131230896;
        public static int ic_sensor_hd = 2131230898;
        public static int ic_shield = 2131230899;
        public static int ic_sms = 2131230900;
        public static int ic_window = 2131230901;
        public static int ic_wireless = 2131230902;
        public static int input_cyber = 2131230903;
        public static int panel_cyber = 2131230975;
        public static int shape_circle_empty = 2131230976;
        public static int shape_circle_filled = 2131230977;
        public static int shape_ring = 2131230978;
    }

    /**
     * R.string resource identifiers.
     */
    public static final class string {

        private string() {
            // Prevent instantiation.
        }

        public static int app_name = 2131820572;
    }

    /**
     * R.mipmap resource identifiers.
     */
    public static final class mipmap {

        private mipmap() {
            // Prevent instantiation.
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    /**
     * R.color resource identifiers.
     */
    public static final class color {

        private color() {
            // Prevent instantiation.
        }

        public static int accent_green = 2131099673;
        public static int accent_red = 2131099676;
        public static int app_background = 2131099679;
        public static int bg_app = 2131099684;
        public static int bg_card = 2131099685;
        public static int bg_card_pressed = 2131099686;
        public static int bg_input = 2131099687;
        public static int black = 2131099689;
        public static int card_background = 2131099698;
        public static int card_stroke = 2131099699;
        public static int danger = 2131099704;
        public static int gemini_accent = 2131099751;
        public static int gemini_bg_end = 2131099752;
        public static int gemini_bg_start = 2131099753;
        public static int gemini_primary = 2131099754;
        public static int gemini_secondary = 2131099755;
        public static int glass_panel = 2131099756;
        public static int glass_stroke = 2131099757;
        public static int glass_surface = 2131099758;
        public static int gold = 2131099759;
        public static int ic_launcher_background = 2131099762;
        public static int input_background = 2131099763;
        public static int neon_cyan = 2131100415;
        public static int neon_cyan_dim = 2131100416;
        public static int neon_green = 2131100417;
        public static int neon_red = 2131100418;
        public static int primary_blue = 2131100421;
        public static int primary_dark = 2131100422;
        public static int primary_gold = 2131100425;
        public static int purple = 2131100432;
        public static int purple_200 = 2131100433;
        public static int purple_500 = 2131100434;
        public static int purple_700 = 2131100435;
        public static int shadow_start = 2131100442;
        public static int stroke_light = 2131100443;
        public static int success = 2131100444;
        public static int teal_200 = 2131100451;
        public static int teal_700 = 2131100452;
        public static int tech_bg_end = 2131100453;
        public static int tech_bg_start = 2131100454;
        public static int text_accent = 2131100455;
        public static int text_card_primary = 2131100456;
        public static int text_card_secondary = 2131100457;
        public static int text_hint = 2131100458;
        public static int text_page_subtitle = 2131100459;
        public static int text_page_title = 2131100460;
        public static int text_primary = 2131100461;
        public static int text_secondary = 2131100462;
        public static int transparent = 2131100465;
        public static int warning = 2131100466;
        public static int white = 2131100467;
    }

    /**
     * R.style resource identifiers.
     */
    public static final class style {

        private style() {
            // Prevent instantiation.
        }

        public static int Base_Theme_smarthomesecurity = 2131886200;
        public static int PinButtonStyle = 2131886391;
        public static int Theme_SmartHomeSecurity = 2131886707;
    }

    /**
     * R.xml resource identifiers.
     */
    public static final class xml {

        private xml() {
            // Prevent instantiation.
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
    }
}
