/*
 * Holds one list entry, an image resource id and a label, which DrawerItemAdapter shows in each
 * row.
 */
package ch.ralratec.lefa.classes;

public class DrawerItem {
	
	private int imageRessource;
	private String itemText;
	
	public int getImageRessource() {
		return imageRessource;
	}
	public void setImageRessource(int imageRessource) {
		this.imageRessource = imageRessource;
	}
	public String getItemText() {
		return itemText;
	}
	public void setItemText(String itemText) {
		this.itemText = itemText;
	}

}
