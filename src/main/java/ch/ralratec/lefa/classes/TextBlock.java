/*
 * Holds a short and a long text with plain accessors; both are null until set.
 */
package ch.ralratec.lefa.classes;

public class TextBlock {
	
	private String TextShort;
	private String TextLong;

	public String getTextShort() {
		return TextShort;
	}
	public void setTextShort(String textShort) {
		TextShort = textShort;
	}
	public String getTextLong() {
		return TextLong;
	}
	public void setTextLong(String textLong) {
		TextLong = textLong;
	}
	

}
