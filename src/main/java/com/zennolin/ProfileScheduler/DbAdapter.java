/*
 * Stores the app's profiles, schedules, rules, contact whitelists, calendar selections, log
 * entries, scenarios, locations and cell ids in one SQLite database, and gives the rest of the app
 * query, count, insert, update and delete calls over it. A caller constructs DbAdapter, calls
 * open() to get the writable database kept in the database field, uses any of the table methods,
 * and then calls close(); every method that touches database needs open() first. The nested helper
 * creates all ten tables on a fresh install. When the version number rises, it rebuilds each table
 * through migrateTable, which carries over the data in the columns that the old and new layouts
 * share. Most inserts report the new row id, as text or as an int, while the location and cell id
 * inserts report a boolean; updates and deletes report whether any row was touched; query methods
 * return cursors that the caller must close.
 */
package com.zennolin.ProfileScheduler;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps one SQLiteOpenHelper and the writable database it opens. The DATABASE_TABLE_ and KEY_
 * constants below name the tables and columns used in the SQL. Several column constants are shared
 * by more than one table, such as _id, status, profile, row_order and next_profile, so a constant
 * declared in one section is also used in others.
 */
public class DbAdapter {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * database. A table change must be written into both the onCreate statement and its onUpgrade
     * copy, and this number then raised, or existing installs keep the old layout.
     */
    private static final int DATABASE_VERSION = 29; // database version
    private static final String DATABASE_NAME = "ProfileSchedulers"; // database name
    private final Context context;
    /**
     * Built once in the constructor; it does not open the database file until getWritableDatabase
     * is called in open().
     */
    private DatabaseHelper dbHelper;
    /**
     * Stays null until open() runs. Every query, count, insert, update and delete method below
     * uses it directly, so open() has to come first.
     */
    private SQLiteDatabase database;
    /**
     * Only keeps the context and builds the helper; nothing is read from or written to disk here.
     */
    public DbAdapter(Context c) {
        this.context = c;
        dbHelper = new DatabaseHelper(this.context);
    }

    // DatabaseHelper
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so that onUpgrade can write its upgrade flags into the app's shared preferences.
         */
        Context context;

        DatabaseHelper(Context c) {
            // The null cursor factory selects the default cursors. The name picks the file, and
            // the version decides whether onCreate or onUpgrade runs on the first
            // getWritableDatabase call.
            super(c, DATABASE_NAME, null, DATABASE_VERSION);
            context = c;
        }

        /**
         * Runs once, on the first getWritableDatabase call when no database exists, and creates
         * all ten tables. Each statement uses create table if not exists, so repeating it against
         * an existing table does nothing, and migrateTable relies on this. An SQLException is only
         * logged, and the statements after the failing one are not run.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // In profiles, columns declared with a default (system_vol, speaker, wallpaper and the
            // later ones) may be left out of an insert. The not null columns without a default
            // must be given, and insertProfile supplies every column.
            try {                
                // #### Profiles
                db.execSQL("create table if not exists profiles (_id integer primary key, name text not null, " +
                        "status boolean not null, icon integer not null, icon_status boolean not null, statusbar_icon integer not null, " +
                        "ring_vol integer not null, notif_vol integer not null, alarm_vol integer not null, " +
                        "media_vol integer not null, system_vol integer default 0, ring_vibrate integer not null, notif_vibrate integer not null, alarm_vibrate integer not null, " +
                        "ringtone text not null, notif text not null, airplane integer not null, wifi integer not null, " +
                        "bluetooth integer not null, mobile_network integer not null, twoG_network integer not null, " +
                        "gps integer not null, brightness integer not null, screen_timeout integer not null, " +
                        "autosync integer not null, keyword text, " +
                        "speaker integer default -1, wallpaper text default '', audible integer default -1, haptic integer default -1, " +
                        "application text default '', row_order integer, enable_whitelist boolean default true, voice_vol integer default 3, " +
                        "auto_rotate integer default -1, screen_lock integer default -1, auto_answer integer default -1, " +
                        "kill_app text default '', color integer default -1);");

                // #### Scheduler
                db.execSQL("create table if not exists schedulers (_id integer primary key, label text, " +
                        "profile text not null, start_time text not null, end_time text not null, " +
                        "status boolean not null, monday boolean not null, " +
                        "tuesday boolean not null, wednesday boolean not null, thursday boolean not null, " +
                        "friday boolean not null, saturday boolean not null, sunday boolean not null, " +
                        "next_profile text default '', row_order integer, ok_save integer default 1, not_logic boolean);");

                // #### Rules
                db.execSQL("create table if not exists rules (_id integer primary key, label text, " +
                        "profile text not null, rule_type integer not null, rule_condition1 text, rule_condition2 text, " +
                        "status boolean not null, next_profile text default '', row_order integer, ok_save boolean default 1, " +
                        "not_logic boolean, rule_condition3 text, rule_condition4 text);");

                // #### Whitelist
                db.execSQL("create table if not exists whitelist (_id integer primary key, " +
                        "contact text not null, display_name text not null, status boolean not null, " +
                        "ringtone_vol integer not null, notif_vol integer not null, " +
                        "ringtone_vibrate integer not null, notif_vibrate integer not null, " +
                        "ringtone text not null, notif text not null, row_order integer, contact_type integer default 1);");

                // #### Profile Whitelist
                db.execSQL("create table if not exists profile_whitelist (_id integer primary key, " +
                        "whitelist_id integer not null, display_name text not null, profile text not null, status boolean not null, " +
                        "row_order integer, contact_type integer default 1);");

                // #### Calendar
                db.execSQL("create table if not exists calendar (_id integer primary key, " +
                        "cal_rule_id integer not null, cal_id text not null, cal_name text not null, " +
                        "cal_status boolean not null);");

                // #### Profile Log
                db.execSQL("create table if not exists profile_log (_id integer primary key, " +
                        "date_time datetime not null, log text not null);");

                // #### Scenario
                db.execSQL("create table if not exists scenario (_id integer primary key, " +
                        "scenario_label text, profile text not null, status boolean not null, " +
                        "next_profile text default '', row_order integer);");

                // #### Locations
                db.execSQL("create table if not exists locations (_id integer primary key, " +
                        "row_order integer, location_type integer, location_name text not null, location_list text not null);");

                // #### Cell ID
                db.execSQL("create table if not exists cell_ids (_id integer primary key, " +
                        "cell_id integer not null unique, last_update text not null);");

            } catch (SQLException e) { Log.d("DBAdapter", e.getMessage()); }
        }

        /**
         * Called instead of onCreate when the stored version is lower than DATABASE_VERSION. It
         * first records flags for the rest of the app, then rebuilds every table with
         * migrateTable, so added columns appear with their defaults and dropped columns disappear
         * while shared columns keep their data. The schema strings here must match those in
         * onCreate, or fresh and upgraded installs end up with different layouts.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", back up old user data");

            // The flags go into the ACTIVE_PROFILE preferences file. apply writes them
            // asynchronously, and they are set before any table is migrated, so they are recorded
            // even if a migration later logs an error.
            SharedPreferences.Editor e = context.getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE).edit();
            // Example: an upgrade from 8 to 29 sets both convert and db_upgrade, while an upgrade
            // from 9 to 29 sets only db_upgrade.
            if (oldVersion <= 8) {
                e.putBoolean("convert", true); // upgrading from old format
            }
            e.putBoolean("db_upgrade", true); // upgraded
            e.apply();

            // #### Profiles
            migrateTable(db, "profiles", "create table if not exists profiles (_id integer primary key, name text not null, " +
                    "status boolean not null, icon integer not null, icon_status boolean not null, statusbar_icon integer not null, " +
                    "ring_vol integer not null, notif_vol integer not null, alarm_vol integer not null, " +
                    "media_vol integer not null, system_vol integer default 0, ring_vibrate integer not null, notif_vibrate integer not null, alarm_vibrate integer not null, " +
                    "ringtone text not null, notif text not null, airplane integer not null, wifi integer not null, " +
                    "bluetooth integer not null, mobile_network integer not null, twoG_network integer not null, " +
                    "gps integer not null, brightness integer not null, screen_timeout integer not null, " +
                    "autosync integer not null, keyword text, " +
                    "speaker integer default -1, wallpaper text default '', audible integer default -1, haptic integer default -1, " +
                    "application text default '', row_order integer, enable_whitelist boolean default true, voice_vol integer default 3, " +
                    "auto_rotate integer default -1, screen_lock integer default -1, auto_answer integer default -1, " +
                    "kill_app text default '', color integer default -1);");

            // #### Scheduler
            migrateTable(db, "schedulers", "create table if not exists schedulers (_id integer primary key, label text, " +
                    "profile text not null, start_time text not null, end_time text not null, " +
                    "status boolean not null, monday boolean not null, " +
                    "tuesday boolean not null, wednesday boolean not null, thursday boolean not null, " +
                    "friday boolean not null, saturday boolean not null, sunday boolean not null, " +
                    "next_profile text default '', row_order integer, ok_save integer default 1, not_logic boolean);");

            // #### Rules
            migrateTable(db, "rules", "create table if not exists rules (_id integer primary key, label text, " +
                    "profile text not null, rule_type integer not null, rule_condition1 text, rule_condition2 text, " +
                    "status boolean not null, next_profile text default '', row_order integer, ok_save boolean default 1, " +
                    "not_logic boolean, rule_condition3 text, rule_condition4 text);");

            // #### Whitelist
            migrateTable(db, "whitelist", "create table if not exists whitelist (_id integer primary key, " +
                    "contact text not null, display_name text not null, status boolean not null, " +
                    "ringtone_vol integer not null, notif_vol integer not null, " +
                    "ringtone_vibrate integer not null, notif_vibrate integer not null, " +
                    "ringtone text not null, notif text not null, row_order integer, contact_type integer default 1);");

            // #### Profile whitelist
            migrateTable(db, "profile_whitelist", "create table if not exists profile_whitelist (_id integer primary key, " +
                    "whitelist_id integer not null, display_name text not null, profile text not null, status boolean not null, " +
                    "row_order integer, contact_type integer default 1);");

            // #### Calendar
            migrateTable(db, "calendar", "create table if not exists calendar (_id integer primary key, " +
                    "cal_rule_id integer not null, cal_id text not null, cal_name text not null, " +
                    "cal_status boolean not null);");

            // #### Profile Log
            migrateTable(db, "profile_log", "create table if not exists profile_log (_id integer primary key, " +
                    "date_time datetime not null, log text not null);");

            // #### Scenario
            migrateTable(db, "scenario", "create table if not exists scenario (_id integer primary key, " +
                    "scenario_label text, profile text not null, status boolean not null, " +
                    "next_profile text default '', row_order integer);");

            // #### Locations
            migrateTable(db, "locations", "create table if not exists locations (_id integer primary key, " +
                    "row_order integer, location_type integer, location_name text not null, location_list text not null);");

            // #### Cell ID
            migrateTable(db, "cell_ids", "create table if not exists cell_ids (_id integer primary key, " +
                    "cell_id integer not null unique, last_update text not null);");

        }
    }

    /*** Migration stuff ***/
    static void migrateTable(SQLiteDatabase db, String tableName, String newTableString) {
        // Rebuilds tableName to match newTableString while keeping its rows. The first create
        // makes sure the table exists, so a table that is new in this version is created and then
        // goes through the same steps with no rows to copy. The old table is renamed to
        // temp_<name>, the new layout is created under the real name, the shared columns are
        // copied across, and the temp table is dropped.
        try {
            db.execSQL(newTableString);
            // Column names are read from the live table before the rename, so they describe the
            // old layout.
            List<String> oldColumnNames = getColumnNames(db,tableName);

            String tempTableName = "temp_" + tableName;
            // Any temp table left from an earlier run is dropped first, because the rename fails
            // when temp_<name> already exists.
            db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
            db.execSQL("ALTER table " + tableName + " RENAME TO " + tempTableName);
            // The real name is free after the rename, so this create now builds the new layout
            // instead of being skipped by if not exists.
            db.execSQL(newTableString);

            List<String> newColumnNames = getColumnNames(db,tableName);

            // Example: old columns a,b,c and new columns a,b,d leave a,b. Those two are copied, d
            // takes its declared default, and the data in c is lost with the temp table. A new not
            // null column without a default would make the copy fail.
            oldColumnNames.retainAll(newColumnNames);
            String columns = joinStrings(oldColumnNames, ",");
            // The same list is used on both sides, so each value lands in the column of the same
            // name, _id included, and row ids stay unchanged.
            String copyDataQuery = String.format(
                    "INSERT INTO %s (%s) SELECT %s from %s",
                    tableName, columns, columns, tempTableName
            );
            db.execSQL(copyDataQuery);

            // Removing the temp copy is the last step. If an earlier step throws, the exception is
            // logged with its stack trace and not rethrown, and onUpgrade goes on to the next
            // table.
            db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
        } catch (SQLException e) { Log.d("DBAdapter", e.getMessage()); e.printStackTrace(); }
    }

