/*
 * Fixed integer ids for layout resources. Code that inflates a layout passes one of these values
 * in place of a name.
 */
package unnamed;

public abstract class LayoutIds {
    /**
     * These literals must match the ids assigned to the layouts in the resource table. The values
     * rise with gaps, so other layouts hold the ids in between.
     */
    public static final int gt_activity_translate_result = 2131558481;
    public static final int gt_float_language_dialog = 2131558482;
    public static final int gt_item_language = 2131558483;
    public static final int gt_language_dialog = 2131558484;
    public static final int gt_layout_language_changes = 2131558485;
    public static final int layout_content_edit = 2131558503;
    public static final int layout_content_view = 2131558504;
    public static final int layout_content_view_simple = 2131558505;
    public static final int layout_floating = 2131558507;
    public static final int layout_floating_menu = 2131558508;
    public static final int layout_rect_view = 2131558511;
    public static final int mp_layout_loading = 2131558535;
    public static final int video_subtitle_layout = 2131558607;
}
