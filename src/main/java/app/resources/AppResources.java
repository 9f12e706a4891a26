/*
 * Holds fixed integer identifiers grouped into nested classes by kind: layouts, ids, menus,
 * booleans, drawables, colors, dimensions, plurals and attributes. Styleable bundles attribute
 * identifiers into arrays and pairs each array with index constants naming its slots. Every holder
 * has only a private constructor, so the classes serve purely as namespaces. Each scalar constant
 * is a compile-time constant, which Java inlines into the code that reads it, so changing a value
 * here takes effect elsewhere only after that code is recompiled. Within each scalar holder,
 * values rise in step with the alphabetical order of the names, with gaps between some neighbours.
 */
package app.resources;

public final class AppResources {

    /**
     * Private so the outer holder cannot be instantiated; each nested class repeats the same
     * pattern.
     */
    private AppResources() {}

    /**
     * Seven layout constants, from auto_magnifying to menu_status_layout; no scalar constant in
     * any holder shares its value with another, so a value alone points to one entry.
     */
    public static final class Layout {
        public static final int auto_magnifying=2131427360;

        public static final int magnifying=2131427368;

        public static final int magnifying_loupe=2131427369;

        public static final int menu_item_button=2131427370;

        public static final int menu_status_icon=2131427371;

        public static final int menu_status_items=2131427372;

        public static final int menu_status_layout=2131427373;

        private Layout() {}
    }

    /**
     * A single identifier, btn, kept in its own holder apart from the layout and drawable values.
     */
    public static final class Id {
        public static final int btn=2131296260;

        private Id() {}
    }

    public static final class Menu {
        public static final int loupe_popup=2131493016;

        private Menu() {}
    }

    /**
     * These fields are int identifiers, not true or false values; reading one gives a number,
     * never the flag itself.
     */
    public static final class Bool {
        public static final int is_port=2131034139;

        public static final int is_screen_large=2131034140;

        public static final int is_screen_xlarge=2131034186;

        public static final int is_support_watcherclock_setting=2131034187;

        private Bool() {}
    }

    /**
     * Drawable identifiers, including size variants of one base name such as dongone_48px,
     * dongone_64px and dongone_96px, each a separate constant with its own value.
     */
    public static final class Drawable {
        public static final int ai_hori_portrait=2131230728;

        public static final int btn_download_s=2131230729;

        public static final int btn_quickstart_uc_s=2131230730;

        public static final int btn_setting_s=2131230731;

        public static final int btn_setting_s_04=2131230732;

        public static final int btn_textread_s=2131230733;

        public static final int bug_64px=2131230734;

        public static final int camera_48px=2131230735;

        public static final int camera_64px=2131230736;

        public static final int camera_img=2131230737;

        public static final int cat_hori_portrait=2131230738;

        public static final int catlamp=2131230739;

        public static final int check_48px=2131230740;

        public static final int check_64px=2131230741;

        public static final int control_off_64px=2131230742;

        public static final int control_on_64px=2131230743;

        public static final int dongone_48px=2131230744;

        public static final int dongone_64px=2131230745;

        public static final int dongone_96px=2131230746;

        public static final int dongtwo_48px=2131230747;

        public static final int dongtwo_64px=2131230748;

        public static final int dongtwo_96px=2131230749;

        public static final int ghost_img=2131230750;

        public static final int ic_arrow_down_float=2131230751;

        public static final int ic_button_background=2131230752;

        public static final int ic_warning_black_48dp=2131230753;

        public static final int iphone_200px_s=2131230754;

        public static final int iphone_210px_s=2131230755;

        public static final int iphone_240px_s=2131230756;

        public static final int iphone_429px_s=2131230757;

        public static final int iphone_500px_s=2131230758;

        public static final int iphone_512px_s=2131230759;

        public static final int iphone_600px_s=2131230760;

        public static final int no_install=2131230768;

        public static final int no_ucontrol=2131230770;

        public static final int no_wget=2131230771;

        public static final int puc_exp_basic_intro=2131230777;

        public static final int puc_exp_basic_text3=2131230778;

        public static final int real_sample=2131230783;

        public static final int sample_ucontrol=2131230785;

        public static final int scope=2131230897;

        public static final int seek_handle=2131230905;

        public static final int seek_handle_normal=2131230914;

        public static final int seek_handle_pressed=2131230925;

        public static final int setting=2131230926;

        public static final int setting_exp_basic_text1=2131230933;

        public static final int setting_exp_basic_text2=2131230934;

        public static final int setting_exp_basic_text3=2131230940;