    /**
     * Selects at most one row and reads the column names from the cursor, which lists every column
     * even when the table holds no rows. The names come back in table order inside a mutable
     * ArrayList, so callers can run retainAll on it. If the query throws, for example because the
     * table does not exist, the error is logged under the table name and null is returned.
     */
    static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
        // get the names of columns in the table specified.
        List<String> columnNames = null;
        Cursor tableInfoCursor = null;

        try {
            tableInfoCursor = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (tableInfoCursor != null) {
                // Arrays.asList alone gives a fixed-size list whose retainAll throws when it has
                // to remove anything, so it is copied into an ArrayList.
                columnNames = new ArrayList<>(Arrays.asList(tableInfoCursor.getColumnNames()));
            }
        }catch(Exception e){
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        }finally {
            if(tableInfoCursor != null){
                tableInfoCursor.close();
            }
        }
        return columnNames;
    }

    /**
     * Puts the delimiter only between items, never before the first or after the last. For
     * example, [a, b, c] with a comma gives a,b,c, a single item gives just that item, and an
     * empty list gives an empty string.
     */
    static String joinStrings(List<String> strings, String delimiter) {
        StringBuilder joinedString = new StringBuilder();
        for(int i=0, length=strings.size(); i < length; i++) {
            if (i != 0) {
                joinedString.append(delimiter);
            }
            joinedString.append(strings.get(i));
        }
        return joinedString.toString();
    }

    /**
     * Scans left to right with indexOf, copies the text between matches and writes replaceWith in
     * place of each match. Matches never overlap, because the search resumes after the end of the
     * previous match. Example: source ab,name,cd with searchFor name and replaceWith 'x' gives
     * ab,'x',cd.
     */
    private static String replaceAllOccurrences(String source, String searchFor, String replaceWith) {
        int pos = 0;
        StringBuilder buf = new StringBuilder();
        while (true) {
            int afterEndOfPreviousMatch = pos;
            pos = source.indexOf(searchFor, pos);
            // No further match, so the rest after the last match is appended and the result is
            // returned.
            if (pos < 0) {
                buf.append(source.substring(afterEndOfPreviousMatch));
                return buf.toString();
            } else {
                buf.append(source.substring(afterEndOfPreviousMatch, pos));
                buf.append(replaceWith);
                // Moves past the matched text so that it is not searched again.
                pos += searchFor.length();
            }
        }
    }

    // #### DB OPERATIONS ####
    // ### --- GENERIC --- ###
    public DbAdapter open() {
        // getWritableDatabase creates or upgrades the file on first use, running onCreate or
        // onUpgrade, and throws if the database cannot be opened. Returning this lets a caller
        // write new DbAdapter(c).open() in one expression.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes the database obtained in open(). The database field still
     * holds that closed object, so open() must be called again before any further use. Exceptions
     * are printed and swallowed.
     */
    public void close() {
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns every row of the table. With return_order the rows are sorted by row_order, which
     * works only for tables that have that column: all of them except calendar, profile_log and
     * cell_ids. The caller owns the cursor and must close it.
     */
    public Cursor queryTable(String table, boolean return_order) {
        if (return_order) {
            return database.rawQuery("SELECT * from " + table + " ORDER by row_order;", null);
        }
        return database.rawQuery("SELECT * from " + table + ";", null);
    }
    /**
     * The value is bound as an argument, while the table and column names are pasted into the SQL
     * and must be real names.
     */
    Cursor queryByColumn(String table, String column, String value){
        String queryStmt = "SELECT * from " + table+" WHERE " + column + "=?";
        return database.rawQuery(queryStmt, new String[]{value});
    }
    /**
     * The id is written into the SQL inside quotes. The integer affinity of _id turns '5' into 5
     * before the comparison, so the row with key 5 is found.
     */
    Cursor queryById(String table, int id){
        String queryStmt = "SELECT * from " + table+" WHERE _id='" + id + "';";
        return database.rawQuery(queryStmt, null);
    }
    /**
     * Looks only at the first row matching column=value and returns true only when its not_logic
     * column holds 1. No matching row, a null cursor, or any other value gives false. The table
     * must have a not_logic column, as schedulers and rules do.
     */
    public boolean isNotLogicRow(String table, String column, String value) {
        // Starts as true and is cleared in every branch except the one where the first row holds
        // 1.
        boolean hasNot = true;
        String queryStmt = "SELECT * from " + table+" WHERE " + column + "=?";
        Cursor cursor = database.rawQuery(queryStmt, new String[] { value });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex(KEY_NOT_LOGIC)) != 1) {
                    hasNot = false;
                }
            } else {
                hasNot = false;
            }
            cursor.close();
        } else {
            hasNot = false;
        }
        return hasNot;
    }
    /**
     * Like queryByColumn, but keeps only rows whose ok_save is not 0, so it suits only tables with
     * that column, schedulers and rules. Rows with a null ok_save are dropped as well, because a
     * comparison with null is never true.
     */
    Cursor querySavedByColumn(String table, String column, String value){
        String queryStmt = "SELECT * from " + table+" WHERE " + column + "=? AND ok_save <> 0";
        return database.rawQuery(queryStmt, new String[]{value});
    }
    /**
     * Counts by fetching every row and reading the cursor's count, then closes the cursor; an
     * empty table gives 0.
     */
    public int countRows(String table) {
        Cursor cursor = database.rawQuery("SELECT * from " + table, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }
    /**
     * The string-column counterpart of countByIntColumn, with the value bound as an argument.
     */
    public int countByColumn(String table, String column, String value) {
        String queryStmt = "SELECT * from " + table+" WHERE " + column + "=?";
        Cursor cursor = database.rawQuery(queryStmt, new String[] { value });
        int result = cursor.getCount();
        cursor.close();
        return result;
    }
    /**
     * The int is written into the SQL inside quotes; on an integer column, affinity turns it back
     * into a number, so cell_id 42 matches a stored 42.
     */
    public int countByIntColumn(String table, String column, int value) {
        String queryStmt = "SELECT * from " + table+" WHERE " + column + "='"+value+"'";
        Cursor cursor = database.rawQuery(queryStmt, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }
    /**
     * Counts rows where the first column equals the int, which is inlined in quotes, and the
     * second column equals qString, which is bound.
     */
    public int countByTwoColumns(String table, String column, int value, String column1, String qString) {
        String queryStmt = "SELECT * from " + table+" WHERE " + column + "='"+value+"' AND "+column1+"=?";
        Cursor cursor = database.rawQuery(queryStmt, new String[]{qString});
        int result = cursor.getCount();
        cursor.close();
        return result;
    }
    /**
     * Same as countByColumn, except that rows whose ok_save is 0 or null are not counted.
     */
    int countSavedByColumn(String table, String column, String value) {
        String queryStmt = "SELECT * from " + table+" WHERE " + column + "=? AND ok_save <> 0";
        Cursor cursor = database.rawQuery(queryStmt, new String[] { value });
        int result = cursor.getCount();
        cursor.close();
        return result;
    }
    /**
     * Combines three conditions: the string column with its value bound as a parameter, the int
     * column with its value inlined, and ok_save not equal to 0.
     */
    int countSavedByColumnAndInt(String table, String string_column, String string_value, String int_column, int int_value) {
        String queryStmt = "SELECT * from " + table+" WHERE " + string_column + "=? AND " + int_column + "='"+int_value+"' AND ok_save <> 0";
        Cursor cursor = database.rawQuery(queryStmt, new String[] { string_value });
        int result = cursor.getCount();
        cursor.close();
        return result;
    }
    /**
     * True as soon as countByColumn finds at least one match.
     */
    boolean hasRowByColumn(String table, String column, String value) {
        return countByColumn(table,column,value) > 0;
    }
    /**
     * A where clause of 1 matches every row. Comparing the deleted count with 0 makes an already
     * empty table report false.
     */
    boolean clearTable(String table) {
        return database.delete(table, "1", null) > 0;
    }
    /**
     * Removes the row with this key; false means that no row had it.
     */
    boolean deleteById(String table, int id) {
        return database.delete(table, "_id='" + id + "'", null) > 0;
    }
    /**
     * Reads one column from every row, in the table's natural order, into an array sized by the
     * row count, so an empty table gives an empty array. columnName must exist in the table.
     */
    String[] getColumnValues(String table, String columnName){
        Cursor c = queryTable(table, false);
        String[] result = new String[c.getCount()];
        int i = 0;
        if (c.moveToFirst()) {
            do {
                String value = c.getString(c.getColumnIndex(columnName));
                result[i] = value;
                i+=1;
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
    /**
     * Sets one int column on the row with key id. The column name comes from the caller and must
     * exist in the table; false means no row has that key.
     */
    boolean updateIntById(String table, int id, String column, int update) {
        ContentValues values = new ContentValues();
        values.put(column, update);
        return database.update(table, values, "_id=" + id, null) > 0;
    }
    /**
     * The string counterpart of updateIntById; on a column with numeric affinity, numeric text is
     * stored as a number.
     */
    boolean updateStringById(String table, int id, String column, String update) {
        ContentValues values = new ContentValues();
        values.put(column, update);
        return database.update(table, values, "_id=" + id, null) > 0;
    }
    /**
     * Deletes rows that match both a string column, bound as a parameter, and an int column,
     * inlined.
     */
    boolean deleteByColumns(String table, String column_string, String string, String column_int, int id) {
        return database.delete(table, column_string+"=? AND " + column_int + "="+id, new String[]{string}) > 0;
    }
    /**
     * Sets setColumn on every row whose whereColumn equals whereValue, not only on the first. For
     * example, passing schedulers, profile, an old name, profile and a new name moves every
     * scheduler from one profile name to the other.
     */
    boolean updateStringByColumn(String table, String whereColumn, String whereValue, String setColumn, String setValue) {
        ContentValues values = new ContentValues();
        values.put(setColumn, setValue);
        return database.update(table, values, whereColumn+"=?", new String[]{whereValue}) > 0;
    }
    /**
     * The int counterpart of updateStringByColumn; every matching row is changed.
     */
    boolean updateIntByColumn(String table, String whereColumn, String whereValue, String setColumn, int setValue) {
        ContentValues values = new ContentValues();
        values.put(setColumn, setValue);
        return database.update(table, values, whereColumn+"=?", new String[]{whereValue}) > 0;
    }
    // ### --- PROFILES --- ###
    public static final String DATABASE_TABLE_1 = "profiles";
    /**
     * The row key shared by every table; all the by-id delete, update and query methods match
     * against it.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    /**
     * Used by every table that has a status column, not only by profiles.
     */
    private static final String KEY_STATUS = "status";
    public static final String KEY_ICON = "icon";
    private static final String KEY_ICON_STATUS = "icon_status";
    public static final String KEY_STATUSBAR_ICON = "statusbar_icon";
    public static final String KEY_RING_VOL = "ring_vol";
    public static final String KEY_NOTIF_VOL = "notif_vol";
    private static final String KEY_ALARM_VOL = "alarm_vol";
    public static final String KEY_MEDIA_VOL = "media_vol";
    private static final String KEY_SYSTEM_VOL = "system_vol";
    public static final String KEY_RING_VIBRATE = "ring_vibrate";
    public static final String KEY_NOTIF_VIBRATE = "notif_vibrate";
    private static final String KEY_ALARM_VIBRATE = "alarm_vibrate";
    public static final String KEY_RINGTONE = "ringtone";
    public static final String KEY_NOTIF = "notif";
    public static final String KEY_AIRPLANE = "airplane";
    public static final String KEY_WIFI = "wifi";
    public static final String KEY_BLUETOOTH = "bluetooth";
    public static final String KEY_MOBILE_NETWORK = "mobile_network";
    public static final String KEY_TWOG_NETWORK = "twoG_network";
    private static final String KEY_GPS = "gps";
    public static final String KEY_BRIGHTNESS = "brightness";
    public static final String KEY_SCREEN_TIMEOUT = "screen_timeout";
    public static final String KEY_AUTOSYNC = "autosync";
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_SPEAKER = "speaker";
    public static final String KEY_WALLPAPER = "wallpaper";
    public static final String KEY_AUDIBLE = "audible";
    public static final String KEY_HAPTIC = "haptic";
    public static final String KEY_APPLICATION = "application";
    /**
     * Shared by every table whose entries are kept in a list order; queryTable sorts on it when
     * asked.
     */
    public static final String KEY_ROW_ORDER = "row_order";
    /**
     * The Java name differs from the column name enable_whitelist; the whitelist table itself is
     * DATABASE_TABLE_3.
     */
    public static final String KEY_WHITELIST = "enable_whitelist";
    public static final String KEY_VOICE_VOL = "voice_vol";
    public static final String KEY_AUTO_ROTATE = "auto_rotate";
    public static final String KEY_SCREEN_LOCK = "screen_lock";
    public static final String KEY_AUTO_ANSWER = "auto_answer";
    public static final String KEY_KILL_APP = "kill_app";
    public static final String KEY_COLOR = "color";

    /**
     * Writes one full profiles row, one value per column, and returns the new row id as decimal
     * text. SQLiteDatabase.insert reports a failure as -1, which comes back as the text -1. An
     * SQLException that reaches the catch returns its message instead, so callers that parse the
     * result must allow for non-numeric text. Boolean arguments are stored as 1 or 0.
     */
    String insertProfile(String name, boolean status, int icon, boolean icon_status, int statusbar_icon, int ring_vol, int notif_vol, int alarm_vol, int media_vol, int system_vol, int ring_vibrate, int notif_vibrate, int alarm_vibrate, String ringtone, String notif, int airplane, int wifi, int bluetooth, int mobile_network, int twog_network, int gps, int brightness,
                         int screen_timeout, int autosync, String keyword, int speaker, String wallpaper, int audible, int haptic, String application, int row_order, boolean whitelist, int voice_vol, int auto_rotate, int screen_lock, int auto_answer, String kill_app, int color) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_ICON, icon);
        initialValues.put(KEY_ICON_STATUS, icon_status);
        initialValues.put(KEY_STATUSBAR_ICON, statusbar_icon);
        initialValues.put(KEY_RING_VOL, ring_vol);
        initialValues.put(KEY_NOTIF_VOL, notif_vol);
        initialValues.put(KEY_ALARM_VOL, alarm_vol);
        initialValues.put(KEY_MEDIA_VOL, media_vol);
        initialValues.put(KEY_SYSTEM_VOL, system_vol);
        initialValues.put(KEY_RING_VIBRATE, ring_vibrate);
        initialValues.put(KEY_NOTIF_VIBRATE, notif_vibrate);
        initialValues.put(KEY_ALARM_VIBRATE, alarm_vibrate);
        initialValues.put(KEY_RINGTONE, ringtone);
        initialValues.put(KEY_NOTIF, notif);
        initialValues.put(KEY_AIRPLANE, airplane);
        initialValues.put(KEY_WIFI, wifi);
        initialValues.put(KEY_BLUETOOTH, bluetooth);
        initialValues.put(KEY_MOBILE_NETWORK, mobile_network);
        initialValues.put(KEY_TWOG_NETWORK, twog_network);
        initialValues.put(KEY_GPS, gps);
        initialValues.put(KEY_BRIGHTNESS, brightness);
        initialValues.put(KEY_SCREEN_TIMEOUT, screen_timeout);
        initialValues.put(KEY_AUTOSYNC, autosync);
        initialValues.put(KEY_KEYWORD, keyword);
        initialValues.put(KEY_SPEAKER, speaker);
        initialValues.put(KEY_WALLPAPER, wallpaper);
        initialValues.put(KEY_AUDIBLE, audible);
        initialValues.put(KEY_HAPTIC, haptic);
        initialValues.put(KEY_APPLICATION, application);
        initialValues.put(KEY_ROW_ORDER, row_order);
        initialValues.put(KEY_WHITELIST, whitelist);
        initialValues.put(KEY_VOICE_VOL, voice_vol);
        initialValues.put(KEY_AUTO_ROTATE, auto_rotate);
        initialValues.put(KEY_SCREEN_LOCK, screen_lock);
        initialValues.put(KEY_AUTO_ANSWER, auto_answer);
        initialValues.put(KEY_KILL_APP, kill_app);
        initialValues.put(KEY_COLOR, color);

        String result;
        try {
            result = String.valueOf(database.insert(DATABASE_TABLE_1, null, initialValues));
        } catch (SQLException e) {
            result = e.getMessage();
        }
        return result;
    }
    /**
     * Overwrites every column of the row with key id, name and row_order included, and returns
     * false when no row has that key. Unlike insertProfile, an SQLException is not caught here.
     */
    boolean updateProfile(int id, String name, boolean status, int icon, boolean icon_status, int statusbar_icon, int ring_vol, int notif_vol, int alarm_vol, int media_vol, int system_vol, int ring_vibrate, int notif_vibrate, int alarm_vibrate, String ringtone, String notif, int airplane, int wifi, int bluetooth, int mobile_network, int twog_network, int gps, int brightness, int screen_timeout,
                          int autosync, String keyword, int speaker, String wallpaper, int audible, int haptic, String application, int row_order, boolean whitelist, int voice_vol, int auto_rotate, int screen_lock, int auto_answer, String kill_app, int color) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_STATUS, status);
        args.put(KEY_ICON, icon);
        args.put(KEY_ICON_STATUS, icon_status);
        args.put(KEY_STATUSBAR_ICON, statusbar_icon);
        args.put(KEY_RING_VOL, ring_vol);
        args.put(KEY_NOTIF_VOL, notif_vol);
        args.put(KEY_ALARM_VOL, alarm_vol);
        args.put(KEY_MEDIA_VOL, media_vol);
        args.put(KEY_SYSTEM_VOL, system_vol);
        args.put(KEY_RING_VIBRATE, ring_vibrate);
        args.put(KEY_NOTIF_VIBRATE, notif_vibrate);
        args.put(KEY_ALARM_VIBRATE, alarm_vibrate);
        args.put(KEY_RINGTONE, ringtone);
        args.put(KEY_NOTIF, notif);
        args.put(KEY_AIRPLANE, airplane);
        args.put(KEY_WIFI, wifi);
        args.put(KEY_BLUETOOTH, bluetooth);
        args.put(KEY_MOBILE_NETWORK, mobile_network);
        args.put(KEY_TWOG_NETWORK, twog_network);
        args.put(KEY_GPS, gps);
        args.put(KEY_BRIGHTNESS, brightness);
        args.put(KEY_SCREEN_TIMEOUT, screen_timeout);
        args.put(KEY_AUTOSYNC, autosync);
        args.put(KEY_KEYWORD, keyword);
        args.put(KEY_SPEAKER, speaker);
        args.put(KEY_WALLPAPER, wallpaper);
        args.put(KEY_AUDIBLE, audible);
        args.put(KEY_HAPTIC, haptic);
        args.put(KEY_APPLICATION, application);
        args.put(KEY_ROW_ORDER, row_order);
        args.put(KEY_WHITELIST, whitelist);
        args.put(KEY_VOICE_VOL, voice_vol);
        args.put(KEY_AUTO_ROTATE, auto_rotate);
        args.put(KEY_SCREEN_LOCK, screen_lock);
        args.put(KEY_AUTO_ANSWER, auto_answer);
        args.put(KEY_KILL_APP, kill_app);
        args.put(KEY_COLOR, color);

        return database.update(DATABASE_TABLE_1, args, KEY_ID + "=" + id, null) > 0;
    }
    /**
     * Removes every profile row with this name. Rows in other tables that refer to the name, such
     * as profile_whitelist or schedulers, are left as they are.
     */
    boolean deleteProfileByName(String name) {
        return database.delete(DATABASE_TABLE_1, "name=?", new String[]{name}) > 0;
    }
    /**
     * Copies the row named original into a new row named new_name with a single INSERT ... SELECT,
     * so every other column keeps the original's value and SQLite assigns a fresh _id. It needs
     * open() first. Nothing is inserted when original matches no row, and when several rows share
     * that name, each one is copied.
     */
    void duplicateProfile(String original, String new_name) {
        // Both lists are read from the same table, so after retainAll the list simply holds the
        // profiles columns in table order.
        List<String> newColumnNames = getColumnNames(database,DATABASE_TABLE_1);
        List<String> oldColumnNames = getColumnNames(database,DATABASE_TABLE_1);
        newColumnNames.retainAll(oldColumnNames);
        String columns = joinStrings(newColumnNames, ",");
        // Drops everything up to the first comma. This removes only _id, and only while _id is the
        // first column, as the create statement makes it. Example: _id,name,status,icon becomes
        // name,status,icon.
        String columns_without_id = columns.substring(columns.indexOf(",")+1);
        String new_name_edited = new_name;
        // Doubling single quotes keeps the name inside its SQL string literal: Bob's becomes
        // 'Bob''s'. Only the select list needs this, because original is bound as a parameter.
        if (new_name_edited.contains("'")) {
            new_name_edited = new_name_edited.replace("'","''");
        }
        // the copied row takes the new name in place of the name column
        String select_columns = replaceAllOccurrences(columns_without_id,KEY_NAME,"'"+new_name_edited+"'");
        // Final SQL for the example: INSERT INTO profiles (name,status,icon) SELECT
        // 'Work',status,icon from profiles WHERE name = ?, with original bound to the placeholder.
        String copyDataQuery = String.format(
                "INSERT INTO %s (%s) SELECT %s from %s WHERE " + KEY_NAME + " = ?",
                DATABASE_TABLE_1, columns_without_id, select_columns, DATABASE_TABLE_1
        );
        database.execSQL(copyDataQuery, new String[]{original});
    }
    /**
     * Also prints the requested name to standard output before querying; the caller closes the
     * returned cursor.
     */
    Cursor queryProfileByName(String name) {
        System.out.println("name:"+name);
        return database.rawQuery("SELECT * from " + DATABASE_TABLE_1+" WHERE name=?", new String[] { name });
    }
    /**
     * Sets one int column on every profile row with this name; field must be a profiles column.
     */
    boolean updateProfileIntField(String name, String field, int value) {
        ContentValues args = new ContentValues();
        args.put(field, value);
        return database.update(DATABASE_TABLE_1, args, KEY_NAME + "=?", new String[]{name}) > 0;
    }
    /**
     * Builds one array with the extra names first, followed by every profile name in table order.
     * Example: add_names {A} with profiles Home and Work gives [A, Home, Work]; an empty add_names
     * gives only the profile names.
     */
    String[] getProfileNames(String[] add_names) {
        Cursor c = queryTable(DATABASE_TABLE_1, false);
        String[] result = new String[c.getCount()+add_names.length];
        int i = 0;
        if (add_names.length > 0) {
            for (int j=0;j < add_names.length;j++) {
                result[i] = add_names[j];
                i+=1;
            }
        }
        if (c.moveToFirst()) {
            do {
                String name = c.getString(c.getColumnIndex(KEY_NAME));
                result[i] = name;
                i+=1;
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    // ### --- SCHEDULER --- ###
    public static final String DATABASE_TABLE_2 = "schedulers";
    public static final String KEY_LABEL = "label";
    public static final String KEY_PROFILE = "profile";
    /**
     * Start and end times are stored as text exactly as passed; nothing in this class parses them.
     */
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_END_TIME = "end_time";
    public static final String KEY_MONDAY = "monday";
    public static final String KEY_TUESDAY = "tuesday";
    public static final String KEY_WEDNESDAY = "wednesday";
    public static final String KEY_THURSDAY = "thursday";
    public static final String KEY_FRIDAY = "friday";
    public static final String KEY_SATURDAY = "saturday";
    public static final String KEY_SUNDAY = "sunday";
    public static final String KEY_NEXT_PROFILE = "next_profile";
    /**
     * Rows holding 0 here are skipped by querySavedByColumn, countSavedByColumn and
     * countSavedByColumnAndInt.
     */
    private static final String KEY_OK_SAVE = "ok_save";
    /**
     * Read by isNotLogicRow, which treats only the value 1 as set.
     */
    private static final String KEY_NOT_LOGIC = "not_logic";

    /**
     * Adds one schedulers row and returns the new id as text, using the same result convention as
     * insertProfile. The seven day flags are separate boolean columns, each stored as 1 or 0.
     */
    String insertScheduler(String label, String profile, String start_time, String end_time, boolean status,
                          boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday,
                          boolean saturday, boolean sunday, String next_profile, int row_order, int ok_save, boolean not_logic) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LABEL, label);
        initialValues.put(KEY_PROFILE, profile);
        initialValues.put(KEY_START_TIME, start_time);
        initialValues.put(KEY_END_TIME, end_time);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_MONDAY, monday);
        initialValues.put(KEY_TUESDAY, tuesday);
        initialValues.put(KEY_WEDNESDAY, wednesday);
        initialValues.put(KEY_THURSDAY, thursday);
        initialValues.put(KEY_FRIDAY, friday);
        initialValues.put(KEY_SATURDAY, saturday);
        initialValues.put(KEY_SUNDAY, sunday);
        initialValues.put(KEY_NEXT_PROFILE, next_profile);
        initialValues.put(KEY_ROW_ORDER, row_order);
        initialValues.put(KEY_OK_SAVE, ok_save);
        initialValues.put(KEY_NOT_LOGIC, not_logic);

        String result;
        try {
            result = String.valueOf(database.insert(DATABASE_TABLE_2, null, initialValues));
        } catch (SQLException e) {
            result = e.getMessage();
        }
        return result;
    }
    /**
     * Replaces every column of the row with key id; returns false when no row has that key.
     */
    boolean updateScheduler(int id, String label, String profile, String start_time, String end_time, boolean status,
                           boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday,
                           boolean saturday, boolean sunday, String next_profile, int row_order, int ok_save, boolean not_logic) {
        ContentValues args = new ContentValues();
        args.put(KEY_LABEL, label);
        args.put(KEY_PROFILE, profile);
        args.put(KEY_START_TIME, start_time);
        args.put(KEY_END_TIME, end_time);
        args.put(KEY_STATUS, status);
        args.put(KEY_MONDAY, monday);
        args.put(KEY_TUESDAY, tuesday);
        args.put(KEY_WEDNESDAY, wednesday);
        args.put(KEY_THURSDAY, thursday);
        args.put(KEY_FRIDAY, friday);
        args.put(KEY_SATURDAY, saturday);
        args.put(KEY_SUNDAY, sunday);
        args.put(KEY_NEXT_PROFILE, next_profile);
        args.put(KEY_ROW_ORDER, row_order);
        args.put(KEY_OK_SAVE, ok_save);
        args.put(KEY_NOT_LOGIC, not_logic);

        return database.update(DATABASE_TABLE_2, args, KEY_ID + "=" + id, null) > 0;
    }
    boolean deleteScheduler(int id) {
        return database.delete(DATABASE_TABLE_2, KEY_ID + "='" + id + "'", null) > 0;
    }
    /**
     * Deletes by label, so all schedulers sharing the label are removed at once.
     */
    boolean deleteSchedulerByLabel(String label) {
        return database.delete(DATABASE_TABLE_2, KEY_LABEL + "=?", new String[]{label}) > 0;
    }
    /**
     * Stores value as text in the named column. Columns declared integer or boolean have numeric
     * affinity, so numeric text such as 1 is stored as a number.
     */
    boolean updateSchedulerField(int id, String field, String value) {
        ContentValues args = new ContentValues();
        args.put(field, value);
        return database.update(DATABASE_TABLE_2, args, KEY_ID + "=" + id, null) > 0;
    }
    Cursor querySchedulerById(int id){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_2+" WHERE " + KEY_ID + "='"+id+"';";
        return database.rawQuery(queryStmt, null);
    }
    /**
     * Label matching is exact and case-sensitive, and every scheduler with the label is returned.
     */
    Cursor querySchedulerByLabel(String label){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_2+" WHERE " + KEY_LABEL + "=?";
        return database.rawQuery(queryStmt, new String[] { label });
    }


    // ### --- WHITELIST --- ###
    public static final String DATABASE_TABLE_3 = "whitelist";
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_RING_TONE_VOL = "ringtone_vol";
    /**
     * These constants hold some of the same column strings as the profile keys (notif_vol,
     * notif_vibrate, ringtone, notif). The whitelist table uses ringtone_vol and ringtone_vibrate
     * where profiles use ring_vol and ring_vibrate.
     */
    public static final String KEY_NOTIF_TONE_VOL = "notif_vol";
    public static final String KEY_RING_TONE_VIBRATE = "ringtone_vibrate";
    public static final String KEY_NOTIF_TONE_VIBRATE = "notif_vibrate";
    public static final String KEY_RING_TONE = "ringtone";
    public static final String KEY_NOTIF_TONE = "notif";
    /**
     * findWhitelistMatch treats a value of 2 as a group entry and matches every other value
     * directly by display name; the table defaults it to 1.
     */
    public static final String KEY_CONT_TYPE = "contact_type";

    /**
     * Adds one whitelist row, with type stored in contact_type, and returns the new id as text
     * under the same convention as insertProfile.
     */
    String insertWhitelistContact(String contact, String display_name, boolean status, int ring_vol, int notif_vol, int ring_vibrate, int notif_vibrate, String ringtone, String notif, int row_order, int type) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTACT, contact);
        initialValues.put(KEY_DISPLAY_NAME, display_name);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_RING_TONE_VOL, ring_vol);
        initialValues.put(KEY_NOTIF_TONE_VOL, notif_vol);
        initialValues.put(KEY_RING_TONE_VIBRATE, ring_vibrate);
        initialValues.put(KEY_NOTIF_TONE_VIBRATE, notif_vibrate);
        initialValues.put(KEY_RING_TONE, ringtone);
        initialValues.put(KEY_NOTIF_TONE, notif);
        initialValues.put(KEY_ROW_ORDER, row_order);
        initialValues.put(KEY_CONT_TYPE, type);

        String result;
        try {
            result = String.valueOf(database.insert(DATABASE_TABLE_3, null, initialValues));
        } catch (SQLException e) {
            result = e.getMessage();
        }
        return result;
    }
    /**
     * Overwrites every column of the whitelist row with key id; false when no row has that key.
     */
    boolean updateWhitelistContact(int id, String contact, String display_name, boolean status, int ring_vol, int notif_vol, int ring_vibrate, int notif_vibrate, String ringtone, String notif, int row_order, int type) {
        ContentValues args = new ContentValues();
        args.put(KEY_CONTACT, contact);
        args.put(KEY_DISPLAY_NAME, display_name);
        args.put(KEY_STATUS, status);
        args.put(KEY_RING_TONE_VOL, ring_vol);
        args.put(KEY_NOTIF_TONE_VOL, notif_vol);
        args.put(KEY_RING_TONE_VIBRATE, ring_vibrate);
        args.put(KEY_NOTIF_TONE_VIBRATE, notif_vibrate);
        args.put(KEY_RING_TONE, ringtone);
        args.put(KEY_NOTIF_TONE, notif);
        args.put(KEY_ROW_ORDER, row_order);
        args.put(KEY_CONT_TYPE, type);

        return database.update(DATABASE_TABLE_3, args, KEY_ID + "=" + id, null) > 0;
    }
    Cursor queryWhitelistByContact(String contact){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_3+" WHERE " + KEY_CONTACT + "=?";
        return database.rawQuery(queryStmt, new String[] { contact });
    }
    Cursor queryWhitelistByDisplayName(String display_name){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_3+" WHERE " + KEY_DISPLAY_NAME + "=?";
        return database.rawQuery(queryStmt, new String[] { display_name });
    }

    // ### --- PROFILE WHITELIST --- ###
    public static final String DATABASE_TABLE_4 = "profile_whitelist";
    /**
     * Holds the _id of a whitelist row; deleteProfileWhitelistByWhitelistId removes every link
     * that carries a given value.
     */
    public static final String KEY_WHITELIST_ID = "whitelist_id";

    /**
     * Links a whitelist entry to a profile by profile name. display_name is copied into the link
     * row, so findWhitelistMatch can match on it without reading the whitelist table. The status
     * is logged before the insert.
     */
    String insertProfileWhitelist(int whitelist_id, String profile, String display_name, boolean status, int row_order, int cont_type){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WHITELIST_ID, whitelist_id);
        initialValues.put(KEY_PROFILE, profile);
        initialValues.put(KEY_DISPLAY_NAME, display_name);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_ROW_ORDER, row_order);
        initialValues.put(KEY_CONT_TYPE, cont_type);
        Log.d("DBAdapter","insertProfileWhitelist status:"+status);
        String result;
        try {
            result = String.valueOf(database.insert(DATABASE_TABLE_4, null, initialValues));
        } catch (SQLException e) {
            result = e.getMessage();
        }
        return result;
    }
    boolean updateProfileWhitelist(int id, int whitelist_id, String profile, String display_name, boolean status, int row_order, int cont_type) {
        ContentValues args = new ContentValues();
        args.put(KEY_WHITELIST_ID, whitelist_id);
        args.put(KEY_PROFILE, profile);
        args.put(KEY_DISPLAY_NAME, display_name);
        args.put(KEY_STATUS, status);
        args.put(KEY_ROW_ORDER, row_order);
        args.put(KEY_CONT_TYPE, cont_type);

        return database.update(DATABASE_TABLE_4, args, KEY_ID + "=" + id, null) > 0;
    }
    /**
     * Changes only the profile name on one link row, leaving its other columns as they are.
     */
    boolean updateProfileWhitelistProfile(int id, String profile) {
        ContentValues args = new ContentValues();
        args.put(KEY_PROFILE, profile);

        return database.update(DATABASE_TABLE_4, args, KEY_ID + "=" + id, null) > 0;
    }
    /**
     * Removes every link row for the given profile name.
     */
    boolean deleteProfileWhitelistByProfile(String profile) {
        return database.delete(DATABASE_TABLE_4, KEY_PROFILE + "=?", new String[]{profile}) > 0;
    }
    boolean deleteProfileWhitelistByWhitelistId(int wlist_id) {
        return database.delete(DATABASE_TABLE_4, KEY_WHITELIST_ID + "='" + wlist_id + "'", null) > 0;
    }
    /**
     * Sorted by row_order, so the links come back in their list order.
     */
    Cursor queryProfileWhitelistByProfile(String profile){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_4+" WHERE " + KEY_PROFILE + "=? ORDER by " + KEY_ROW_ORDER + ";";
        return database.rawQuery(queryStmt, new String[] { profile });
    }
    /**
     * Searches the links of all profiles, not those of one profile only.
     */
    boolean hasProfileWhitelistName(String name) {
        String queryStmt = "SELECT * from "+DATABASE_TABLE_4+" WHERE " + KEY_DISPLAY_NAME + "=?";
        Cursor cursor = database.rawQuery(queryStmt, new String[]{name});

        int result = cursor.getCount();
        cursor.close();
        return result > 0;
    }
    /**
     * Decides in two passes whether name is allowed for profile, and reports what it matched.
     * Example: a profile with an enabled direct entry Ann gives Ann. With no such entry, but an
     * enabled group Family for which ContactHelper.isContactInGroup reports Ann, the result is
     * Family; otherwise it is an empty string. Exceptions while reading either cursor are printed
     * and count as no match from that pass.
     */
    String findWhitelistMatch(String profile, String name) {
        String matchName = "";

        // First pass: a direct entry for this profile whose display name equals name; contact_type
        // 2 rows are excluded here, since they are handled as groups.
        String queryStmt = "SELECT * from "+DATABASE_TABLE_4+" WHERE " + KEY_PROFILE + "=? AND " +
                KEY_CONT_TYPE + "<>2 AND " + KEY_DISPLAY_NAME + "=?";
        Cursor cursor = database.rawQuery(queryStmt, new String[]{profile,name});

        boolean match = false;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is looked at. If its status is 0, the lookup
                    // falls through to the group pass.
                    boolean status = cursor.getInt(cursor.getColumnIndex(KEY_STATUS)) != 0;
                    if (status) {
                        match = true;
                        matchName = name;
                    }
                }
            } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }
        }
        // if no match yet, check groups
        if (!match) {
            // Second pass: only group rows of this profile that are enabled, in table order.
            queryStmt = "SELECT * from "+DATABASE_TABLE_4+" WHERE " + KEY_PROFILE + "=? AND " + KEY_CONT_TYPE + "=2 AND "
                     + KEY_STATUS + "=1";
            cursor = database.rawQuery(queryStmt, new String[]{profile});
            if (cursor != null) {
                try {                            
                        if (cursor.moveToFirst()) {
                            do {
                                String groupTitle = cursor.getString(cursor.getColumnIndex(KEY_DISPLAY_NAME));
                                Log.d("DEBUG","Group title:"+groupTitle);
                                // The first group that contains name wins, and its title, not
                                // name, becomes the result.
                                match = ContactHelper.isContactInGroup(context, name, groupTitle);
                                if (match) {
                                    matchName = groupTitle;
                                    break;
                                }
                            } while (cursor.moveToNext());

                        }
                } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }
            }
        }        

        return matchName;
    }

    // ### --- CALENDAR --- ###
    public static final String DATABASE_TABLE_5 = "calendar";
    public static final String KEY_CAL_RULE_ID = "cal_rule_id";
    public static final String KEY_CAL_ID = "cal_id";
    public static final String KEY_CAL_NAME = "cal_name";
    /**
     * queryCalendarByRule with active set keeps only rows where this column is 1.
     */
    public static final String KEY_CAL_STATUS = "cal_status";

    /**
     * cal_id is stored as text while cal_rule_id is an integer; returns the new row id as text,
     * following the insertProfile convention.
     */
    String insertCalendar(int cal_rule_id, String cal_id, String cal_name, boolean cal_status) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CAL_RULE_ID, cal_rule_id);
        initialValues.put(KEY_CAL_ID, cal_id);
        initialValues.put(KEY_CAL_NAME, cal_name);
        initialValues.put(KEY_CAL_STATUS, cal_status);

        String result;
        try {
            result = String.valueOf(database.insert(DATABASE_TABLE_5, null, initialValues));
        } catch (SQLException e) {
            result = e.getMessage();
        }
        return result;
    }
    /**
     * The first argument is compared with the row key _id, not with the cal_id column, and the row
     * must also carry the given cal_rule_id; both numbers are inlined into the SQL.
     */
    boolean updateCalendarStatus(int cal_id, int cal_rule_id, boolean cal_status) {
        ContentValues args = new ContentValues();
        args.put(KEY_CAL_STATUS, cal_status);
        return database.update(DATABASE_TABLE_5, args, KEY_ID + "=" + cal_id + " AND " + KEY_CAL_RULE_ID + "=" + cal_rule_id, null) > 0;
    }
    boolean deleteCalendar(int id) {
        return database.delete(DATABASE_TABLE_5, KEY_ID + "='" + id + "'", null) > 0;
    }
    /**
     * With active false, every row for the rule is returned; with active true, only the rows whose
     * cal_status is 1.
     */
    Cursor queryCalendarByRule(int cal_rule_id, boolean active){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_5+" WHERE " + KEY_CAL_RULE_ID + "='"+cal_rule_id+"'";
        if (active) {
            queryStmt = "SELECT * from " + DATABASE_TABLE_5+" WHERE " + KEY_CAL_RULE_ID + "='"+cal_rule_id+"' AND " + KEY_CAL_STATUS + "=1";
        }
        return database.rawQuery(queryStmt, null);
    }
    /**
     * Here cal_id is compared with the cal_id text column and bound as a parameter, unlike
     * updateCalendarStatus.
     */
    Cursor queryCalendarByRuleAndId(int cal_rule_id, String cal_id){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_5+" WHERE " + KEY_CAL_RULE_ID + "='"+cal_rule_id+"' AND " + KEY_CAL_ID +"=?";
        return database.rawQuery(queryStmt, new String[] { cal_id });
    }

    // ### --- RULES --- ###
    public static final String DATABASE_TABLE_6 = "rules";
    public static final String KEY_RULE_TYPE = "rule_type";
    /**
     * The four condition columns are free text that this class stores and returns as given,
     * without interpreting them.
     */
    public static final String KEY_RULE_CONDITION1 = "rule_condition1";
    public static final String KEY_RULE_CONDITION2 = "rule_condition2";
    public static final String KEY_RULE_CONDITION3 = "rule_condition3";
    public static final String KEY_RULE_CONDITION4 = "rule_condition4";

    /**
     * Unlike the inserts that return text, this returns the new id as an int, and -1 on failure,
     * whether the -1 comes from insert itself or from a caught SQLException. The long row id is
     * narrowed to int, which keeps its value while ids stay below Integer.MAX_VALUE.
     */
    int insertRule(String label, String profile, int rule_type, String condition1, String condition2,
                          boolean status, String next_profile, int row_order, int ok_save,
                   boolean not_logic, String condition3, String condition4) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LABEL, label);
        initialValues.put(KEY_PROFILE, profile);
        initialValues.put(KEY_RULE_TYPE, rule_type);
        initialValues.put(KEY_RULE_CONDITION1, condition1);
        initialValues.put(KEY_RULE_CONDITION2, condition2);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_NEXT_PROFILE, next_profile);
        initialValues.put(KEY_ROW_ORDER, row_order);
        initialValues.put(KEY_OK_SAVE, ok_save);
        initialValues.put(KEY_NOT_LOGIC, not_logic);
        initialValues.put(KEY_RULE_CONDITION3, condition3);
        initialValues.put(KEY_RULE_CONDITION4, condition4);

        int result;
        try {
            result = (int) database.insert(DATABASE_TABLE_6, null, initialValues);
        } catch (SQLException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }
    /**
     * An SQLException is printed and reported as false, the same result as when no row has key id.
     */
    boolean updateRule(int id, String label, String profile, int rule_type, String condition1, String condition2,
                           boolean status, String next_profile, int row_order, int ok_save,
                       boolean not_logic, String condition3, String condition4) {
        ContentValues args = new ContentValues();
        args.put(KEY_LABEL, label);
        args.put(KEY_PROFILE, profile);
        args.put(KEY_RULE_TYPE, rule_type);
        args.put(KEY_RULE_CONDITION1, condition1);
        args.put(KEY_RULE_CONDITION2, condition2);
        args.put(KEY_STATUS, status);
        args.put(KEY_NEXT_PROFILE, next_profile);
        args.put(KEY_ROW_ORDER, row_order);
        args.put(KEY_OK_SAVE, ok_save);
        args.put(KEY_NOT_LOGIC, not_logic);
        args.put(KEY_RULE_CONDITION3, condition3);
        args.put(KEY_RULE_CONDITION4, condition4);

        boolean result;
        try {
            result = database.update(DATABASE_TABLE_6, args, KEY_ID + "=" + id, null) > 0;
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
    boolean deleteRule(int id) {
        return database.delete(DATABASE_TABLE_6, KEY_ID + "='" + id + "'", null) > 0;
    }
    /**
     * Deletes every rule with this label, not only the first.
     */
    boolean deleteRuleByLabel(String label) {
        return database.delete(DATABASE_TABLE_6, KEY_LABEL + "=?", new String[]{label}) > 0;
    }
    /**
     * Stores value as text in the named column of the rule with key id; numeric text becomes a
     * number in integer or boolean columns.
     */
    boolean updateRuleField(int id, String field, String value) {
        ContentValues args = new ContentValues();
        args.put(field, value);
        return database.update(DATABASE_TABLE_6, args, KEY_ID + "=" + id, null) > 0;
    }
    Cursor queryRuleById(int id){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_6+" WHERE " + KEY_ID + "='"+id+"';";
        return database.rawQuery(queryStmt, null);
    }
    /**
     * Returns all rules of one type, whatever their status or ok_save.
     */
    Cursor queryRulesByType(int type){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_6+" WHERE " + KEY_RULE_TYPE + "='"+type+"';";
        return database.rawQuery(queryStmt, null);
    }
    /**
     * Narrows queryRulesByType to rules with an exact label; the label is bound and the type is
     * inlined.
     */
    Cursor queryRulesByTypeAndLabel(int type, String label){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_6+" WHERE " + KEY_RULE_TYPE + "='"+type+"' AND "+KEY_LABEL+"=?";
        return database.rawQuery(queryStmt, new String[]{label});
    }

    // ### --- PROFILE LOG --- ###
    public static final String DATABASE_TABLE_7 = "profile_log";
    public static final String KEY_DATE_TIME = "date_time";
    public static final String KEY_LOG = "log";

    /**
     * Returns the new id as an int, or -1 when the insert fails.
     */
    int insertLog(String date_time, String log) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATE_TIME, date_time);
        initialValues.put(KEY_LOG, log);

        int result;
        try {
            result = (int) database.insert(DATABASE_TABLE_7, null, initialValues);
        } catch (SQLException e) { result = -1; e.printStackTrace(); }
        return result;
    }
    /**
     * Removes the single row with the earliest date_time, sorting by date() and then by time() of
     * that value. Both functions read text such as YYYY-MM-DD HH:MM:SS; a value they cannot read
     * gives null, which sorts before every other value in ascending order, so such rows go first.
     * An empty table leaves nothing to delete, and errors are only logged.
     */
    void deleteOldestLog() {
        String queryStmt = "SELECT * from " + DATABASE_TABLE_7 + " ORDER BY date(" + KEY_DATE_TIME +
                "), time(" + KEY_DATE_TIME + ") ASC LIMIT 1";
        Cursor cursor = database.rawQuery(queryStmt, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The oldest row's key is read and the row is deleted by that key, so exactly
                    // one row is removed even when several share the same time.
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    database.delete(DATABASE_TABLE_7, KEY_ID + "='" + id + "'", null);
                }
            } catch (Exception e) { Log.d("DEBUG","error when delete"); } finally { cursor.close(); }
        }
    }

    // ### --- SCENARIOS --- ###
    public static final String DATABASE_TABLE_8 = "scenario";
    public static final String KEY_SCENARIO_LABEL = "scenario_label";

    /**
     * Returns the new id as an int, or -1 when the insert fails or throws.
     */
    int insertScenario(String scenario_label, String profile, boolean status, String next_profile, int row_order) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SCENARIO_LABEL, scenario_label);
        initialValues.put(KEY_PROFILE, profile);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_NEXT_PROFILE, next_profile);
        initialValues.put(KEY_ROW_ORDER, row_order);

        int result;
        try {
            result = (int) database.insert(DATABASE_TABLE_8, null, initialValues);
        } catch (SQLException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Starts as false and becomes true only when the update changes a row; an SQLException is
     * printed and also gives false.
     */
    boolean updateScenario(int _id, String scenario_label, String profile, boolean status, String next_profile, int row_order) {
        boolean result = false;
        ContentValues args = new ContentValues();
        args.put(KEY_SCENARIO_LABEL, scenario_label);
        args.put(KEY_PROFILE, profile);
        args.put(KEY_STATUS, status);
        args.put(KEY_NEXT_PROFILE, next_profile);
        args.put(KEY_ROW_ORDER, row_order);

        try {
            if (database.update(DATABASE_TABLE_8, args, KEY_ID + "=" + _id, null) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Stores value as text in the named column of the scenario with key id; numeric text becomes a
     * number in integer or boolean columns.
     */
    boolean updateScenarioField(int id, String field, String value) {
        ContentValues args = new ContentValues();
        args.put(field, value);
        return database.update(DATABASE_TABLE_8, args, KEY_ID + "=" + id, null) > 0;
    }
    /**
     * The flag is stored as 1 or 0.
     */
    boolean updateScenarioStatus(int id, boolean status) {
        ContentValues args = new ContentValues();
        args.put(KEY_STATUS, status);
        return database.update(DATABASE_TABLE_8, args, KEY_ID + "=" + id, null) > 0;
    }
    boolean updateScenarioProfile(int id, String profile) {
        ContentValues args = new ContentValues();
        args.put(KEY_PROFILE, profile);
        return database.update(DATABASE_TABLE_8, args, KEY_ID + "=" + id, null) > 0;
    }
    boolean deleteScenario(int id) {
        return database.delete(DATABASE_TABLE_8, KEY_ID + "='" + id + "'", null) > 0;
    }
    Cursor queryScenarioById(int id){
        String queryStmt = "SELECT * from " + DATABASE_TABLE_8+" WHERE " + KEY_ID + "='"+id+"';";
        return database.rawQuery(queryStmt, null);
    }
    /**
     * Selects only the label column. Returns an empty string when no scenario has this key or when
     * reading the cursor fails.
     */
    String getScenarioLabel(int id) {
        String name = "";

        String queryStmt = "SELECT "+KEY_SCENARIO_LABEL+" from "+DATABASE_TABLE_8+" WHERE "+KEY_ID+"='"+id+"';";
        Cursor cursor = database.rawQuery(queryStmt, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(KEY_SCENARIO_LABEL));
                }
            } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }
        }
        return name;
    }
    boolean updateScenarioStringField(int id, String field, String value) {
        ContentValues args = new ContentValues();
        args.put(field, value);
        return database.update(DATABASE_TABLE_8, args, KEY_ID + "=" + id, null) > 0;
    }
    /**
     * The label comparison is exact and case-sensitive.
     */
    boolean hasScenarioLabel(String label) {
        String queryStmt = "SELECT * from "+DATABASE_TABLE_8+" WHERE " + KEY_SCENARIO_LABEL + "=?";
        Cursor cursor = database.rawQuery(queryStmt, new String[]{label});

        int result = cursor.getCount();
        cursor.close();
        return result > 0;
    }

    // ### --- LOCATIONS --- ###
    public static final String DATABASE_TABLE_9 = "locations";
    /**
     * getLocationNames reads only rows whose type is 1001.
     */
    public static final String KEY_LOCATION_TYPE = "location_type";
    public static final String KEY_LOCATION_NAME = "location_name";
    public static final String KEY_LOCATION_LIST = "location_list";

    /**
     * Returns true only when insert gives a positive row id; a failed insert gives -1, and a
     * caught SQLException leaves the result false.
     */
    boolean insertLocation(int row_order, int location_type, String location_name, String location_list) {
        boolean result = false;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROW_ORDER, row_order);
        initialValues.put(KEY_LOCATION_TYPE, location_type);
        initialValues.put(KEY_LOCATION_NAME, location_name);
        initialValues.put(KEY_LOCATION_LIST, location_list);

        try {
            if (database.insert(DATABASE_TABLE_9, null, initialValues) > 0) {
                result = true;
            }
        } catch (SQLException e) { e.printStackTrace(); }

        return result;
    }

    /**
     * Overwrites every column except _id on the location with key id; false when no row changed or
     * an SQLException was caught.
     */
    boolean updateLocation(int id, int row_order, int location_type, String location_name, String location_list) {
        boolean result = false;
        ContentValues args = new ContentValues();
        args.put(KEY_ROW_ORDER, row_order);
        args.put(KEY_LOCATION_TYPE, location_type);
        args.put(KEY_LOCATION_NAME, location_name);
        args.put(KEY_LOCATION_LIST, location_list);

        try {
            if (database.update(DATABASE_TABLE_9, args, KEY_ID + "=" + id, null) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Exact, case-sensitive match on the location name.
     */
    boolean hasLocationName(String location_name) {
        String queryStmt = "SELECT * from "+DATABASE_TABLE_9+" WHERE " + KEY_LOCATION_NAME + "=?";
        Cursor cursor = database.rawQuery(queryStmt, new String[]{location_name});

        int result = cursor.getCount();
        cursor.close();
        return result > 0;
    }

    Cursor queryLocationByName(String location_name) {
        String queryStmt = "SELECT * from "+DATABASE_TABLE_9+" WHERE " + KEY_LOCATION_NAME + "=?";
        return database.rawQuery(queryStmt, new String[] { location_name });
    }

    // ### --- CELL ID --- ###
    public static final String DATABASE_TABLE_10 = "cell_ids";
    /**
     * Declared unique, so the table holds at most one row per cell id.
     */
    public static final String KEY_CELL_ID = "cell_id";
    /**
     * Stored as text, and deleteOldestCellId sorts it as text, so the stored form must sort in
     * time order, as zero-padded forms such as YYYY-MM-DD HH:MM:SS do.
     */
    public static final String KEY_LAST_UPDATE = "last_update";

    /**
     * Checks for an existing row first and inserts only when none is found, so a cell id that is
     * already stored returns false and its last_update stays unchanged. The unique constraint also
     * rejects duplicates; insert turns that into -1, and any SQLException is ignored, so both
     * cases give false.
     */
    boolean insertCellId(int cell_id, String last_update) {
        boolean result = false;
        // 0 means the id is new; any count above 0 means it is already stored.
        int count = countByIntColumn(DATABASE_TABLE_10, KEY_CELL_ID, cell_id);

        if (count <=0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_CELL_ID, cell_id);
            initialValues.put(KEY_LAST_UPDATE, last_update);

            try {
                if (database.insert(DATABASE_TABLE_10, null, initialValues) > 0) {
                    result = true;
                }
            } catch (SQLException e) {}
        }

        return result;
    }

    /**
     * Removes the one row whose last_update text sorts first; an empty table deletes nothing, and
     * errors are only logged.
     */
    void deleteOldestCellId() {
        String queryStmt = "SELECT * from " + DATABASE_TABLE_10 + " ORDER BY " + KEY_LAST_UPDATE + " ASC LIMIT 1";
        Cursor cursor = database.rawQuery(queryStmt, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    database.delete(DATABASE_TABLE_10, KEY_ID + "='" + id + "'", null);
                }
            } catch (Exception e) { Log.d("DEBUG","error when delete"); } finally { cursor.close(); }
        }
    }

    // ### --- helper --- ###
    String[] getLocationNames() {
        // names of locations with type 1001
        Cursor c = database.rawQuery("SELECT "+KEY_LOCATION_NAME+" from "+DATABASE_TABLE_9+" WHERE "+KEY_LOCATION_TYPE+"='1001';", null);
        // Sized from the row count, so it holds one name per matching row and is empty when no
        // location has that type.
        String[] result = new String[c.getCount()];
        int i = 0;
        if (c.moveToFirst()) {
            do {
                String wifi = c.getString(c.getColumnIndex(KEY_LOCATION_NAME));
                result[i] = wifi;
                i+=1;
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
}
