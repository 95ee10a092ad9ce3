package app.felica;

/**
 * One item of an RSS feed: its cp (category), title, date, description and link. Each starts as
 * "" rather than null, so getters return "" until set.
 */
public class TextRecord {
	private String category = "";
	private String title = "";
	private String date = "";
	private String description = "";
	private String link = "";
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
