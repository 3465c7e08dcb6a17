package app.adapters;

import java.util.HashMap;
import java.util.Locale;

/**
 * The file-type icon of an attached file, by the extension of its name.
 */
public class FileExtensions {
    private static final HashMap<String, String> ICONS = new HashMap<String, String>();

    static {
        put("vmg_file_pdf", "pdf");
        put("vmg_file_doc", "doc", "docx", "odt", "rtf");
        put("vmg_file_xls", "xls", "xlsx", "ods", "csv");
        put("vmg_file_image", "jpg", "jpeg", "png", "gif", "bmp", "webp");
        put("vmg_file_archive", "zip", "rar", "7z", "gz", "tar");
        put("vmg_file_text", "txt", "log");
        put("vmg_file_audio", "mp3", "wav", "ogg", "m4a");
        put("vmg_file_video", "mp4", "avi", "mkv", "mov");
    }

    private static void put(String icon, String... extensions) {
        for (String extension : extensions) {
            ICONS.put(extension, icon);
        }
    }

    /**
     * The drawable name of the icon, e.g. "vmg_file_pdf" for "Отчёт.PDF"; "vmg_file_other" for an
     * unknown extension or a name without one.
     */
    public static String iconOf(String fileName) {
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        String icon = dot >= 0 ? ICONS.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
        return icon != null ? icon : "vmg_file_other";
    }
}
