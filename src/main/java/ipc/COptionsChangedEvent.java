/*
 * An event that holds only its source object and no other data.
 */
package ipc;

import java.util.EventObject;

public class COptionsChangedEvent extends EventObject {
    public COptionsChangedEvent(Object source) {
        super(source);
    }
}