        public static final int setting_exp_basic_text4=2131230941;

        public static final int setting_exp_basic_text5=2131230956;

        public static final int setting_exp_basic_text6=2131230957;

        public static final int setting_ghost=2131230958;

        public static final int setting_like_man=2131230959;

        public static final int setting_num_man=2131230966;

        public static final int setting_option_btn_0_bg=2131230967;

        public static final int setting_way_trace_man=2131230997;

        public static final int state_class=2131230998;

        public static final int state_sync=2131230999;

        public static final int talk_button_large=2131231000;

        public static final int thumb=2131231001;

        public static final int tool_bar=2131231002;

        public static final int tool_free=2131231003;

        public static final int tool_highlight=2131231004;

        public static final int tool_secret=2131231005;

        public static final int tool_text=2131231006;

        public static final int tool_write=2131231007;

        public static final int top_bar=2131231008;

        public static final int zoom_bar=2131231009;

        public static final int zoom_bar_down=2131231010;

        public static final int zoom_bar_up=2131231011;

        public static final int zoom_in=2131231019;

        public static final int zoom_out=2131231020;

        private Drawable() {}
    }

    /**
     * Color identifiers ascending from bg_popup to yellow; like the other scalar holders, each
     * field is an int key.
     */
    public static final class Color {
        public static final int bg_popup=2131099729;

        public static final int blue=2131099730;

        public static final int btn_normal=2131099731;

        public static final int btn_pressed=2131099732;

        public static final int color_sub_string=2131099733;

        public static final int dark_sub_symbol=2131099734;

        public static final int ever_sub_bg=2131099735;

        public static final int map_bg=2131099752;

        public static final int map_info_sub_bg=2131099753;

        public static final int parting_line_color=2131099754;

        public static final int popup_exp_title=2131099755;

        public static final int popup_tab_normal=2131099756;

        public static final int popup_tab_text_normal=2131099757;

        public static final int popup_tab_text_sel=2131099758;

        public static final int popup_tab_title=2131099759;

        public static final int red=2131099760;

        public static final int sub_setting=2131099761;

        public static final int title_bg=2131099762;

        public static final int white=2131099763;

        public static final int window_bg=2131099764;

        public static final int write_tool_bg=2131099765;

        public static final int yellow=2131099766;

        private Color() {}
    }

    public static final class Dimen {
        public static final int lc_zoom_bar_width=2131165417;

        public static final int lc_zoom_seek_height=2131165418;

        public static final int lc_zoom_seek_width=2131165419;

        public static final int preview_seek_height=2131165420;

        public static final int preview_seek_width=2131165421;

        public static final int seek_height=2131165422;

        public static final int seek_width=2131165423;

        public static final int zoom_bar_controller_bottom_padding=2131165424;

        public static final int zoom_bar_controller_side_padding=2131165425;

        public static final int zoom_bar_controller_top_padding=2131165426;

        public static final int zoom_bar_seek_margin=2131165427;

        public static final int zoom_bar_top_margin=2131165428;

        private Dimen() {}
    }

    public static final class Plurals {
        public static final int download_copies=2131558639;

        public static final int download_files=2131558640;

        public static final int download_preparing=2131558641;

        public static final int upload_cancelled=2131558642;

        public static final int upload_completed=2131558643;

        public static final int upload_copies=2131558751;

        public static final int upload_preparing=2131558752;

        private Plurals() {}
    }

    /**
     * Attribute identifiers; several of these values reappear as entries in the Styleable arrays,
     * which are read by slot position rather than by these names.
     */
    public static final class Attr {
        public static final int border_progress=2130903081;

        public static final int buffer_primary_progress=2130903169;

        public static final int checkbox=2130903171;

        public static final int checkbox_background=2130903172;

        public static final int checkbox_background_background=2130903173;

        public static final int checkbox_fail_background=2130903174;

        public static final int checkbox_fail_background_background=2130903175;

        public static final int checkbox_success_background=2130903176;

        public static final int checkbox_success_background_background=2130903177;

        public static final int controller_background=2130903178;

        public static final int controller_tool_bar_drawable=2130903179;

        public static final int controller_tool_bar_text_color=2130903180;

        public static final int default_embed=2130903196;

        public static final int ratio=2130903224;

        public static final int secondary_progress=2130903242;

        public static final int show_timeout=2130903253;

        public static final int td_bg_color=2130903316;

        private Attr() {}
    }

