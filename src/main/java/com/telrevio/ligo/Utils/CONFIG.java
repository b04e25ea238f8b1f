package com.telrevio.ligo.Utils;

public final class CONFIG {

    /**
     * The server's address, from the system property ligo.api when it is set (as runs and tests
     * here do), else the address below; every endpoint constant is built from it.
     */
    private static final String API_URL = System.getProperty("ligo.api", "https://api.app-service.example");

    // Address URL api
    public static final String GET_NORMS_URL = API_URL + "/api/getNorms";
    /**
     * Each constant is a full endpoint; callers use them as they stand.
     */
    public static final String GET_NORMS_IMAGE_URL = API_URL + "/api/getImagesNorm";
    public static final String GET_CATEGORY_DATA_URL = API_URL + "/api/getCategoriesDiscover";
    public static final String GET_CATEGORY_IMAGE_URL = API_URL + "/api/getImagesDiscovery";
    public static final String FEEDBACK_URL = API_URL + "/feedback";
    public static final String GET_CATEGORY_LEARN_URL = API_URL + "/api/getCategoriesLearn";
    public static final String GET_CATEGORY_LEARN_IMAGE_URL = API_URL + "/api/getImagesLearn";
    /**
     * This one and the next end with a slash, so callers append a category value directly after
     * it.
     */
    public static final String GET_ITEM_SOUNDS_BY_CATEGORY_URL = API_URL + "/api/getItemSoundsByCategory/";
    public static final String GET_ITEMS_BY_CATEGORY_URL = API_URL + "/api/getItemsByCategory/";

    // Path to store image and sound
    public static final String IMAGE_FOLDER = "imageDir";
    /**
     * Matches the folder Android gives for IMAGE_FOLDER under this package, and has no trailing
     * slash.
     */
    public static final String IMAGE_PATH = "/data/data/com.telrevio.ligo/app_imageDir";
    public static final String SOUND_FOLDER = "soundDir";
    /**
     * Unlike IMAGE_PATH this ends with a slash, so a file name can be appended directly.
     */
    public static final String SOUND_PATH = "/data/data/com.telrevio.ligo/app_soundDir/";
}
