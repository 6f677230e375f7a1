package no.fenreza.android;

/** Automatic Android R Class
 * Declares stuff in the <app>/res/... folders in
 * a way that Java programmers can understand
 */
public final class R {
    public static final class styleable {
        /**  These attributes represent a range and provide labels for the extremities
         */
        public static final int RangeWidget_minValue = 0;

        public static final int RangeWidget_maxValue = 1;

        public static final int RangeWidget_minLabel = 2;

        public static final int RangeWidget_maxLabel = 3;

        /**  These attributes define the Theme colors and formatting
         */
        public static final int FenrezaTheme_HeadingColor = 0;

        public static final int FenrezaTheme_LabelColor = 1;

        public static final int FenrezaTheme_InputColor = 2;

        public static final int FenrezaTheme_HelpColor = 3;

        public static final int FenrezaTheme_AlertColor = 4;

        public static final int FenrezaTheme_BarBackground = 5;

        public static final int FenrezaTheme_BarTextColor = 6;

        public static final int FenrezaTheme_ListField = 7;

        public static final int FenrezaTheme_FieldTextColor = 8;

        public static final int FenrezaTheme_DialogBackground = 9;

        public static final int[] RangeWidget = {
               2130772280, 2130772281, 2130772282,
                   2130772283
        };

        public static final int[] FenrezaTheme = {
                2130772321, 2130772322, 2130772323,
                    2130772324, 2130772325, 2130772326,
                2130772327, 2130772328, 2130772329,
                    2130772330
        };
    }

    public static final class string {

        // Form functions
        public final static int fglib_form_invalid = 2131231049;

        public final static int fglib_unit_celcius = 2131231050;
        public final static int fglib_unit_day = 2131231051;
        public final static int fglib_unit_east = 2131231052;
        public final static int fglib_unit_fahren = 2131231053;
        public final static int fglib_unit_foot = 2131231054;
        public final static int fglib_unit_hour = 2131231055;
        public final static int fglib_unit_inch = 2131231056;
        public final static int fglib_unit_kelvin = 2131231057;
        public final static int fglib_unit_kmeter = 2131231058;
        public final static int fglib_unit_kmh = 2131231059;
        public final static int fglib_unit_knot = 2131231060;
        public final static int fglib_unit_meter = 2131231061;
        public final static int fglib_unit_mile = 2131231062;
        public final static int fglib_unit_min = 2131231063;
        public final static int fglib_unit_mmeter = 2131231064;
        public final static int fglib_unit_month = 2131231065;
        public final static int fglib_unit_mph = 2131231066;
        public final static int fglib_unit_ms = 2131231067;
        public final static int fglib_unit_msec = 2131231068;
        public final static int fglib_unit_naut = 2131231069;
        public final static int fglib_unit_north = 2131231070;
        public final static int fglib_unit_sec = 2131231071;
        public final static int fglib_unit_south = 2131231072;
        public final static int fglib_unit_west = 2131231073;
        public final static int fglib_unit_year = 2131231074;


        // Application R-string
        public final static int app_name = 2131231021;
        public final static int tlib_contextmenu = 2131231116;
        public final static int tlib_exitprompt = 2131231117;

        // Dialog prompts for save and restore confs
        public final static int tlib_no = 2131230965;
        public final static int tlib_yes = 2131230980;
        public final static int tlib_cancel = 2131230963;
        public final static int tlib_ok = 2131230966;
        public final static int tlib_conf_freset = 2131231109;
        public final static int tlib_conf_fresetprompt = 2131231110;
        public final static int tlib_conf_save = 2131231115;
        public final static int tlib_conf_saveprompt = 2131230964;
        public final static int tlib_conf_restore = 2131231113;
        public final static int tlib_conf_restoreprompt = 2131231114;
        public final static int tlib_conf_cancel = 2131231108;
        public final static int tlib_conf_backsave = 2131231107;
        // Messages for showing the configuration dialog
        public final static int tlib_conf_name = 2131231111;
        public final static int tlib_conf_options = 2131231112;

        // Log menu/activity
        public final static int tlib_log_delete = 2131231118;
        public final static int tlib_log_deletedone = 2131231119;
        public final static int tlib_log_deletefail = 2131231120;
        public final static int tlib_log_file = 2131231121;
        public final static int tlib_log_fileheader = 2131231122;
        public final static int tlib_log_filelimit = 2131231123;
        public final static int tlib_log_filesize = 2131231124;
        public final static int tlib_log_filetitle = 2131231125;
        public final static int tlib_log_level = 2131231126;
        public final static int tlib_log_logger = 2131231127;
        public final static int tlib_log_logtitle = 2131231128;
        public final static int tlib_log_persist = 2131231129;
        public final static int tlib_log_submit = 2131231130;
        public final static int tlib_log_submitdone = 2131231131;
        public final static int tlib_log_submitfail = 2131231132;
        public final static int tlib_log_submitmes = 2131231133;

