/*
 * Renders every line of the ART table to a PNG drawable and then writes a one-entry Lottie zip,
 * all with paths relative to the working directory, so it must be run from the module root with
 * the target folders already present. Each line is parsed, sized from its height and word, painted
 * as one rounded shape with optional centred or cut-out text, and written before the next line is
 * read. A malformed line throws and stops the run, so later PNGs and the zip are not written.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

/**
 * Writes the app's placeholder art: one solid shape a drawable (a pill, or a circle when square),
 * its colour telling things and states apart, with a short word on it for a button that shows no
 * text; and hand_guide.zip, a Lottie composition of one solid circle. Development time only:
 *
 *   java tools/PlaceholderArt.java
 *
 * Each ART line: name, colour (RRGGBB), word (- for none, # for a plain square; ~Word cuts the word
 * out, for an icon that the code tints), height in dp (the width fits the word);
 * PNGs go to src/main/res/drawable (mdpi, so 1 px is 1 dp).
 */
public class PlaceholderArt {
    /**
     * Fields are split on single spaces, so a word must not contain a space or it shifts the
     * height out of the fourth field.
     */
    static final String ART = """
        ic_translate_logo 0165FE Tr 24
        ic_dictionary_copy 2E7D32 Copy 24
        ic_dictionary_share 6A1B9A Share 24
        ic_dictionary_speak E65100 Speak 24
        ic_dictionary_speech C62828 Mic 24
        ic_dictionary_scan 00838F Scan 24
        ic_dictionary_send 0165FE Send 24
        ic_retry AD1457 Retry 24
        ic_download_completed 43A047 Done 32
        ic_video_feature 5E35B1 Video 24
        ic_vip_introduce_logo FFB300 VIP 32
        ic_dictionary_result_back 37474F Back 24
        ic_dictionary_result_copy 2E7D32 ~Copy 24
        ic_dictionary_result_speak E65100 ~Speak 24
        ic_dictionary_result_open 37474F ~Open 24
        ic_dictionary_result_unstar BDBDBD Save 24
        ic_dictionary_history_star FFB300 Saved 24
        ic_tab_chat_selected 0165FE Chat 28
        ic_tab_chat_unselected C5D9FF Chat 28
        ic_tab_live_selected 2E7D32 Live 28
        ic_tab_live_unselected C8E6C9 Live 28
        ic_tab_me_selected 6A1B9A Me 28
        ic_tab_me_unselected E1BEE7 Me 28
        icon_back_trans_web 37474F ~Back 24
        icon_forward_trans_web 0277BD Next 24
        icon_share_trans_web 6A1B9A Share 24
        icon_language_trans_web 00838F Lang 24
        icon_refresh_trans_web E65100 ~Reload 24
        ic_copy_contrast 2E7D32 Copy 24
        ic_contrast_edit 0277BD ~Edit 24
        ic_done 43A047 ~Done 24
        lang_ic_add_language 0165FE Multi 24
        lang_ic_language_multi_commit 43A047 OK 24
        lang_ic_download 0277BD Get 24
        lang_ic_selected 43A047 On 24
        ot_ic_cloud_download 0165FE Get 24
        ot_ic_delete_offline C62828 Del 24
        ic_lock_screen_up FFB300 Up 24
        ic_lock_screen_enter_detail 4FC3F7 Open 24
        ic_lock_screen_paraphrase_unchecked ECEFF1 Mean 24
        ic_lock_screen_paraphrase_checked FFDD10 Mean 24
        ic_lock_screen_word_un_favorite ECEFF1 Save 24
        ic_lock_screen_word_favorited FF7043 Saved 24
        ic_lock_screen_guide 80CBC4 - 24
        icon_lock_screen_compliment FFDD10 - 100
        lock_screen_2 2D3A4A # 64
        lock_screen_word_record_bg 81D4FA # 120
        ../mipmap/ic_lock_screen_word_empty_bg E0E0E0 # 120
        ic_default_header D8D8D8 - 138
        ic_guide_hand FFFFFF - 48
        ic_how_to_use 0165FE Help 24
        ic_purchased_vip FFC107 VIP 24
        ic_live_mode_simple 0165FE - 32
        ic_live_mode_general 2E7D32 - 32
        ic_live_mode_speech E65100 - 32
        ic_settings_offline 0165FE - 24
        ic_settings_collected FFB300 - 24
        ic_settings_notification E65100 - 24
        ic_lockscren_word 37474F - 24
        ic_settings_privacy 00838F - 24
        ic_settings_share 6A1B9A - 24
        ic_settings_score C62828 - 24
        ic_settings_upgrade 43A047 - 24
        ic_right_arrow2 A1A1A1 > 16
        ic_take_picture FFFFFF Shoot 40
        ic_take_picture_restart 1E88E5 Again 40
        ic_gallery_picker2 5E35B1 Photos 32
        ic_save_img 43A047 Save 32
        ic_contrast 00838F Compare 32
        ic_torch_on FFEB3B Light 32
        ic_torch_off 9E9E9E Light 32
        float_state_idle_left 0165FE Tap 48
        float_state_idle_right 0165FE Tap 48
        float_state_static_clipboard 34C759 Clip 48
        float_state_static_light 4DA3FF Menu 48
        float_state_working_detecting FFA500 Wait 48
        float_state_working_find_location FF7043 Find 48
        float_state_highlight FFD60A Look 48
        ic_notification_open 34C759 On 24
        ic_notification_close 9E9E9E Close 24
        ic_notify_icon 3D7BFF - 24
        ic_notification_icon 00838F - 24
        ic_notification_camera 3D7BFF Camera 24
        ic_notification_setting 00838F Settings 24
        dictionary_circle 0165FE - 6
        """;

