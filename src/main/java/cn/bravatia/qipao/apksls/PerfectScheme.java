package cn.bravatia.qipao.apksls;

import android.graphics.Paint;

import java.util.Vector;

public class PerfectScheme {

	String contentText = "";
	int fontSize = 0;
	double resultWidth = -1;
	double resultHeight = -1;
	Vector<String> strRow = null;
	Paint p = new Paint();

	public PerfectScheme(String str, int fontSize, Paint paint) {
		// The length is checked on trimmed text, but shorter text is kept untrimmed. Longer text
		// is cut to 40 characters plus "...".
		if (str.trim().length() < 40) {
			this.contentText = str;
		} else {
			this.contentText = str.trim().substring(0, 40) + "...";
		}
		this.fontSize = fontSize;
		this.p = paint;
		// Empty text skips layout, leaving width and height at -1 and strRow null.
		if (str.length() > 0) {
			calculate();
		}
	}

	// Widen the text block until the wrapped lines fit into a square area
	void calculate() {
		double assumeWidth = fontSize + 1;

		for (;;) {
			int strRowCount = departStrReturnLineCount(assumeWidth);

			// The width grows 1 px at a time until the lines stacked at fontSize+2 fit in a
			// square. For example, font 20 with 3 lines needs a width of at least 66.
			if ((fontSize + 2) * strRowCount <= assumeWidth) {
				break;
			} else {
				assumeWidth++;

			}
		}

		resultWidth = assumeWidth;
		resultHeight = (fontSize + 2) * strRow.size();
	}

	int departStrReturnLineCount(double assumeWidth) {
		int strRowCount = 0;

		int i = 0;
		strRow = new Vector<String>();
		String strTemp = "";

		while (i < contentText.length()) {
			char c = contentText.charAt(i);

			float width = p.measureText(strTemp + c);

			// A character that doesn't fit closes the current line and is retried at the start of
			// a new one; one wider than a whole line takes a line of its own.
			if (width <= assumeWidth || strTemp.length() == 0) {
				strTemp = strTemp + c;
				i++;

			} else {
				strRow.add(strTemp);
				strTemp = "";
				strRowCount++;
			}
		}
		strRow.add(strTemp);
		strRowCount++;
		return strRowCount;
	}

	public double getRadius() {

		// 0.707 is about 1/√2. The result is half the square's diagonal, the radius of a circle
		// around the text square.
		return resultWidth * 0.707;
	}

	public double getWidth() {
		return resultWidth;
	}

	public double getHeight() {
		return resultHeight;
	}

	public Vector<String> getRows() {
		return strRow;
	}

}
