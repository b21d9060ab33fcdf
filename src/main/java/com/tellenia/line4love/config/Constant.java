package com.tellenia.line4love.config;

/**
 * Server address and shared settings. Every request goes to getServer() + "/" + Module + "/" + action.
 */
public class Constant {

    /**
     * Base address of the content server, read from the "line4love.server" setting so that a run
     * points it at the server on this machine.
     */
    public static String getServer() {
        return System.getProperty("line4love.server", "http://127.0.0.1:8765");
    }

    public static final String Module = "line4love";

    // Radius handed to BlurTransformation for the cover images.
    public static final int blur_effect_number = 20;

    // Folder under external storage where chapter audio is saved; it ends in a separator.
    public static final String default_download_local_folder = "line4love/";
}
