/*
 * Stores, changes and reads bubble rows in the bubbleInfo table through a MyDatabaseHelper owned
 * by each BubbleDao. Every method opens the database, runs one statement or query and closes it
 * again, so no connection stays open between calls. find and getScrollData turn cursor rows into
 * Bubble objects by column name.
 */
package cn.talrerex.qipao.apks;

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
	        myDatabaseHelper=new MyDatabaseHelper(context);
	    }
	    
	    /**
	     * No id is put into the values, so the autoincrement key assigns one. The return value is
	     * SQLiteDatabase.insert's new row id, or -1 if the insert fails.
	     */
	    public long insert(Bubble bubble){
	        SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
	        
	        ContentValues values=new ContentValues();
	        values.put(MyDatabaseHelper.BUBBLE_TITLE,bubble.getTitle());
	        values.put(MyDatabaseHelper.BUBBLE_CONTENT, bubble.getContent());
	        values.put(MyDatabaseHelper.BUBBLE_START, bubble.getTimeStart());
	        values.put(MyDatabaseHelper.BUBBLE_END, bubble.getTimeEnd());
	        values.put(MyDatabaseHelper.BUBBLE_createTime, bubble.getCreateTime());
	        
	        long ret=db.insert(MyDatabaseHelper.BUBBLE_TABLE, null, values);
	        db.close();
	        
	        return ret;
	    }

	    /**
	     * A missing id matches no rows and is not reported as an error.
	     */
	    public void delete(int id){
	        SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
	        
	        db.execSQL("delete from "+MyDatabaseHelper.BUBBLE_TABLE+" where id=?",  
	                new Object[]{id});
	        db.close();
	    }

	    /**
	     * Only content and timeStart are written, matched on the bubble's id; title, timeEnd and
	     * createTime keep their stored values.
	     */
	    public void update(Bubble bubble){
	        SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
	        
	        db.execSQL("update "+MyDatabaseHelper.BUBBLE_TABLE+" set content=?,timeStart=? where id=?", new Object[]{
	                bubble.getContent(), bubble.getTimeStart(), bubble.getId() });
	        db.close();
	    }

	    /**
	     * Returns null when no row has this id.
	     */
	    public Bubble find(int id){
	        Bubble ret=null;
	        SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
	        
	        Cursor cursor=db.rawQuery("select * from "+MyDatabaseHelper.BUBBLE_TABLE+" where id=?", new String[]{String.valueOf(id)});
	        
	        // id is the primary key, so at most one row can match and only the first is read.
	        if (cursor.moveToFirst()){
	            int bubbleid=cursor.getInt(cursor.getColumnIndex("id"));
	            String title=cursor.getString(cursor.getColumnIndex("title"));
	            String content=cursor.getString(cursor.getColumnIndex("content"));
	            String timeStart=cursor.getString(cursor.getColumnIndex("timeStart"));
	            String timeEnd=cursor.getString(cursor.getColumnIndex("timeEnd"));
	            String createTime=cursor.getString(cursor.getColumnIndex("createTime"));
	            
	            ret=new Bubble(bubbleid, title, content, timeStart, timeEnd, createTime);
	        }
	        cursor.close();
	        db.close();
	        
	        return ret;
	    }

	    /**
	     * Returns every row in ascending id order, or an empty list when the table has none.
	     */
	    public List<Bubble> getScrollData(){
			List<Bubble> bubbles=new ArrayList<Bubble>();
	        SQLiteDatabase db=myDatabaseHelper.getReadableDatabase();
	        
	        Cursor cursor=db.rawQuery("select * from "
	            +MyDatabaseHelper.BUBBLE_TABLE
	            +" order by id asc", new String[]{});
	        
	        // The cursor starts before the first row, so moveToNext also reads the first row.
	        while (cursor.moveToNext()){
	            int bubbleid=cursor.getInt(cursor.getColumnIndex("id"));
	            String title=cursor.getString(cursor.getColumnIndex("title"));
	            String content=cursor.getString(cursor.getColumnIndex("content"));
	            String timeStart=cursor.getString(cursor.getColumnIndex("timeStart"));
	            String timeEnd=cursor.getString(cursor.getColumnIndex("timeEnd"));
	            String createTime=cursor.getString(cursor.getColumnIndex("createTime"));
	            bubbles.add(new Bubble(bubbleid, title, content, timeStart, timeEnd, createTime));
	        }
	        cursor.close();
	        db.close();
	        
	        return bubbles;
	    }
	
}
