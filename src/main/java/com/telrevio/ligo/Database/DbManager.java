/*
 * Stores the app's categories, phrase items and norms in a local SQLite file through
 * SQLiteOpenHelper, which opens or creates the file lazily on the first getReadableDatabase or
 * getWritableDatabase call and runs onCreate once to build the three tables. Callers fill tables
 * with the init methods and replace their contents with the update methods, which empty a table
 * before inserting again. Reads map each cursor row back to a model object by column position.
 * Each insert runs on its own with no surrounding transaction, so a failure midway leaves the rows
 * already written in place.
 */
package com.telrevio.ligo.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telrevio.ligo.Model.Category;
import com.telrevio.ligo.Model.DiscoverItemDetail;
import com.telrevio.ligo.Model.DoNDont;
import com.telrevio.ligo.Model.Item;
import com.telrevio.ligo.Model.LearnItem;

import java.util.ArrayList;

public class DbManager extends SQLiteOpenHelper {

    /**
     * The file name and schema version are handed to SQLiteOpenHelper, which compares the version
     * stored in the file with this one to decide whether onCreate or onUpgrade runs.
     */
    private static String dbName = "ligo.db";
    private static int version = 1;
    /**
     * Log tag set in the constructor from the simple class name, so every message from this helper
     * is tagged DbManager.
     */
    private String LOG;

    public DbManager(Context context) {
        // A null CursorFactory gives the default cursor type; nothing is opened here, the file is
        // only created or opened on the first database request.
        super(context, dbName, null, version);
        LOG = DbManager.class.getSimpleName();
        Log.i(LOG, "Load Constructor of " + dbName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; category id is an autoincrement
        // primary key, yet insertCategory always supplies it, so a repeated id makes that insert
        // fail.
        String SQL_CREATE_CATEGORIES_TABLE = "create table " + DbContract.CategoryEntry.TABLE_NAME + " (" +
                DbContract.CategoryEntry.COLUMN_ID + " integer primary key autoincrement, " +
                DbContract.CategoryEntry.COLUMN_TYPE_ID + " integer, " +
                DbContract.CategoryEntry.COLUMN_TITLE + " text, " +
                DbContract.CategoryEntry.COLUMN_ICON + " text" +
                ");";

        // The item table has no primary key or uniqueness rule, so two items with the same id, or
        // even identical rows, are both stored.
        String SQL_CREATE_ITEM_TABLE = "create table " + DbContract.ItemEntry.TABLE_NAME + " (" +
                DbContract.ItemEntry.COLUMN_ID + " integer, " +
                DbContract.ItemEntry.COLUMN_CATEGORY_ID + " integer, " +
                DbContract.ItemEntry.COLUMN_ENGLISH + " text, " +
                DbContract.ItemEntry.COLUMN_KHMER + " text, " +
                DbContract.ItemEntry.COLUMN_PRONUNCIATION + " text, " +
                DbContract.ItemEntry.COLUMN_SOUND + " text" +
                ");";

        String SQL_CREATE_NORM_TABLE = "create table " + DbContract.NormEntry.TABLE_NAME + " (" +
                DbContract.NormEntry.COLUMN_ID + " integer primary key autoincrement, " +
                DbContract.NormEntry.COLUMN_TITLE + " text, " +
                DbContract.NormEntry.COLUMN_TYPE + " integer, " +
                DbContract.NormEntry.COLUMN_DESCRIPTION + " text, " +
                DbContract.NormEntry.COLUMN_IMAGE + " text" +
                ");";

        // SQLiteOpenHelper runs onCreate inside a transaction, so if any of these statements
        // throws, none of the tables are kept and creation is tried again on the next open.
        db.execSQL(SQL_CREATE_CATEGORIES_TABLE);
        Log.i(LOG, "Executed SQL of Category");
        db.execSQL(SQL_CREATE_ITEM_TABLE);
        Log.i(LOG, "Executed SQL of Item");
        db.execSQL(SQL_CREATE_NORM_TABLE);
        Log.i(LOG, "Executed SQL of Norm");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /*** Start of Category Handling ***/
    private boolean insertCategory(Category category, SQLiteDatabase db) {
        // db.insert returns the new rowid or -1 when the row is rejected, so the boolean is false
        // only for a failed insert such as a duplicate id; the icon column receives the thumbnail
        // URL string.
        ContentValues row = new ContentValues();
        row.put(DbContract.CategoryEntry.COLUMN_ID, category.getId());
        row.put(DbContract.CategoryEntry.COLUMN_TYPE_ID, category.getType_id());
        row.put(DbContract.CategoryEntry.COLUMN_TITLE, category.getTitle());
        row.put(DbContract.CategoryEntry.COLUMN_ICON, category.getThumbnailUrl());
        long newId = db.insert(DbContract.CategoryEntry.TABLE_NAME, null, row);
        Log.i(LOG, "Inserted into Category");
        return newId > -1;
    }

    // Init Category to Db
    public boolean initCategory(Category[] categories) {
        Log.i(LOG, "Init db of Category");
        // Stops at the first rejected insert and returns false, leaving the earlier rows of this
        // batch in the table; an empty array inserts nothing and returns true. getWritableDatabase
        // is asked once per item, but after the first call SQLiteOpenHelper hands back its already
        // open database.
        for (Category category : categories) {
            boolean status = insertCategory(category, getWritableDatabase());
            if (!status) {
                return false;
            }
        }
        return true;
    }

    // Get all Categories from Db
    public ArrayList<Category> getAllCategories(int categoryType) {
        Log.i(LOG, "Get all Categories");
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                DbContract.CategoryEntry.COLUMN_ID,
                DbContract.CategoryEntry.COLUMN_TYPE_ID,
                DbContract.CategoryEntry.COLUMN_TITLE,
                DbContract.CategoryEntry.COLUMN_ICON
        };
        // Only categories whose type_id equals categoryType are returned; the int is bound as
        // text, so 3 becomes "3", and the integer affinity of the column makes SQLite compare it
        // as the number 3.
        String whereStatement = DbContract.CategoryEntry.COLUMN_TYPE_ID + " = ?";
        String[] whereArgs = {"" + categoryType};
        Cursor cursor = db.query(DbContract.CategoryEntry.TABLE_NAME, columns, whereStatement, whereArgs, null, null, null);
        ArrayList<Category> resultCategories = new ArrayList<>();
        // With no orderBy, rows come in SQLite's scan order; cursor indices 0 to 3 follow the
        // columns array, and an unmatched type yields an empty list rather than null.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int type_id = cursor.getInt(1);
            String title = cursor.getString(2);
            String icon = cursor.getString(3);
            Category category = new Category(id, type_id, title, icon);
            resultCategories.add(category);
        }
        cursor.close();
        return resultCategories;
    }

