/*
 * Carries one stored note as plain values: an id plus five text columns, built either from a full
 * row or, for a note not yet stored, from its content alone or from content and start time. Only
 * content and timeStart have setters, so those are the two values an edit can change.
 */
package rallatix.wallpaper.bubblenote;

/**
 * One row of table bubbleInfo. Text fields that are not given are "", as the seed rows store them.
 */
public class Bubble {
	private int id;
	private String title = "";
	private String content = "";
	private String timeStart = "";
	private String timeEnd = "";
	private String createTime = "";

	public Bubble(int id, String title, String content, String timeStart, String timeEnd, String createTime) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		this.createTime = createTime;
	}

	/**
	 * id stays at the int default 0 here, and the other text fields keep their "" initializers.
	 */
	public Bubble(String content) {
		this.content = content;
	}

	public Bubble(String content, String timeStart) {
		this.content = content;
		this.timeStart = timeStart;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(String timeStart) {
		this.timeStart = timeStart;
	}

	public String getTimeEnd() {
		return timeEnd;
	}

	public String getCreateTime() {
		return createTime;
	}
}
