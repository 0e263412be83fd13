/*
 * Named node whose item list starts empty for callers to fill.
 */
package app.itunes;

import java.util.ArrayList;

public class PlaylistNode {
	public String name;
	public ArrayList items = new ArrayList();
	
	public PlaylistNode(String name) {
		this.name = name;
	}
}
