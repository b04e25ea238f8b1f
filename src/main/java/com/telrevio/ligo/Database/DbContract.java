/*
 * Holds the table and column name constants that DbManager builds its create statements, inserts
 * and queries from, so every SQL string names tables and columns through one shared place. Each
 * nested class describes one table, and the private constructor keeps the outer class from being
 * instantiated.
 */
package com.telrevio.ligo.Database;

import android.provider.BaseColumns;

public final class DbContract {

    // Empty Constructor
    private DbContract() {
    }


    /**
     * Through BaseColumns each entry also inherits _ID and _COUNT, but the schema in DbManager
     * keys rows on COLUMN_ID, the plain "id" column, instead.
     */
    public static final class CategoryEntry implements BaseColumns {
        public static final String TABLE_NAME = "tblCategory";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TYPE_ID = "type_id";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_ICON = "icon";
    }

    public static final class ItemEntry implements BaseColumns {
        public static final String TABLE_NAME = "tblItem";
        public static final String COLUMN_ID = "id";
        /**
         * Holds a CategoryEntry COLUMN_ID value; DbManager filters items by it to list one
         * category's entries.
         */
        public static final String COLUMN_CATEGORY_ID = "category_id";
        public static final String COLUMN_ENGLISH = "english";
        public static final String COLUMN_KHMER = "khmer";
        public static final String COLUMN_PRONUNCIATION = "pronunciation";
        public static final String COLUMN_SOUND = "sound";
    }

    public static final class NormEntry implements BaseColumns {
        public static final String TABLE_NAME = "tblNorm";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_IMAGE = "image";
    }

    public static final class DataVersionEntry implements BaseColumns {
        public static final String TABLE_NAME = "tblDataVersion";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_VERSION = "version";
    }

}
