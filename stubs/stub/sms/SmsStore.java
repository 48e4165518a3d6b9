package stub.sms;

// A stand-in for the device's SMS store (content://sms), not the real one: an in-memory SQLite
// table sms(address, body, type, date) that runs the caller's selection; insert notifies
// observers of content://sms/. Register it with the authority "sms".

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsStore extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT,"
				+ " type INTEGER DEFAULT 1, date INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		if (!values.containsKey("date")) {
			values.put("date", System.currentTimeMillis());
		}
		long id = db.insert("sms", null, values);
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms/" + id), null);
		return Uri.parse("content://sms/" + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
