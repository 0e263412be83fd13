/*
 * Carries one CopyTrackInfo from a copy job to its listeners, together with the object that fired
 * it.
 */
package CommonInterface;

import java.util.EventObject;

public class CCopyTrackEvent extends EventObject {
	private CopyTrackInfo trackInfo;

	public CCopyTrackEvent(Object source, CopyTrackInfo trackInfo) {
		super(source);
		this.trackInfo = trackInfo;
	}

	public CopyTrackInfo getTrackInfo() {
		return trackInfo;
	}
}
