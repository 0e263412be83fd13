/*
 * Receives a COptionsChangedEvent for each options change, load, reset or apply notification.
 */
package ipc;

public interface OptionsListener {
    public void onOptionsChanged(COptionsChangedEvent event);
    public void onOptionsLoaded(COptionsChangedEvent event);
    public void onOptionsReset(COptionsChangedEvent event);
    public void onOptionsApplied(COptionsChangedEvent event);
}
