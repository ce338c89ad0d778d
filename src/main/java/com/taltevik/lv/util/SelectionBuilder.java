/*
 * Calls chain: table() names the table, each where() adds a clause and its arguments, and query,
 * update or delete runs the result, each first checking that a table was set. Nothing is reset
 * after a run, so reusing a builder keeps every earlier clause.
 */
package com.taltevik.lv.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds a SQL selection for one table from where() clauses, each wrapped in parentheses and
 * joined with AND, with its arguments bound in order.
 */
public class SelectionBuilder {
	private String mTable = null;
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * An empty selection is skipped, with its arguments.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		// Skipping the arguments too keeps them in step with the placeholders.
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// The parentheses keep an OR from spreading past its own clause: a=? OR b=? followed by
		// c=? becomes (a=? OR b=?) AND (c=?).
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				mSelectionArgs.add(arg);
			}
		}
		return this;
	}

	private void assertTable() {
		if (mTable == null) {
			throw new IllegalStateException("Table not specified");
		}
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		assertTable();
		// An empty selection means no WHERE clause, so with no where() calls, query, update and
		// delete cover every row.
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		assertTable();
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		assertTable();
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
}
