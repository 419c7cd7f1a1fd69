/*
 * Gathers the app's color resource ids into one place as static constants. Each field copies an
 * int id from the generated R.color class, so callers can reference these colors through this
 * class. The values are resource ids, not ARGB colors: they must be resolved through the Android
 * resources (for example getColor on a Context or ContextCompat) before being used with a Paint or
 * view. The class is abstract and has no instance members, so it is only used through its static
 * fields.
 */
package unnamed;

public abstract class ColorRes {

    /* The floating color start */
    public static final int color_floating_failure_gray = R.color.color_floating_failure_gray;
    /**
     * Each id below matches the R.color entry with the same name, so renaming a color resource
     * requires updating the matching field here.
     */
    public static final int color_floating_failure_red = R.color.color_floating_failure_red;
    public static final int color_floating_translation = R.color.color_floating_translation;
    public static final int color_floating_translation_speech_default = R.color.color_floating_translation_speech_default;
    public static final int shape_remote_bg = R.color.shape_remote_bg;
    public static final int overlay_general_bg_color = R.color.overlay_general_bg_color;
    public static final int overlay_general_bg_dark_color = R.color.overlay_general_bg_dark_color;

    /**
     * Stands on its own rather than in the groups around it; its value is still just the R.color
     * id.
     */
    public static final int speech_highlight_color = R.color.speech_highlight_color;


    /**
     * The gt-prefixed group keeps the names of its resources unchanged, so a search for the
     * resource name finds both places.
     */
    public static final int gt_general_bg_color = R.color.gt_general_bg_color;
    public static final int gt_general_bg_dark_color = R.color.gt_general_bg_dark_color;
    public static final int gt_white = R.color.gt_white;
    public static final int gt_txt_color = R.color.gt_txt_color;
    public static final int gt_bg_color = R.color.gt_bg_color;
    public static final int gt_bg_stroke_color = R.color.gt_bg_stroke_color;
    public static final int gt_color_divider = R.color.gt_color_divider;
    public static final int gt_color_selected_item_text = R.color.gt_color_selected_item_text;
    public static final int gt_color_normal_item_text = R.color.gt_color_normal_item_text;
    public static final int gt_float_layout_bg_color = R.color.gt_float_layout_bg_color;
    public static final int gt_float_language_txt_color = R.color.gt_float_language_txt_color;
    public static final int gt_float_language_selected_p1 = R.color.gt_float_language_selected_p1;
    public static final int gt_float_language_selected_p2 = R.color.gt_float_language_selected_p2;
    public static final int gt_float_language_selected_p3 = R.color.gt_float_language_selected_p3;
    public static final int gt_language_dialog_bg = R.color.gt_language_dialog_bg;
    public static final int gt_language_title_color = R.color.gt_language_title_color;
    /**
     * These last ids follow the same pattern; a missing resource with one of these names makes the
     * class fail to compile.
     */
    public static final int colorRect = R.color.colorRect;
    public static final int vertical_line = R.color.vertical_line;
    public static final int gt_language_line = R.color.gt_language_line;
    public static final int round_menu_small_color = R.color.round_menu_small_color;
}
