/*
 * Reads and writes notes in the bubbleInfo table through MyDatabaseHelper, mapping each row to a
 * Bubble. Every method opens the database, runs one statement or query and closes it again, so no
 * connection is held between calls.
 */
package rallatix.wallpaper.bubblenote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class BubbleDao {

	private MyDatabaseHelper myDatabaseHelper;

	public BubbleDao(Context context){
		myDatabaseHelper=new MyDatabaseHelper(context);
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert; the id column is
	 * autoincremented, so any id the Bubble carries is ignored.
	 */
	public long insert(Bubble bubble){
		SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
		ContentValues values=new ContentValues();
		values.put("title", bubble.getTitle());
		values.put("content", bubble.getContent());
		values.put("timeStart", bubble.getTimeStart());
		values.put("timeEnd", bubble.getTimeEnd());
		values.put("createTime", bubble.getCreateTime());
		long ret = db.insert("bubbleInfo", null, values);
		db.close();
		return ret;
	}

	/**
	 * Deleting an id with no row changes nothing and raises no error.
	 */
	public void delete(int id){
		SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
		db.execSQL("delete from bubbleInfo where id=?", new Object[]{id});
		db.close();

	}

	/**
	 * Only content and timeStart are written; title, timeEnd and createTime keep their stored
	 * values.
	 */
	public void update(Bubble bubble){
		SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
		db.execSQL("update bubbleInfo set content=?, timeStart=? where id=?", new Object[]{bubble.getContent(), bubble.getTimeStart(), bubble.getId()});
		db.close();
	}

	/**
	 * Returns null when no row has this id, for example the -1 used when an alarm carries no id.
	 */
	public Bubble find(int id){
		Bubble ret = null;
		SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from bubbleInfo where id=?", new String[] {String.valueOf(id)});
		if (cursor.moveToFirst()) {

			int bubbleid = cursor.getInt(cursor.getColumnIndex("id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String timeStart = cursor.getString(cursor.getColumnIndex("timeStart"));
			String timeEnd = cursor.getString(cursor.getColumnIndex("timeEnd"));
			String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
			ret = new Bubble(bubbleid,title,content,timeStart,timeEnd,createTime);
		}
		cursor.close();
		db.close();
		return ret;
	}

	/**
	 * Returns every note ordered by ascending id, or an empty list when the table is empty.
	 */
	public List<Bubble> getScrollData(){
		List<Bubble> bubbles = new ArrayList<Bubble>();
		SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from bubbleInfo order by id asc", new String[] {});
		while (cursor.moveToNext()) {
			int bubbleid = cursor.getInt(cursor.getColumnIndex("id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String timeStart = cursor.getString(cursor.getColumnIndex("timeStart"));
			String timeEnd = cursor.getString(cursor.getColumnIndex("timeEnd"));
			String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
			Bubble bubble = new Bubble(bubbleid,title,content,timeStart,timeEnd,createTime);
			bubbles.add(bubble);
		}
		cursor.close();
		db.close();
		return bubbles;
	}
}
