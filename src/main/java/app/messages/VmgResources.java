package app.messages;

/**
 * The names of the app's vmg_* drawables, one field each, for the VMG demo screen that lists
 * them all.
 */
public class VmgResources {
    public static final String vmg_preloader = "vmg_preloader";
    public static final String vmg_empty = "vmg_empty";
    public static final String vmg_menu_tick = "vmg_menu_tick";
    public static final String vmg_new_messages = "vmg_new_messages";
    public static final String vmg_forums_white = "vmg_forums_white";
    public static final String vmg_main_menu_item_marks_group = "vmg_main_menu_item_marks_group";
    public static final String vmg_context_menu_info = "vmg_context_menu_info";
    public static final String vmg_context_menu_complaint = "vmg_context_menu_complaint";
    public static final String vmg_context_menu_black_list = "vmg_context_menu_black_list";
}
