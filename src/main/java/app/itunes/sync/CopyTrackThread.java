/*
 * Runs on its own thread, popping tracks from a stack and adding each one to a playlist through
 * ScriptBuilder. Listeners are told when each track starts and whether it finished or failed.
 * Because the pending tracks are a stack, they are processed in the reverse of the order they were
 * pushed. cancel stops the loop between tracks; onAllDone still fires afterwards whenever
 * listeners exist.
 */
package app.itunes.sync;

import CommonInterface.CCopyTrackEvent;
import CommonInterface.CopyTrackInfo;
import app.itunes.TrackInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class CopyTrackThread extends Thread {
	/**
	 * The caller's stack is used directly and emptied by the thread, not copied.
	 */
	private Stack pending;
	private int total;
	private String libraryName;
	private volatile boolean stopped;
	
	private List listeners = new ArrayList();
	
	/**
	 * With an empty stack, run only fires onAllDone.
	 */
	public CopyTrackThread() {
		this(new Stack(), null);
	}
	
	public synchronized void addListener(TrackListener listener) {
		listeners.add(listener);
	}
	
	public synchronized void removeListener(TrackListener listener) {
		listeners.remove(listener);
	}
		
	/**
	 * The fire methods hold the same lock as addListener and removeListener, so the list cannot
	 * change during iteration. Listener callbacks run on the copy thread while that lock is held.
	 */
	private synchronized void fireTrackStarted(CopyTrackInfo cti) {
		CCopyTrackEvent e = new CCopyTrackEvent(this, cti);
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((TrackListener)it.next()).onStart(e);
		}
	}
	
	private synchronized void fireTrackFinished(CopyTrackInfo cti) {
		CCopyTrackEvent e = new CCopyTrackEvent(this, cti);
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((TrackListener)it.next()).onFinish(e);
		}
	}
	
	private synchronized void fireTrackFailed(CopyTrackInfo cti) {
		CCopyTrackEvent e = new CCopyTrackEvent(this, cti);
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((TrackListener)it.next()).onFailed(e);
		}
	}
	
	private synchronized void fireAllDone() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((TrackListener)it.next()).onAllDone();
		}
	}
	
	public CopyTrackThread(Stack pending, String libraryName) {
		this.pending = pending;
		// total is fixed here, so tracks pushed later are processed but are not counted in
		// totalTracks.
		this.total = pending.size();
		if (libraryName == null) {
			this.libraryName = "Library";
		} else {
			this.libraryName = libraryName;
		}
	}
	
	public void run() {
		processTracks();
	}
	
	private void processTracks() {
		int count = 0;
		ScriptBuilder builder = new ScriptBuilder();
		// stopped is reset when processing begins, so a cancel issued before the thread starts has
		// no effect.
		this.stopped = false;
		while (pending.size() != 0 && !stopped) {
			// count is the 1-based position of the current track, for example 3 of totalTracks.
			count++;
			TrackInfo track = (TrackInfo)pending.pop();
			if (listeners != null && listeners.size()>0) {
				CopyTrackInfo cti = new CopyTrackInfo(track.artist, track.album, track.title, count, track.persistentId);
				cti.totalTracks = total;
				cti.trackId = track.trackId;
				fireTrackStarted(cti);
			}
			// Double quotes in the playlist name become single quotes before the name goes into
			// the script.
			libraryName = libraryName.replaceAll("\"", "'");
			boolean scriptSuccess = builder.run(track, libraryName);
			
			if (scriptSuccess) {
				if (listeners != null && listeners.size()>0) {
					CopyTrackInfo cti = new CopyTrackInfo(track.artist, track.album, track.title, count, track.persistentId);
					cti.totalTracks = total;
					cti.trackId = track.trackId;
					cti.persistentId = track.persistentId;
					fireTrackFinished(cti);
				}
			} else {
				if (listeners != null && listeners.size()>0) {
					CopyTrackInfo cti = new CopyTrackInfo(track.artist, track.album, track.title, count, track.persistentId);
					cti.totalTracks = total;
					cti.trackId = track.trackId;
					cti.persistentId = track.persistentId;
					fireTrackFailed(cti);
				}
			}
		}
		if (listeners != null && listeners.size()>0) {
			fireAllDone();
		}
	}
	
	public void cancel() {
		this.stopped = true;
	}
}
