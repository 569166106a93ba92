/*
 * Stand-in for LeanCloud's live-query completion handler: done(null) on success.
 */
package cn.leancloud.livequery;

import cn.leancloud.LCException;

public abstract class LiveQueryCompletionHandler {
    public abstract void done(LCException e);
}
