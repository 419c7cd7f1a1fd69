/*
 * Styleable attribute tables for custom views. Each int array lists the attribute resource ids of
 * one view, and each scalar constant is an index into its own view's array.
 */
package unnamed;

public abstract class StyleableAttrs {
    public static final int CaptureButton_circle_color = 0;
    /**
     * Indices restart at zero for each view, so equal values such as MaxHeightScrollView_maxHeight
     * and MultiEditText_min_text_size are not interchangeable.
     */
    public static final int CircleProgressView_cpv_bgCircleColor = 0;
    /**
     * Each index must equal its attribute's position in the array. For example, cpv_progress is 1
     * and so selects the second id in CircleProgressView.
     */
    public static final int CircleProgressView_cpv_progress = 1;
    public static final int CircleProgressView_cpv_progressCircleColor = 2;
    public static final int CircleProgressView_cpv_strokeWidth = 3;
    public static final int FullscreenAttrs_fullscreenBackgroundColor = 0;
    public static final int FullscreenAttrs_fullscreenTextColor = 1;
    public static final int IconTextView_icon = 0;
    public static final int IconTextView_iconStartPadding = 1;
    public static final int IconTextView_iconTopPadding = 2;
    public static final int MaxHeightLLManager_manager_maxHeight = 0;
    public static final int MaxHeightScrollView_maxHeight = 0;
    public static final int MultiEditText_min_text_size = 0;
    /**
     * Reordering or adding ids in any array shifts the positions, so the matching index constants
     * have to change with it.
     */
    public static final int[] CaptureButton = new int[]{2130968857};
    public static final int[] CircleProgressView = new int[]{2130969003, 2130969004, 2130969005, 2130969006};
    public static final int[] FullscreenAttrs = new int[]{2130969203, 2130969204};
    public static final int[] IconTextView = new int[]{2130969258, 2130969264, 2130969267};
    public static final int[] MaxHeightLLManager = new int[]{2130969461};
    public static final int[] MaxHeightScrollView = new int[]{2130969518};
    public static final int[] MultiEditText = new int[]{2130969538};
}
