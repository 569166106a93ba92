/*
 * Stand-in for LeanCloud's live-query client, whose realtime SDK for storage-core 8 is not served.
 * subscribe runs the query once with the real LCQuery to learn what already exists, then polls it:
 * an object that appears is reported as created, one whose fields change as updated with the
 * changed keys. unsubscribe stops the polling.
 */
package cn.leancloud.livequery;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LiveQuery {
    private static final long POLL_MILLIS = 200;

    private final LCQuery<? extends LCObject> query;
    private final Map<String, Map<String, Object>> seen = new HashMap<>();
    private volatile LiveQueryEventHandler handler;
    private ScheduledExecutorService poller;

    private LiveQuery(LCQuery<? extends LCObject> query) {
        this.query = query;
    }

    public static LiveQuery initWith(LCQuery<? extends LCObject> query) {
        return new LiveQuery(query);
    }

    public void setHandler(LiveQueryEventHandler handler) {
        this.handler = handler;
    }

    public synchronized void subscribe(LiveQueryCompletionHandler completion) {
        stopPolling();
        seen.clear();
        try {
            poll(false);
        } catch (RuntimeException e) {
            completion.done(e.getCause() instanceof LCException ? (LCException) e.getCause() : new LCException(e));
            return;
        }
        poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "live-query");
            thread.setDaemon(true);
            return thread;
        });
        // Changes are found by polling every 200 ms, so they arrive late and one reverted within
        // an interval goes unseen; LeanCloud's live query pushes them.
        poller.scheduleWithFixedDelay(() -> {
            try {
                poll(true);
            } catch (RuntimeException e) {
                // a failed poll is tried again at the next interval
            }
        }, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
        completion.done(null);
    }

    public synchronized void unsubscribe(LiveQueryCompletionHandler completion) {
        stopPolling();
        completion.done(null);
    }

    private void stopPolling() {
        if (null != poller) {
            poller.shutdownNow();
            poller = null;
        }
    }

    private synchronized void poll(boolean report) {
        // Objects dropping out of the results are never reported, while LeanCloud's live query
        // also sends delete and leave events.
        for (LCObject object : query.find()) {
            Map<String, Object> fields = new HashMap<>(object.getServerData());
            Map<String, Object> old = seen.put(object.getObjectId(), fields);
            if (!report) {
                continue;
            }
            if (null == old) {
                handler.onObjectCreated(object);
                continue;
            }
            Set<String> keys = new HashSet<>(old.keySet());
            keys.addAll(fields.keySet());
            List<String> changed = new ArrayList<>();
            for (String key : keys) {
                if (!Objects.equals(old.get(key), fields.get(key))) {
                    changed.add(key);
                }
            }
            if (!changed.isEmpty()) {
                handler.onObjectUpdated(object, changed);
            }
        }
    }
}