    public static void main(String[] args) throws Exception {
        // strip drops the text block's trailing newline, so the split yields no empty last line to
        // parse.
        for (String line : ART.strip().split("\n")) {
            String[] a = line.trim().split(" ");
            int h = Integer.parseInt(a[3]);
            // Six hex digits carry no alpha, so Color(int) gives an opaque fill.
            Color fill = new Color(Integer.parseInt(a[1], 16));
            // The font scales with height but never drops below 10 pt: h=24 gives 24*11/24=11,
            // h=48 gives 22, and h=6 gives 2, which is raised to 10.
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h * 11 / 24));
            // The width depends on the text's measured width, so a throwaway 1x1 graphics context
            // supplies font metrics before the real image exists.
            Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            String text = a[2].replace("~", "");
            // A ~ word still counts as a word; only - and # draw no text.
            boolean word = !a[2].equals("-") && !a[2].equals("#");
            // Textless shapes are h by h, and a worded one is at least h wide, growing to the text
            // width plus 6 px of padding, so short words stay circles and longer ones become
            // pills.
            int w = !word ? h : Math.max(h, probe.getFontMetrics(font).stringWidth(text) + 6);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(fill);
            // An arc equal to h rounds both ends fully, giving a pill, or a circle when w equals
            // h; # passes 0 and gets square corners.
            g.fillRoundRect(0, 0, w, h, a[2].equals("#") ? 0 : h, a[2].equals("#") ? 0 : h);
            if (word) {
                // Dark text on a light shape, white on a dark one.
                double light = 0.299 * fill.getRed() + 0.587 * fill.getGreen() + 0.114 * fill.getBlue();
                // Perceived brightness picks the ink: FFDD10 gives about 208, above 150, so the
                // text is dark, while 0165FE gives about 89, so it is white.
                g.setColor(light > 150 ? new Color(0x222222) : Color.WHITE);
                // With DstOut the glyphs erase the fill's alpha where they fall, leaving
                // see-through letters, and the ink colour chosen above no longer shows.
                if (a[2].startsWith("~")) g.setComposite(AlphaComposite.DstOut);
                g.setFont(font);
                FontMetrics m = g.getFontMetrics();
                // The x value centres the string's advance width, and the baseline (h + ascent -
                // descent) / 2 centres the glyph box vertically.
                g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
            }
            // The name is joined to the folder unchanged, so a name starting with ../mipmap/ lands
            // in res/mipmap instead of drawable.
            ImageIO.write(img, "png", new File("src/main/res/drawable/" + a[0] + ".png"));
        }
        // The hand guide: the plainest Lottie composition, one white circle on a 100x100 frame.
        String lottie = "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":100,\"h\":100,\"layers\":[{\"ty\":4,"
            + "\"ind\":1,\"ip\":0,\"op\":30,\"st\":0,\"ks\":{\"o\":{\"a\":0,\"k\":100},\"r\":{\"a\":0,\"k\":0},"
            + "\"p\":{\"a\":0,\"k\":[50,50,0]},\"a\":{\"a\":0,\"k\":[0,0,0]},\"s\":{\"a\":0,\"k\":[100,100,100]}},"
            + "\"shapes\":[{\"ty\":\"el\",\"p\":{\"a\":0,\"k\":[0,0]},\"s\":{\"a\":0,\"k\":[48,48]}},"
            + "{\"ty\":\"fl\",\"c\":{\"a\":0,\"k\":[1,1,1,1]},\"o\":{\"a\":0,\"k\":100}}]}]}";
        // Closing the stream in try-with-resources finishes the open entry and writes the zip's
        // central directory; without the close the archive would be unreadable.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("src/main/assets/hand_guide.zip"))) {
            // The archive holds a single entry named data.json, which carries the composition.
            zip.putNextEntry(new ZipEntry("data.json"));
            // The JSON is ASCII, so its UTF-8 bytes match the characters one for one.
            zip.write(lottie.getBytes("UTF-8"));
        }
    }
}
