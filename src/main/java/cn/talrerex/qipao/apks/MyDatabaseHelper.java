/*
 * Opens the Bubble.db SQLite database at version 1 and defines the bubbleInfo table, whose column
 * names BubbleDao uses. On first creation it builds the table and inserts three starter rows that
 * have only content set. instance() keeps one shared helper, while BubbleDao creates its own.
 */
package cn.talrerex.qipao.apks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper{
	private static final String DB_NAME ="Bubble.db";
	private static final int VERSION =1;
	public static final String BUBBLE_TABLE ="bubbleInfo";
	public static final String BUBBLE_ID ="id";
	public static final String BUBBLE_TITLE ="title";
	public static final String BUBBLE_CONTENT ="content";
	public static final String BUBBLE_START ="timeStart";
	public static final String BUBBLE_END ="timeEnd";
	public static final String BUBBLE_createTime ="createTime";
	
	public MyDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}
	public MyDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}
	/**
	 * Created on the first instance() call and then reused; the Context passed to later calls is
	 * ignored.
	 */
	static MyDatabaseHelper _instance = null;
	public static MyDatabaseHelper instance(Context context){
		if(_instance == null){
			_instance = new MyDatabaseHelper(context, DB_NAME, VERSION);  
		}
		return _instance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is an autoincrement integer key; the time columns are stored as text.
		String sql="create table "
				+ BUBBLE_TABLE+"("
				+BUBBLE_ID+" integer primary key autoincrement,"
				+BUBBLE_TITLE+" varchar(20),"
				+ BUBBLE_CONTENT+" varchar(40),"
				+ BUBBLE_START+" text,"
				+ BUBBLE_END+" text,"
				+ BUBBLE_createTime +" text"
				+")";
		db.execSQL(sql);
		// Seed notes, inserted only when the database file is created.
		insertText(db, "轻触屏幕下方按钮可以开始记事");
		insertText(db, "点我可以编辑");
		insertText(db, "设置壁纸后我就能显示了");
		System.out.println("a table has been created!");
	}
	
	/**
	 * Title and time columns get empty strings rather than null.
	 */
	public void insertText(SQLiteDatabase db, String text){
		ContentValues values=new ContentValues();
		values.put(MyDatabaseHelper.BUBBLE_TITLE,"");
		values.put(MyDatabaseHelper.BUBBLE_CONTENT, text);
		values.put(MyDatabaseHelper.BUBBLE_START, "");
		values.put(MyDatabaseHelper.BUBBLE_END, "");
		values.put(MyDatabaseHelper.BUBBLE_createTime, "");
		db.insert(MyDatabaseHelper.BUBBLE_TABLE, null, values);
	}
	

	/**
	 * Raising VERSION runs this empty method, so the existing table and data stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
