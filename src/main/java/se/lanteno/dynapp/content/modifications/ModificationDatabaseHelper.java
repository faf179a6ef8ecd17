/*
 * Locates the legacy content_modifications SQLite file in the app's database directory and opens
 * it read-only when present. openExistingDatabase returns null both when the file is missing and
 * when opening fails, so callers treat either case as nothing to import.
 */
package se.lanteno.dynapp.content.modifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public abstract class ModificationDatabaseHelper extends SQLiteOpenHelper {

	public static File getDatabaseFile(Context context) {
		return context.getDatabasePath("content_modifications.db");
	}

	public static SQLiteDatabase openExistingDatabase(Context context) {
		File databaseFile = getDatabaseFile(context);
		if (!databaseFile.exists()) {
			return null;
		}
		try {
			return SQLiteDatabase.openDatabase(
					databaseFile.getPath(),
					null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException error) {
			return null;
		}
	}

	protected ModificationDatabaseHelper() {
		super(null, null, 0, null);
	}
}
