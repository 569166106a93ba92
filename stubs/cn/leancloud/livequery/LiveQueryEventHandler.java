/*
 * Stand-in for LeanCloud's live-query event handler: override the events of interest.
 */
package cn.leancloud.livequery;

import cn.leancloud.LCObject;

import java.util.List;

/**
 * Only two events exist here; LeanCloud's handler also has deleted, enter, leave and login events.
 */
public abstract class LiveQueryEventHandler {
    public void onObjectCreated(LCObject object) {
    }

    public void onObjectUpdated(LCObject object, List<String> updatedKeys) {
    }
}
