package rallatix.wallpaper.bubblenote;

import android.graphics.Paint;

import java.util.Vector;

// 智能化安排文字块的计算过程,返回完全符合要求的尺寸
public class PerfectScheme {
	String contentText=""; // 输入值
	int fontSize=0;
	double resultWidth=-1; // 结果值1
	double resultHeight=-1; // 结果值2
	Vector<String> strRow=null;
	Paint p=new Paint();
	
	public PerfectScheme(String _text,int _fontSize,Paint _p){
		// Text of 40 or more trimmed characters is cut to its first 40 plus "...".
		if(_text.trim().length()<40){
			contentText=_text;
		}else{
			contentText=_text.trim().substring(0, 40)+"...";
		}
		fontSize=_fontSize;
		p=_p;
		// Empty text skips the layout, leaving width and height at -1 and the row list null.
		if(_text.length()>0){
			calculate();
		}
	}
	
	void calculate(){
		// 从最低可能开始半径
		int numberOfLine=0;
		double assumeWidth=fontSize+1;
		
		while(true){
			numberOfLine=departStrReturnLineCount(assumeWidth);
			// Width grows by 1 px until the rows fit in a block no taller than wide; e.g. font 20
			// with 3 rows needs width 66.
			if((fontSize+2)*numberOfLine<=assumeWidth){
				// 符合矩形条件，赋值并跳出循环
				resultWidth=assumeWidth;
				resultHeight=(fontSize+2)*numberOfLine;
				break;
			}else{
				// 否则继续提升宽度
				assumeWidth++;
			}
		}
	}
	
	// 返回分成的行数，分割的内容返回至 strRow中
	int departStrReturnLineCount(double assumeWidth) {
		double preMeasure=0;
		strRow=new Vector<String>();
		int index=0;
		String strTemp="";
		while (index<contentText.length()){
			char current = contentText.charAt(index);
			preMeasure=this.p.measureText(strTemp+current);
			// A character that does not fit closes the current row and is retried at the start of
			// the next one; one wider than a whole row takes a row of its own.
			if ( preMeasure<=assumeWidth || strTemp.length()==0 ){
				strTemp+=( current);
				index++;
			}
			else{
				strRow.add(strTemp);
				strTemp="";
			}
		}
		strRow.add(strTemp);
		
		return strRow.size();
	}

	public double getRadius(){
		// 设置较大的半径，作为裕度
		return resultWidth*0.707;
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
