/*
 * Declares only static final String constants and one enum, with no logic. Each FIREBASE_LOG_
 * value is the constant's name after that prefix in lower case, each SELECT_CONTENT_ value follows
 * the same rule with its own prefix, and no two values in the class are equal. As compile-time
 * constants, the strings are copied into each class that uses them, so a changed value reaches
 * only the classes that are compiled again.
 */
package jp.co.raldetia.clipbox4Gp.util;

/**
 * Event names for analytics logging and the screen ids sent with select events.
 */
public class Constants {
    /**
     * Listed in alphabetical order of name and grouped by the first word after FIREBASE_LOG_,
     * which is also the first word of the value.
     */
    public static final String FIREBASE_LOG_AC_ALL_DE_SELECT = "ac_all_de_select";
    public static final String FIREBASE_LOG_AC_ALL_SELECT = "ac_all_select";
    public static final String FIREBASE_LOG_AC_COPY = "ac_copy";
    public static final String FIREBASE_LOG_AC_DELETE = "ac_delete";
    public static final String FIREBASE_LOG_AC_MOVE = "ac_move";
    /**
     * The mixed case in this name and in FIREBASE_LOG_AC_VtoM is not carried into the value, which
     * is all lower case.
     */
    public static final String FIREBASE_LOG_AC_MtoV = "ac_mtov";
    public static final String FIREBASE_LOG_AC_NEW_FOLDER = "ac_new_folder";
    public static final String FIREBASE_LOG_AC_PASSOFF = "ac_passoff";
    public static final String FIREBASE_LOG_AC_PASSON = "ac_passon";
    public static final String FIREBASE_LOG_AC_PROTECT = "ac_protect";
    public static final String FIREBASE_LOG_AC_RENAME = "ac_rename";
    public static final String FIREBASE_LOG_AC_UMPROTECT = "ac_umprotect";
    public static final String FIREBASE_LOG_AC_UNFREEZE = "ac_unfreeze";
    public static final String FIREBASE_LOG_AC_VtoM = "ac_vtom";
    /**
     * These four values start with add_bm_, so they do not share the bm_ start of the two values
     * that follow.
     */
    public static final String FIREBASE_LOG_ADD_BM_ADD = "add_bm_add";
    public static final String FIREBASE_LOG_ADD_BM_NEW_FOLDER = "add_bm_new_folder";
    public static final String FIREBASE_LOG_ADD_BM_TITLE = "add_bm_title";
    public static final String FIREBASE_LOG_ADD_BM_URL = "add_bm_url";
    /**
     * bm_move_here and bm_new_folder use the same wording as some mc_ and add_bm_ values, but each
     * is a distinct string.
     */
    public static final String FIREBASE_LOG_BM_MOVE_HERE = "bm_move_here";
    public static final String FIREBASE_LOG_BM_NEW_FOLDER = "bm_new_folder";
    public static final String FIREBASE_LOG_BR_ADDBOOKMARK = "br_addbookmark";
    public static final String FIREBASE_LOG_BR_BACK = "br_back";
    public static final String FIREBASE_LOG_BR_FOLDER = "br_folder";
    public static final String FIREBASE_LOG_BR_FORWARD = "br_forward";
    public static final String FIREBASE_LOG_BR_HOME = "br_home";
    public static final String FIREBASE_LOG_BR_RELOAD = "br_reload";
    public static final String FIREBASE_LOG_BR_RENAME = "br_rename";
    public static final String FIREBASE_LOG_BR_SEARCH = "br_search";
    public static final String FIREBASE_LOG_BR_URL = "br_url";
    public static final String FIREBASE_LOG_CLIP_NEW_FOLDER = "clip_new_folder";
    public static final String FIREBASE_LOG_CLIP_SELECT = "clip_select";
    public static final String FIREBASE_LOG_DL_ADD_BOOKMARK = "dl_add_bookmark";
    public static final String FIREBASE_LOG_DL_AREYOUOK = "dl_areyouok";
    public static final String FIREBASE_LOG_DL_CLIP = "dl_clip";
    public static final String FIREBASE_LOG_DL_NEW_FOLDER = "dl_new_folder";
    public static final String FIREBASE_LOG_DL_OPENLINK = "dl_openlink";
    public static final String FIREBASE_LOG_DL_REALLY = "dl_really";
    public static final String FIREBASE_LOG_DL_RELATION_FILE_CLIP = "dl_relation_file_clip";
    public static final String FIREBASE_LOG_DL_SELECT = "dl_select";
    public static final String FIREBASE_LOG_HELP_CONTACT = "help_contact";
    public static final String FIREBASE_LOG_HOME_CAMERAROLL = "home_cameraroll";
    public static final String FIREBASE_LOG_HOME_MY_COLLECTION = "home_my_collection";
    public static final String FIREBASE_LOG_MC_ACTION = "mc_action";
    public static final String FIREBASE_LOG_MC_COPY_HERE = "mc_copy_here";
    public static final String FIREBASE_LOG_MC_COPY_NEW_FOLDER = "mc_copy_new_folder";
    public static final String FIREBASE_LOG_MC_MOVE_HERE = "mc_move_here";
    public static final String FIREBASE_LOG_MC_MOVE_NEW_FOLDER = "mc_move_new_folder";
    public static final String FIREBASE_LOG_MC_STAR = "mc_star";
    public static final String FIREBASE_LOG_MC_UNFREEZ = "mc_unfreez";
    /**
     * set_cliphistory_all_delete sorts before set_clip_forced_stop because the underscore comes
     * after the letter H in character order.
     */
    public static final String FIREBASE_LOG_SET_CLIPHISTORY_ALL_DELETE = "set_cliphistory_all_delete";
    public static final String FIREBASE_LOG_SET_CLIP_FORCED_STOP = "set_clip_forced_stop";
    public static final String FIREBASE_LOG_SET_COOKIE_ALL_DELETE = "set_cookie_all_delete";
    public static final String FIREBASE_LOG_SET_FORCED_STOP = "set_forced_stop";
    public static final String FIREBASE_LOG_SET_FORWARD = "set_forward";
    public static final String FIREBASE_LOG_SET_HOME_PAGE = "set_home_page";
    public static final String FIREBASE_LOG_SET_INFORMATION = "set_information";
    public static final String FIREBASE_LOG_SET_PASSWORD_RESET = "set_password_reset";
    public static final String FIREBASE_LOG_SET_PASSWORD_SETTING = "set_password_setting";
    public static final String FIREBASE_LOG_SET_REWIND = "set_rewind";

