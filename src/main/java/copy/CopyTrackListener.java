package copy;

import CommonInterface.CCopyTrackEvent;

/**
 * CopyTrackListener defines the callback interface used to signal track started, finished and failed events.
 */
public interface CopyTrackListener
{
	public void onTrackStarted(CCopyTrackEvent event);
	public void onTrackFinished(CCopyTrackEvent event);
	public void onCopyFinished();
	public void onTrackFailed(CCopyTrackEvent event);
}