        // Login
        public final static int tlib_session_cancel = 2131230967;
        public final static int tlib_session_demo = 2131230968;
        public final static int tlib_session_err401 = 2131230970;
        public final static int tlib_session_err402 = 2131230971;
        public final static int tlib_session_errcon = 2131230972;
        public final static int tlib_session_errunk = 2131230973;
        public final static int tlib_session_login = 2131230974;
        public final static int tlib_session_password = 2131230975;
        public final static int tlib_session_persist = 2131230976;
        public final static int tlib_session_url = 2131230977;
        public static final int tlib_session_username = 2131230978;
        public static final int tlib_session_err400 = 2131230969;
    }

    public static final class layout {
        // Form layouts
        public final static int fglib_action = 2130968633;
        public final static int fglib_checkbox = 2130968634;
        public final static int fglib_heading = 2130968635;
        public final static int fglib_info = 2130968636;
        public final static int fglib_infolabel = 2130968637;
        public final static int fglib_input = 2130968638;
        public final static int fglib_label = 2130968639;
        public final static int fglib_pagehead = 2130968640;
        public final static int fglib_pagesel = 2130968641;

        public static final int fglib_range = 2130968642;
        public static final int fglib_range_field = 2130968643;
        public final static int fglib_rawdata = 2130968644;
        public final static int fglib_tablehead = 2130968645;
        public final static int fglib_tablerow = 2130968646;

        public final static int fglib_timespan = 2130968647;

        // Frames, Views, Menus
        public final static int layout_fullscreen = 2130968649;
        public final static int menu_lineitem = 2130968651;
        public final static int menu_lineview = 2130968652;

        public static final int conf_config_view = 2130968630;

        public final static int dialog_button = 2130968631;
        public final static int dialog_prompt = 2130968632;
        public static final int session_login_view = 2130968693;
        public static final int session_wait_view = 2130968694;
    }
    
    public static final class id {

        // Form IDs
        public final static int form_timespan_hrs = 2131624211;
        public final static int form_heading = 2131624210;
        public final static int form_input = 2131624206;
        public final static int form_label = 2131623969;
        public final static int form_maxlabel = 2131624208;
        public final static int form = 2131624201;
        public final static int form_medlabel = 2131624209;
        public final static int form_timespan_min = 2131624212;
        public final static int form_minlabel = 2131624207;
        public final static int form_icon = 2131623968;

        public final static int form_value = 2131624205;
        public final static int form_timespan_sec = 2131624213;
        public final static int form_check = 2131624204;
        public final static int dialog_message = 2131624202;


        // Application R-ids
        public final static int action_settings = 2131623940;
        public final static int mainframe = 2131624214;

        // Session Login Dialog IDs
        public final static int session_demo = 2131623981;
        public final static int session_password = 2131624261;
        public final static int session_username = 2131624260;
        public final static int session_persist = 2131624262;

        // Common dialog interface
        public final static int dialog_buttongroup = 2131624203;
        public final static int cancel = 2131624186;
        public static final int progressBar = 2131624160;

        // Menu views
        public final static int menuview_switcher = 2131623975;
        public final static int menuview_label = 2131623974;
        public final static int menuview_group = 2131623973;
        public final static int menuitem_icon = 2131623971;
        public final static int menuitem_label = 2131623972;

        public static final int login_controls = 2131624291;
        public static final int session_login = 2131624263;
        public static final int status = 2131624272;

        public static final int prompt_exit_yes = 2131623980;
        public static final int prompt_exit_no = 2131623979;

    }


    public static final class dimen {
        public static final int InputText = 2131361831;
        public static final int LabelText = 2131361832;
        public static final int ButtonText = 2131361820;
        public static final int MarginMedium = 2131361836;
        public static final int MarginLarge = 2131361835;
        public static final int MarginSmall = 2131361837;
        public static final int SmallText = 2131361846;
        public static final int SubHeadingText = 2131361850;
        public static final int PageSideBorder = 2131361841;
        public static final int OuterFrame = 2131361840;
        public static final int LedStrokeWidth = 2131361833;
        public static final int HeadingText = 2131361829;
        public static final int TextSpace = 2131361851;

    }

    public static final class array {
        public static final int tlib_months = 2131296262;
        public static final int tlib_weekdays = 2131296263;
        public static final int tlib_ampm = 2131296270;
        public static final int tlib_logger_levels = 2131296271;

    }

    public static final class anim {
        public static final int fenreza_remove_in = 2131034122;
        public static final int fenreza_remove_out = 2131034123;
        public static final int fenreza_replace_in = 2131034124;
        public static final int fenreza_replace_out = 2131034125;
        public static final int fenreza_stack_in = 2131034126;
        public static final int fenreza_stack_out = 2131034127;

    }

}
