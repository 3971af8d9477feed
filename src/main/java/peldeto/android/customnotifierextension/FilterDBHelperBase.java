/*
 * Stores regular-expression filters per target package in a SQLite database named after the app's
 * package, with one table per filter kind. Each instance is bound to one table through mTableName,
 * and getRows, insert, update and delete all run against it. onCreate creates both title_filter
 * and text_filter, so whichever helper opens the file first builds the whole schema. A unique
 * index on package and regex makes duplicate filters fail, which insert and update report as -1
 * and false.
 */
package peldeto.android.customnotifierextension;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public abstract class FilterDBHelperBase extends SQLiteOpenHelper {
    /**
     * Table name concatenated into every statement below; onCreate creates only title_filter and
     * text_filter.
     */
    private String mTableName;

	public FilterDBHelperBase(Context context, String tableName) {
		// Both helpers share this file name and version 1, so onUpgrade is not called until the
		// version number changes.
		super(context, context.getPackageName() + "_DB.db", null, 1);
		this.mTableName = tableName;
	}

	public void onCreate(SQLiteDatabase db) {
        // The four statements run in one transaction, so a failure leaves no partial schema.
        db.beginTransaction();
        try {
            db.execSQL("create table title_filter (id integer primary key autoincrement, target_package text, regex text);");
            db.execSQL("create unique index title_filter_index on title_filter(target_package, regex);");
            db.execSQL("create table text_filter (id integer primary key autoincrement, target_package text, regex text);");
            db.execSQL("create unique index text_filter_index on text_filter(target_package, regex);");
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }

    public final FilterRowBase[] getRows(String targetPackage) {
        // Rows come back in id order, which for autoincrement ids is insertion order.
        String sqlString = "select id, regex from " + this.mTableName + " where target_package = ? order by id asc;";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlString, new String[]{targetPackage});
            // With no matching rows the count is 0 and an empty array is returned.
            cursor.moveToFirst();
            FilterRowBase[] rows = new FilterRowBase[cursor.getCount()];
            for (int i = 0; i < rows.length; i++) {
                FilterRowBase row = new FilterRowBase();
                row.ROWID = cursor.getLong(0);
                row.Regex = cursor.getString(1);
                rows[i] = row;

                cursor.moveToNext();
            }
            return rows;
        }
        finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
            if (db != null && db.isOpen() == true) {
                // The database is closed after each read; the write methods below leave it open.
                db.close();
            }
        }
    }

    public final long insert(String targetPackage, FilterRowBase row) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt = db.compileStatement("insert into " + this.mTableName + " values (null, ?, ?);");
            stmt.bindString(1, targetPackage);
            stmt.bindString(2, row.Regex);
            // Returns the new row id; a duplicate package and regex pair throws the constraint
            // exception instead, and -1 is returned without marking the transaction successful, so
            // nothing is written.
            long id = stmt.executeInsert();
            db.setTransactionSuccessful();
            return id;
        }
        catch (SQLiteConstraintException e) {
            return -1;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Changes only the regex and keeps the package; returns false when the new regex duplicates
     * another filter of the same package.
     */
    public final boolean update(long rowId, FilterRowBase row) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt = db.compileStatement("update " + this.mTableName + " set regex = ? where id = ?;");
            stmt.bindString(1, row.Regex);
            stmt.bindLong(2, rowId);
            stmt.execute();
            db.setTransactionSuccessful();
            return true;
        }
        catch (SQLiteConstraintException e) {
            return false;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true whenever no exception is thrown; an id that no longer exists simply deletes
     * nothing.
     */
    public final boolean delete(long rowId) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt = db.compileStatement("delete from " + this.mTableName + " where id = ?;");
            stmt.bindLong(1, rowId);
            stmt.execute();
            db.setTransactionSuccessful();
            return true;
        }
        finally {
            db.endTransaction();
        }
    }
}
