/*
 * Robolectric unit tests of three pieces the screens rely on: BubbleDao over the bubbleInfo table,
 * PerfectScheme's wrapping of a note's text into rows that fit a square, and
 * TimePickerForBev.str2Date's parsing of stored times. No activity is started; each check builds
 * its object directly.
 */
package rallatix.wallpaper.bubblenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.Date;

/** The rules the app rests on: the store, the text layout of a bubble and the time format. */
@RunWith(RobolectricTestRunner.class)
public class NoteLogicTest {

	@Test
	public void storeSeedsThreeNotesAndKeepsIdsAndUntouchedColumns() {
		BubbleDao dao = new BubbleDao(RuntimeEnvironment.getApplication());
		// A fresh store holds three seed notes whose unset text columns read as "", not null.
		Bubble seed = dao.find(1);
		assertEquals("轻触屏幕下方按钮可以开始记事", seed.getContent());
		assertEquals("", seed.getTitle());
		assertEquals("", seed.getTimeStart());
		assertEquals("", seed.getTimeEnd());
		assertEquals("", seed.getCreateTime());
		assertEquals(3, dao.getScrollData().size());

		// Title and timeEnd have no Bubble setters, so raw SQL sets them, and the update that
		// follows must leave them as they are.
		SQLiteDatabase db = new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("update bubbleInfo set title='标题', timeEnd='e' where id=2");
		db.close();
		Bubble edited = dao.find(2);
		edited.setContent("新字");
		edited.setTimeStart("2030-01-01 10:00");
		dao.update(edited);
		Bubble stored = dao.find(2);
		assertEquals("新字", stored.getContent());
		assertEquals("2030-01-01 10:00", stored.getTimeStart());
		assertEquals("标题", stored.getTitle());
		assertEquals("e", stored.getTimeEnd());

		// Deleting an id twice is harmless, and ids keep counting after a delete: with 1, 2 and 3
		// used, the next insert gets 4.
		dao.delete(3);
		dao.delete(3);
		assertNull(dao.find(3));
		assertEquals("a deleted id is not reused", 4, dao.insert(new Bubble("x")));
	}

	static String joined(PerfectScheme ps) {
		return String.join("", ps.getRows());
	}

	@Test
	public void schemeCutsAt40AndWrapsRowsIntoTheWidth() {
		Paint paint = new Paint();
		paint.setTextSize(16);
		// This text has 45 characters. Text over 40 is cut to its first 40 plus "...", while 39
		// characters pass whole.
		String fortyFive = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五";
		assertEquals(fortyFive.substring(0, 40) + "...", joined(new PerfectScheme(fortyFive, 16, paint)));
		String thirtyNine = fortyFive.substring(0, 39);
		assertEquals(thirtyNine, joined(new PerfectScheme(thirtyNine, 16, paint)));

		PerfectScheme ps = new PerfectScheme("今天下午三点开会", 16, paint);
		for (String row : ps.getRows())
			assertTrue(row, paint.measureText(row) <= ps.getWidth());
		// Every row fits the width, and each row takes 18 units at text size 16, so the height is
		// 18 times the row count.
		assertEquals(18 * ps.getRows().size(), ps.getHeight(), 0);
		assertTrue("the rows fit a square", ps.getHeight() <= ps.getWidth());

		// Empty text yields no rows (null) and a width of -1.
		PerfectScheme empty = new PerfectScheme("", 16, paint);
		assertNull(empty.getRows());
		assertEquals(-1, empty.getWidth(), 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void schemeGivesAGlyphWiderThanARowARowOfItsOwn() {
		Paint paint = new Paint();
		paint.setTextSize(16);
		// NATIVE graphics measures real glyph widths. This glyph is wider than 17 yet must still
		// come out as one row of height 18.
		assertTrue(paint.measureText("\uFDFD") > 17);
		PerfectScheme ps = new PerfectScheme("\uFDFD", 16, paint);
		assertEquals("\uFDFD", joined(ps));
		assertEquals(18, ps.getHeight(), 0);
	}

	@Test
	public void str2DateReadsThePickersFormatAndFallsBackToADate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(TimePickerForBev.str2Date("2027-03-05 09:07"));
		assertEquals(2027, cal.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
		assertEquals(5, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(7, cal.get(Calendar.MINUTE));

		// Text holding only a date falls back to midnight of that day, while text with no date at
		// all throws IllegalArgumentException.
		Date day = TimePickerForBev.str2Date("2027-03-05");
		cal.setTime(day);
		assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, cal.get(Calendar.DAY_OF_MONTH));
		try {
			TimePickerForBev.str2Date("tomorrow");
			throw new AssertionError("no date in the text");
		} catch (IllegalArgumentException expected) {
		}
	}
}