    /**
     * Each array lists attribute identifiers in ascending numeric order, and each Name_attr
     * constant is the zero-based slot of that attribute in the Name array, not the attribute's
     * identifier. Entries whose constant starts with android_ hold values absent from Attr; every
     * other slot holds a value taken from Attr.
     */
    public static final class Styleable {
        /**
         * Slot 0 equals Attr.secondary_progress and slot 1 equals Attr.show_timeout, matching the
         * two index constants below.
         */
        public static final int[] TDProgressBar = { 2130903242, 2130903253 };

        public static final int TDProgressBar_secondary_progress = 0;

        public static final int TDProgressBar_show_timeout = 1;

        /**
         * Five slots: the first three carry the android_ index constants, while slot 3 equals
         * Attr.border_progress and slot 4 equals Attr.ratio.
         */
        public static final int[] ProgressBar = { 16843068, 16843071, 16843072, 2130903081, 2130903224 };

        public static final int ProgressBar_border_progress = 3;

        public static final int ProgressBar_ratio = 4;

        /**
         * Index constants are declared out of slot order here: progressDrawable is slot 0,
         * minWidth slot 1 and minHeight slot 2, so rely on the number, not the declaration order.
         */
        public static final int ProgressBar_android_minWidth = 1;

        public static final int ProgressBar_android_minHeight = 2;

        public static final int ProgressBar_android_progressDrawable = 0;

        /**
         * Seven slots, all taken from Attr in ascending order; for example slot 4 equals
         * Attr.controller_background. Attr.checkbox_background and the attributes ending in
         * _background_background are not in this array, so no index constant exists for them.
         */
        public static final int[] TDVideoView = { 2130903169, 2130903171, 2130903174, 2130903176, 2130903178,
                        2130903179, 2130903180 };

        public static final int TDVideoView_buffer_primary_progress = 0;

        public static final int TDVideoView_controller_tool_bar_text_color = 6;

        public static final int TDVideoView_controller_tool_bar_drawable = 5;

        /**
         * One attribute can sit at different slots in different arrays: controller_background is
         * slot 4 here but slot 6 in TDVideoController, so an index constant is valid only for its
         * own array.
         */
        public static final int TDVideoView_controller_background = 4;

        public static final int TDVideoView_checkbox = 1;

        public static final int TDVideoView_checkbox_success_background = 3;

        public static final int TDVideoView_checkbox_fail_background = 2;

        /**
         * Ten slots: five android_ attributes first, then buffer_primary_progress,
         * controller_background, controller_tool_bar_drawable, controller_tool_bar_text_color and
         * td_bg_color from Attr at slots 5 to 9.
         */
        public static final int[] TDVideoController = { 16844082, 16844083, 16844095, 16844143, 16844144,
                        2130903169, 2130903178, 2130903179, 2130903180, 2130903316 };

        public static final int TDVideoController_android_font = 0;

        public static final int TDVideoController_android_fontWeight = 1;

        public static final int TDVideoController_android_fontStyle = 2;

        public static final int TDVideoController_android_ttcIndex = 3;

        public static final int TDVideoController_android_fontVariationSettings = 4;

        public static final int TDVideoController_buffer_primary_progress = 5;

        public static final int TDVideoController_controller_background = 6;

        public static final int TDVideoController_controller_tool_bar_drawable = 7;

        public static final int TDVideoController_controller_tool_bar_text_color = 8;

        public static final int TDVideoController_td_bg_color = 9;

        /**
         * Twelve slots, none taken from Attr; every position has a matching android_ index
         * constant.
         */
        public static final int[] Gradient = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
                        16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

        public static final int Gradient_android_startColor = 0;

        public static final int Gradient_android_endColor = 1;

        public static final int Gradient_android_type = 2;

        public static final int Gradient_android_centerX = 3;

        public static final int Gradient_android_centerY = 4;

        public static final int Gradient_android_gradientRadius = 5;

        /**
         * centerColor is slot 7 and tileMode is slot 6, the reverse of their declaration order;
         * each number follows the array position.
         */
        public static final int Gradient_android_centerColor = 7;

        public static final int Gradient_android_tileMode = 6;

        public static final int Gradient_android_startX = 8;

        public static final int Gradient_android_startY = 9;

        public static final int Gradient_android_endX = 10;

        public static final int Gradient_android_endY = 11;

        /**
         * Two slots, windowNoTitle at 0 and windowActionBar at 1; neither name carries the
         * android_ prefix, yet neither value appears in Attr.
         */
        public static final int[] Theme = { 16842838, 16843469 };

        public static final int Theme_windowNoTitle = 0;

        public static final int Theme_windowActionBar = 1;

        private Styleable() {}
    }
}
