/*
 * Reads and writes notes in the bubbleInfo table that MyDatabaseHelper creates, turning rows into
 * Bubble objects and back. Each method opens the database, runs one statement and closes it, so no
 * connection is held between calls. AlarmActivity uses find, update and delete on a single note by
 * id.
 */
package cn.bravatia.qipao.apksls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import rallatix.wallpaper.bubblenote.Bubble;

public class BubbleDao {
	private MyDatabaseHelper myDatabaseHelper;

	public BubbleDao(Context context) {
		myDatabaseHelper = new MyDatabaseHelper(context);
	}
	
	// 这里返回的是Insert的id
	public long insert(Bubble bubble) {
		SQLiteDatabase db = myDatabaseHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", bubble.getTitle());
		values.put("content", bubble.getContent());
		values.put("timeStart", bubble.getTimeStart());
		values.put("timeEnd", bubble.getTimeEnd());
		values.put("createTime", bubble.getCreateTime());
		
		long ret = db.insert("bubbleInfo", null, values);
		db.close();
		return ret;
	}

	public void delete(int id) {
		SQLiteDatabase db = myDatabaseHelper.getReadableDatabase();

		String sql = "delete from bubbleInfo where id=?";
		db.execSQL(sql, new Object[] { id });
		
		db.close();
	}

	public void update(Bubble bubble) {
		SQLiteDatabase db = myDatabaseHelper.getReadableDatabase();
		// Only content and timeStart are written, so title, timeEnd and createTime keep their
		// stored values; a Bubble whose id has no row changes nothing.
		String sql = "update bubbleInfo set content=?, timeStart=? where id=?";
		db.execSQL(sql, new Object[] { bubble.getContent(), bubble.getTimeStart(), bubble.getId() });
		db.close();
	}

	public Bubble find(int id) {
		Bubble ret = null; // 找不到时返回null
		SQLiteDatabase db = myDatabaseHelper.getReadableDatabase();
		String sql = "select * from bubbleInfo where id=?";
		// The id is bound as a parameter, and at most one row can match because id is the primary
		// key.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		if (cursor.moveToFirst()) {
			int bubbleid = cursor.getInt(cursor.getColumnIndex("id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String timeStart = cursor.getString(cursor.getColumnIndex("timeStart"));
			String timeEnd = cursor.getString(cursor.getColumnIndex("timeEnd"));
			String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
			ret = new Bubble(bubbleid, title, content, timeStart, timeEnd, createTime);
		}
		cursor.close();
		db.close();
		return ret;
	}

	/**
	 * 按id顺序获取全部Bubble记录
	 * 
	 * @return
	 */
	public List<Bubble> getScrollData() {
		List<Bubble> bubbles = new ArrayList<Bubble>();
		SQLiteDatabase db = myDatabaseHelper.getReadableDatabase();
		String sql = "select * from bubbleInfo order by id asc";
		Cursor cursor = db.rawQuery(sql, new String[] {});
		// An empty table yields an empty list, never null.
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String timeStart = cursor.getString(cursor.getColumnIndex("timeStart"));
			String timeEnd = cursor.getString(cursor.getColumnIndex("timeEnd"));
			String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
			bubbles.add(new Bubble(id, title, content, timeStart, timeEnd, createTime));
		}
		cursor.close();
		db.close();
		return bubbles;
	}
}
