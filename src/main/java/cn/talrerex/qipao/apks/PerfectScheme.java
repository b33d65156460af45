package cn.talrerex.qipao.apks;

import android.graphics.Paint;

import java.util.Vector;

public class PerfectScheme{
	String contentText="";
	int fontSize=0;
	double resultWidth=-1;double resultHeight=-1;
	Vector<String> strRow=null;
	Paint p=new Paint();
	
	/**
	 * A trimmed text of 40 characters or more is cut to its first 40 characters plus "...".
	 * Shorter text is kept untrimmed. Empty text skips calculate, so width and height stay -1 and
	 * the row list stays null.
	 */
	public PerfectScheme(String text, int fontSize, Paint paint){
		if(text.trim().length()<40){
			this.contentText=text;
		}else{
			this.contentText=text.trim().substring(0, 40) + "...";
		}
		this.fontSize=fontSize;
		this.p=paint;
		if(text.length()>0){
			calculate();
		}
	}
	/**
	 * Finds the smallest width, stepping by 1 from fontSize+1, at which the wrapped lines, each
	 * fontSize+2 high, are no taller than the block is wide. For example, fontSize 10 with 3 lines
	 * needs a width of at least 36.
	 */
	void calculate(){
		double assumeWidth= fontSize+1 ;
		while(true){
			int lineCount = departStrReturnLineCount(assumeWidth);
			if((fontSize+2)*lineCount<=assumeWidth){
				resultWidth=assumeWidth; resultHeight=(fontSize+2)*lineCount;
				break;
			}else{
				assumeWidth++;
			}
		}
	}

	/**
	 * Fills each row greedily, one character at a time, until the measured width would exceed
	 * assumeWidth. A character wider than a whole row takes a row of its own.
	 */
	int departStrReturnLineCount(double assumeWidth){
		int j = 0;
		strRow = new Vector<String>();
		String strTemp = "";
		while (j < contentText.length()) {
			char next = contentText.charAt(j);
			float theWidth = p.measureText(strTemp + next);
			if (theWidth <= assumeWidth || strTemp.length() == 0) {
				strTemp=strTemp+next; 
				j++;
			} else {
				strRow.add(strTemp);
				strTemp = "";
			}

		}
		strRow.add(strTemp);
		return strRow.size();//it will include the last one
	}
	
	/**
	 * 0.707 is about 1/√2, so this is half the diagonal of a square with side resultWidth.
	 */
	public double getRadius(){
		return resultWidth * 0.707;
	}
	public double getWidth(){
		return resultWidth;
	}
	public double getHeight(){
		return resultHeight;
	}
	
	public Vector<String> getRows(){
		return strRow;
	}
	

}
