package app.felica;

/**
 * Plain holder of five text fields. Each starts as "" rather than null, so getters return "" until
 * set.
 */
public class TextRecord {
	private String name = "";
	private String code = "";
	private String kind = "";
	private String value = "";
	private String note = "";
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
