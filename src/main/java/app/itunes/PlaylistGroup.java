/*
 * Named container whose item list starts empty for callers to fill.
 */
package app.itunes;

import java.util.ArrayList;

public class PlaylistGroup {
	public String name;
	public ArrayList items;
	
	public PlaylistGroup(String name) {
		this.name = name;
		this.items = new ArrayList();
	}
}
