/*
 * Creates the Bubble.db database at version 1 with one bubbleInfo table and seeds it with three
 * starter notes whose title and time fields are empty strings. onUpgrade does nothing.
 */
package cn.bravatia.qipao.apksls;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

	// 数据库名
	private static final String DB_NAME = "Bubble.db";
	// 数据库版本
	private static final int VERSION = 1;

	static MyDatabaseHelper _instance = null;

	public MyDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	public MyDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Lazily builds one shared helper and keeps the context from the first call. BubbleDao uses
	 * the other constructor instead and builds its own helper.
	 */
	public static MyDatabaseHelper instance(Context context) {
		if (_instance == null) {
			_instance = new MyDatabaseHelper(context, DB_NAME, VERSION);
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase bubbleDatabase) {
		// AlarmActivity writes timeStart either as a yyyy-MM-dd HH:mm string or as an empty
		// string.
		String bubbleDatabaseCreate = "create table bubbleInfo("
				+ "id integer primary key autoincrement," + "title varchar(20),"
				+ "content varchar(40),"
				+ "timeStart text," + "timeEnd text,"
				+ "createTime text" + ")";

		bubbleDatabase.execSQL(bubbleDatabaseCreate);

		// onCreate runs only when the database file is first created, so these seed notes are
		// added once.
		insertText(bubbleDatabase, "轻触屏幕下方按钮可以开始记事");
		insertText(bubbleDatabase, "点我可以编辑");
		insertText(bubbleDatabase, "设置壁纸后我就能显示了");
		
		System.out.println("a table has been created!");
	}

	public void insertText(SQLiteDatabase db, String text) {
		ContentValues values = new ContentValues();
		values.put("title", "");
		values.put("content", text);
		values.put("timeStart", "");
		values.put("timeEnd", "");
		values.put("createTime", "");
		db.insert("bubbleInfo", null, values);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