    /**
     * This group keeps the same ordering and lower-case rule as the logging names, but its values
     * have no shared leading word.
     */
    public static final String SELECT_CONTENT_EXCEL_FROM_WHERE = "excel_from_where";
    public static final String SELECT_CONTENT_FILE_SELECT_SORT = "file_select_sort";
    /**
     * mtov_count and vtom_count use the same words, in lower case, as the ac_mtov and ac_vtom
     * event values.
     */
    public static final String SELECT_CONTENT_MTOV_COUNT = "mtov_count";
    public static final String SELECT_CONTENT_MUSIC_FROM_WHERE = "music_from_where";
    public static final String SELECT_CONTENT_PDF_FROM_WHERE = "pdf_from_where";
    public static final String SELECT_CONTENT_PHOTO_FROM_WHERE = "photo_from_where";
    public static final String SELECT_CONTENT_POWERPOINT_FROM_WHERE = "powerpoint_from_where";
    public static final String SELECT_CONTENT_SET_MUSIC_CONTINUOUS_PLAY = "set_music_continuous_play";
    public static final String SELECT_CONTENT_SET_MUSIC_ENDED_TIME_MEMORY = "set_music_ended_time_memory";
    public static final String SELECT_CONTENT_SET_REVIEW = "set_review";
    public static final String SELECT_CONTENT_SET_SEARCH_ENGINE = "set_search_engine";
    public static final String SELECT_CONTENT_SET_TIMER_SETTING = "set_timer_setting";
    public static final String SELECT_CONTENT_SET_VIDEO_CONTINUOUS_PLAY = "set_video_continuous_play";
    public static final String SELECT_CONTENT_SET_VIDEO_ENDED_TIME_MEMORY = "set_video_ended_time_memory";
    public static final String SELECT_CONTENT_SET_VIDEO_THUMBNAIL = "set_video_thumbnail";
    public static final String SELECT_CONTENT_TEXT_FROM_WHERE = "text_from_where";
    public static final String SELECT_CONTENT_TOOL_HELP = "tool_help";
    public static final String SELECT_CONTENT_TOOL_IN_APP_SEARCH = "tool_in_app_search";
    public static final String SELECT_CONTENT_TOOL_PASSWORD_INPUT = "tool_password_input";
    public static final String SELECT_CONTENT_TOOL_PASSWORD_LOCK = "tool_password_lock";
    public static final String SELECT_CONTENT_TOOL_SETTING = "tool_setting";
    public static final String SELECT_CONTENT_VIDEO_FROM_WHERE = "video_from_where";
    public static final String SELECT_CONTENT_VTOM_COUNT = "vtom_count";

    /**
     * Pairs each constant with a fixed id string, set once in the constructor.
     */
    public enum DisplayID {
        /**
         * The id is not derived from the constant name: name() gives MYCOLLECTION while getId()
         * gives my_collection, so the string has to come from getId().
         */
        MYCOLLECTION("my_collection"),
        /**
         * The id in_app_search differs from the tool_in_app_search value above, so the two strings
         * are not interchangeable.
         */
        IN_APP_SEARCH("in_app_search");

        /**
         * Final and set only in the constructor, so a constant's id cannot change at run time.
         */
        private final String id;

        DisplayID(String id) {
            this.id = id;
        }

        /**
         * Returns the stored string as given, without any conversion.
         */
        public String getId() {
            return id;
        }
    }
}