    // Count all Categories Records from Db
    public int countAllCategories() {
        Log.i(LOG, "Count records in Category");
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {DbContract.CategoryEntry.COLUMN_ID,
                DbContract.CategoryEntry.COLUMN_TITLE,
                DbContract.CategoryEntry.COLUMN_ICON};

        // Counts every row across all type_id values; the chosen columns do not change the count.
        Cursor cursor = db.query(DbContract.CategoryEntry.TABLE_NAME, columns, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Delete all rows of the given table from Db
    private void deleteAllFromTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes all rows but keeps the table and its schema, so the update methods can insert
        // straight afterwards.
        db.execSQL("delete from " + tableName);
        Log.i(LOG, "Deleted " + tableName + " from DB");
    }

    // Update Categories to Db
    public boolean updateCategory(Category[] categories) {
        // The table is emptied first, so if initCategory then fails partway it holds only the
        // categories inserted before the failure, and an empty array leaves it empty.
        deleteAllFromTable(DbContract.CategoryEntry.TABLE_NAME);
        Log.i(LOG, "Updated db of Category");
        return initCategory(categories);
    }
    /*** End of Category Handling ***/


    /*** Start of Item Handling ***/
    // insert Item into Db
    private boolean insertItem(Item item, SQLiteDatabase db) {
        // Same mapping as insertCategory; since the item table has no key constraint, duplicate
        // ids are accepted and do not make this return false.
        ContentValues row = new ContentValues();
        row.put(DbContract.ItemEntry.COLUMN_ID, item.getId());
        row.put(DbContract.ItemEntry.COLUMN_CATEGORY_ID, item.getCategory_id());
        row.put(DbContract.ItemEntry.COLUMN_ENGLISH, item.getEnglish());
        row.put(DbContract.ItemEntry.COLUMN_KHMER, item.getKhmer());
        row.put(DbContract.ItemEntry.COLUMN_PRONUNCIATION, item.getPronunciation());
        row.put(DbContract.ItemEntry.COLUMN_SOUND, item.getSound());
        long newId = db.insert(DbContract.ItemEntry.TABLE_NAME, null, row);
        Log.i(LOG, "Inserted into Item");
        return newId > -1;
    }


    // Init db of Items to Db
    public boolean initItem(Item[] items) {
        Log.i(LOG, "Init db of Item");
        // Like initCategory, stops at the first failed insert and keeps what was already written;
        // an empty array returns true.
        for (Item item : items) {
            boolean status = insertItem(item, getWritableDatabase());
            if (!status) {
                return false;
            }
        }
        return true;
    }

    // Get all Items from Db
    public Item[] getAllItems() {
        Log.i(LOG, "Get all Items");
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                DbContract.ItemEntry.COLUMN_ID,
                DbContract.ItemEntry.COLUMN_CATEGORY_ID,
                DbContract.ItemEntry.COLUMN_ENGLISH,
                DbContract.ItemEntry.COLUMN_KHMER,
                DbContract.ItemEntry.COLUMN_PRONUNCIATION,
                DbContract.ItemEntry.COLUMN_SOUND
        };
        Cursor cursor = db.query(DbContract.ItemEntry.TABLE_NAME, columns, null, null, null, null, null);
        // The array is sized from the cursor's row count before the loop, so index ends exactly at
        // its length; an empty table yields a zero-length array, ordered by SQLite's scan order
        // otherwise.
        Item[] resultItems = new Item[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int category_id = cursor.getInt(1);
            String english = cursor.getString(2);
            String khmer = cursor.getString(3);
            String pronunciation = cursor.getString(4);
            String sound = cursor.getString(5);
            Item item = new Item(id, category_id, english, khmer, pronunciation, sound);
            resultItems[index] = item;
            index++;

        }
        cursor.close();
        return resultItems;
    }

