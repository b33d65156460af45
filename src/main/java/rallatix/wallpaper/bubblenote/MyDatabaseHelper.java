/*
 * Creates and opens Bubble.db, version 1, which holds one bubbleInfo table of notes.
 * SQLiteOpenHelper calls onCreate only when the file does not exist yet, and that call builds the
 * table and seeds three starter notes.
 */
package rallatix.wallpaper.bubblenote;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "Bubble.db";
	private static final int VERSION = 1;
	
	static MyDatabaseHelper _instance = null;
	
	public MyDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	public MyDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Builds one shared helper lazily on the first call; later calls return it and ignore their
	 * context.
	 */
	public static MyDatabaseHelper instance(Context context) {
		if (_instance == null)
			_instance = new MyDatabaseHelper(context, DB_NAME, VERSION);
		return _instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table bubbleInfo(" +
				"id integer primary key autoincrement," +
				"title varchar(20)," +
				"content varchar(40)," +
				"timeStart text," +
				"timeEnd text," +
				"createTime text)" 
				);
		// init bubbles
		insertText(db, "轻触屏幕下方按钮可以开始记事");
		insertText(db, "点我可以编辑");
		insertText(db, "设置壁纸后我就能显示了");
		System.out.println("a table has been created!"); 
	}

	/**
	 * Seeded notes have only content; the title and all three time fields are empty strings.
	 */
	public void insertText(SQLiteDatabase db, String text) {
		ContentValues values = new ContentValues();
		values.put("title", "");
		values.put("content", text);
		values.put("timeStart", "");
		values.put("timeEnd", "");
		values.put("createTime", "");
		db.insert("bubbleInfo", null, values);
	}
 
	/**
	 * The method is empty, so a version bump would leave the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
