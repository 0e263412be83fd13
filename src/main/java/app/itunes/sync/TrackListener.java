/*
 * Callbacks that CopyTrackThread invokes on its thread for each track's start, finish or failure,
 * and once at the end.
 */
package app.itunes.sync;

import CommonInterface.CCopyTrackEvent;

public interface TrackListener {
	public void onStart(CCopyTrackEvent e);
	public void onFinish(CCopyTrackEvent e);
	public void onAllDone();
	public void onFailed(CCopyTrackEvent e);
}