    // Get All Items for Specific Category ID from Db
    public ArrayList<DiscoverItemDetail> getItemByCategory(int categoryId) {
        Log.i(LOG, "Get all Item by Category = " + categoryId);
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                DbContract.ItemEntry.COLUMN_ID,
                DbContract.ItemEntry.COLUMN_CATEGORY_ID,
                DbContract.ItemEntry.COLUMN_ENGLISH,
                DbContract.ItemEntry.COLUMN_KHMER,
                DbContract.ItemEntry.COLUMN_PRONUNCIATION,
                DbContract.ItemEntry.COLUMN_SOUND
        };
        // Selects one category's items sorted by ascending id; only the four text fields are
        // passed into DiscoverItemDetail.
        String whereStatement = DbContract.ItemEntry.COLUMN_CATEGORY_ID + " = ?";
        String[] whereArgs = {"" + categoryId};
        String orderBy = DbContract.ItemEntry.COLUMN_ID;
        Cursor cursor = db.query(DbContract.ItemEntry.TABLE_NAME, columns, whereStatement, whereArgs, null, null, orderBy);
        ArrayList<DiscoverItemDetail> resultItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int category_id = cursor.getInt(1);
            String english = cursor.getString(2);
            String khmer = cursor.getString(3);
            String pronunciation = cursor.getString(4);
            String sound = cursor.getString(5);
            DiscoverItemDetail item = new DiscoverItemDetail(english, khmer, pronunciation, sound);
            resultItems.add(item);
        }
        cursor.close();
        return resultItems;
    }

    // Get All Items for Specific Category ID from Db
    public ArrayList<LearnItem> getLearnItemByCategory(int categoryId) {
        Log.i(LOG, "Get all Item by Category = " + categoryId);
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                DbContract.ItemEntry.COLUMN_ID,
                DbContract.ItemEntry.COLUMN_CATEGORY_ID,
                DbContract.ItemEntry.COLUMN_ENGLISH,
                DbContract.ItemEntry.COLUMN_KHMER,
                DbContract.ItemEntry.COLUMN_PRONUNCIATION,
                DbContract.ItemEntry.COLUMN_SOUND
        };
        String whereStatement = DbContract.ItemEntry.COLUMN_CATEGORY_ID + " = ?";
        String[] whereArgs = {"" + categoryId};
        String orderBy = DbContract.ItemEntry.COLUMN_ID;
        Cursor cursor = db.query(DbContract.ItemEntry.TABLE_NAME, columns, whereStatement, whereArgs, null, null, orderBy);
        ArrayList<LearnItem> resultItems = new ArrayList<>();
        int i = 0;
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int category_id = cursor.getInt(1);
            String english = cursor.getString(2);
            String khmer = cursor.getString(3);
            String pronunciation = cursor.getString(4);
            String sound = cursor.getString(5);
            LearnItem item = new LearnItem(english, khmer, pronunciation, sound);
            // The mine flag alternates by position in the sorted result, not by id: rows with ids
            // 4, 9, 12 sit at positions 0, 1, 2 and get false, true, false, so the first item is
            // never mine.
            if (i % 2 == 0)
                item.setMine(false);
            else
                item.setMine(true);
            resultItems.add(item);
            i++;
        }
        cursor.close();
        return resultItems;
    }

    // Count all Items Records from Db
    public int countAllItems() {
        Log.i(LOG, "Count records in Item");
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {DbContract.ItemEntry.COLUMN_ID,
                DbContract.ItemEntry.COLUMN_CATEGORY_ID,
                DbContract.ItemEntry.COLUMN_ENGLISH,
                DbContract.ItemEntry.COLUMN_KHMER,
                DbContract.ItemEntry.COLUMN_PRONUNCIATION,
                DbContract.ItemEntry.COLUMN_SOUND,
        };
        // Counts items of every category together.
        Cursor cursor = db.query(DbContract.ItemEntry.TABLE_NAME, columns, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Update Item to Db
    public boolean updateItem(Item[] items) {
        Log.i(LOG, "Update all records");
        // Clears the item table before reinserting, so a failure inside initItem leaves only part
        // of the new set and none of the old one.
        deleteAllFromTable(DbContract.ItemEntry.TABLE_NAME);
        return initItem(items);
    }
    /*** End of Item Handling ***/


    /*** Start of Norm Handling ***/

    private boolean insertNorm(DoNDont doNDont, SQLiteDatabase db) {
        // Norm id is the autoincrement primary key but is set from the model, so a repeated id in
        // the batch is rejected and stops initNorm.
        ContentValues row = new ContentValues();
        row.put(DbContract.NormEntry.COLUMN_ID, doNDont.getId());
        row.put(DbContract.NormEntry.COLUMN_TITLE, doNDont.getTitle());
        row.put(DbContract.NormEntry.COLUMN_TYPE, doNDont.getType());
        row.put(DbContract.NormEntry.COLUMN_DESCRIPTION, doNDont.getDescription());
        row.put(DbContract.NormEntry.COLUMN_IMAGE, doNDont.getThumbnailUrl());
        long newId = db.insert(DbContract.NormEntry.TABLE_NAME, null, row);
        Log.i(LOG, "Inserted into Norm");
        return newId > -1;
    }

    // Count all Norm Records from Db
    private int countAllNorms() {
        Log.i(LOG, "Count records in Norms");
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {DbContract.NormEntry.COLUMN_ID};
        Cursor cursor = db.query(DbContract.NormEntry.TABLE_NAME, columns, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Init db of Norm to Db; an existing table is cleared and filled again
    public boolean initNorm(DoNDont[] doNDonts) {
        Log.i(LOG, "Init db of Norm");
        // With an empty table the norms are inserted directly; otherwise updateNorm empties the
        // table and calls back here, where the count is now zero, so the recursion goes one level
        // deep. An empty array therefore clears any stored norms and returns true.
        if (countAllNorms() < 1) {
            for (DoNDont doNDont : doNDonts) {
                boolean status = insertNorm(doNDont, getWritableDatabase());
                if (!status) {
                    return false;
                }
            }
        } else
            return updateNorm(doNDonts);
        return true;
    }

    /**
     * Reached only from initNorm, which it calls back once the table is empty.
     */
    private boolean updateNorm(DoNDont[] doNDonts) {
        Log.i(LOG, "Update all records of Norm");
        deleteAllFromTable(DbContract.NormEntry.TABLE_NAME);
        return initNorm(doNDonts);
    }

    // Get all Norms from Db
    public ArrayList<DoNDont> getAllNorms() {
        Log.i(LOG, "Get all Norm");
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                DbContract.NormEntry.COLUMN_ID,
                DbContract.NormEntry.COLUMN_TITLE,
                DbContract.NormEntry.COLUMN_TYPE,
                DbContract.NormEntry.COLUMN_DESCRIPTION,
                DbContract.NormEntry.COLUMN_IMAGE
        };
        String orderBy = DbContract.NormEntry.COLUMN_ID;
        // Rows are sorted by ascending id; cursor positions 0 to 4 follow the columns array, with
        // type read as an int.
        Cursor cursor = db.query(DbContract.NormEntry.TABLE_NAME, columns, null, null, null, null, orderBy);
        ArrayList<DoNDont> resultItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String title = cursor.getString(1);
            int type = cursor.getInt(2);
            String description = cursor.getString(3);
            String image = cursor.getString(4);
            DoNDont item = new DoNDont(id, title, type, description, image);
            resultItems.add(item);
        }
        cursor.close();
        return resultItems;
    }

    /*** End of Norm Handling ***/
}
