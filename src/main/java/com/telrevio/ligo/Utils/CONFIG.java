package com.telrevio.ligo.Utils;

public final class CONFIG {

    // Address URL api
    public static final String GET_NORMS_URL = "https://api.app-service.example/api/getNorms";
    /**
     * Each constant is a full endpoint; callers use them as they stand.
     */
    public static final String GET_NORMS_IMAGE_URL = "https://api.app-service.example/api/getImagesNorm";
    public static final String GET_CATEGORY_DATA_URL = "https://api.app-service.example/api/getCategoriesDiscover";
    public static final String GET_CATEGORY_IMAGE_URL = "https://api.app-service.example/api/getImagesDiscovery";
    public static final String FEEDBACK_URL = "https://api.app-service.example/feedback";
    public static final String GET_CATEGORY_LEARN_URL = "https://api.app-service.example/api/getCategoriesLearn";
    public static final String GET_CATEGORY_LEARN_IMAGE_URL = "https://api.app-service.example/api/getImagesLearn";
    /**
     * This one and the next end with a slash, so callers append a category value directly after
     * it.
     */
    public static final String GET_ITEM_SOUNDS_BY_CATEGORY_URL = "https://api.app-service.example/api/getItemSoundsByCategory/";
    public static final String GET_ITEMS_BY_CATEGORY_URL = "https://api.app-service.example/api/getItemsByCategory/";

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
