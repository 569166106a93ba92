/*
 * Checks TDSUser's friendship requests against the local LeanCloudServer: applying, querying by
 * status, accepting, declining and deleting, plus friendship notifications. setUp resets the
 * shared support and logs in two new users, alice then bob. Notifications and completion callbacks
 * all add to the heard queue, and next takes entries one at a time in arrival order, so each
 * assertion also checks that events came in the expected order.
 */
package com.tapsdk.bootstrap.account;

import static com.tapsdk.bootstrap.account.LeanCloudTestSupport.logInNewUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.leancloud.LCException;
import cn.leancloud.LCFriendship;
import cn.leancloud.LCFriendshipRequest;
import cn.leancloud.callback.LCCallback;
import cn.leancloud.types.LCNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendshipTest {
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private TDSUser alice;
    private TDSUser bob;

    @Before
    public void setUp() throws Exception {
        LeanCloudTestSupport.reset();
        alice = logInNewUser();
        bob = logInNewUser();
    }

    @Test
    public void appliedRequestIsFoundAndAcceptingMakesFriends() {
        // Alice's attributes travel on the request and bob gives his own on accepting, so each
        // side's friendship keeps its own group: work for bob, school for alice.
        LCFriendshipRequest request = alice.applyFriendshipInBackground(bob, Map.of("group", "school")).blockingFirst();
        List<LCFriendshipRequest> pending = requestsTo(bob, LCFriendshipRequest.STATUS_PENDING);
        assertEquals(request.getObjectId(), pending.get(0).getObjectId());
        assertEquals(alice.getObjectId(), pending.get(0).getSourceUser().getObjectId());

        bob.acceptFriendshipRequest(pending.get(0), Map.of("group", "work")).blockingFirst();
        List<LCFriendship> friends = bob.friendshipQuery().findInBackground().blockingFirst();
        assertEquals(alice.getObjectId(), friends.get(0).getFollowee().getObjectId());
        assertEquals("work", friends.get(0).getString("group"));
        assertEquals("school", alice.friendshipQuery().findInBackground().blockingFirst().get(0).getString("group"));
    }

    @Test
    public void declinedRequestMakesNoFriendsAndDeletedRequestIsGone() {
        LCFriendshipRequest request = alice.applyFriendshipInBackground(bob, null).blockingFirst();
        // Declining keeps the request, now with declined status, but makes no friendship.
        bob.declineFriendshipRequest(request).blockingFirst();
        assertTrue(bob.friendshipQuery().findInBackground().blockingFirst().isEmpty());
        assertEquals(1, requestsTo(bob, LCFriendshipRequest.STATUS_DECLINED).size());

        assertTrue(bob.deleteFriendshipRequest(request).blockingFirst());
        assertTrue(requestsTo(bob, LCFriendshipRequest.STATUS_ANY).isEmpty());
        // Deleting null gives false rather than an error.
        assertFalse(bob.deleteFriendshipRequest(null).blockingFirst());
    }

    @Test
    public void receiverHearsNewRequestsAndSenderHearsAnswersUntilUnregistered() throws Exception {
        // register waits for each subscription's done before returning, so neither user can miss
        // the requests that follow.
        register(alice, "alice");
        register(bob, "bob");
        LCFriendshipRequest accepted = alice.applyFriendshipInBackground(bob, null).blockingFirst();
        // The receiver hears of a new request and the sender of its answer, each tagged with the
        // request's objectId.
        assertEquals("bob new " + accepted.getObjectId(), next());
        bob.acceptFriendshipRequest(accepted, null).blockingFirst();
        assertEquals("alice accepted " + accepted.getObjectId(), next());

        LCFriendshipRequest declined = bob.applyFriendshipInBackground(alice, null).blockingFirst();
        assertEquals("alice new " + declined.getObjectId(), next());
        alice.declineFriendshipRequest(declined).blockingFirst();
        assertEquals("bob declined " + declined.getObjectId(), next());

        // Each unregister call gets its own completion callback, and its done is queued like any
        // other entry.
        alice.unregisterFriendshipNotification(callback());
        bob.unregisterFriendshipNotification(callback());
        assertEquals("done", next());
        assertEquals("done", next());
        alice.applyFriendshipInBackground(bob, null).blockingFirst();
        // Once both are unregistered, a new request must leave the queue empty for a full second.
        assertNull(heard.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void registeringWithoutNotificationOrAuthenticatedUserFails() throws Exception {
        // Both refusals arrive through the completion callback as an LCException carrying the
        // reason as its cause, not as a thrown exception.
        alice.registerFriendshipNotification(null, callback());
        assertEquals("FriendshipNotification is null", ((LCException) next()).getCause().getMessage());
        // A TDSUser built with new has never logged in, which gives the not-authenticated refusal.
        new TDSUser().registerFriendshipNotification(notification("nobody"), callback());
        assertEquals("current user is not authenticated.", ((LCException) next()).getCause().getMessage());
    }

    private static List<LCFriendshipRequest> requestsTo(TDSUser user, int status) {
        return user.friendshipRequestQuery(status, true, true).findInBackground().blockingFirst();
    }

    private void register(TDSUser user, String name) throws Exception {
        user.registerFriendshipNotification(notification(name), callback());
        assertEquals("done", next());
    }

    private TDSUser.FriendshipNotification notification(final String name) {
        return new TDSUser.FriendshipNotification() {
            public void onNewRequestComing(LCFriendshipRequest request) {
                heard.add(name + " new " + request.getObjectId());
            }

            public void onRequestAccepted(LCFriendshipRequest request) {
                heard.add(name + " accepted " + request.getObjectId());
            }

            public void onRequestDeclined(LCFriendshipRequest request) {
                heard.add(name + " declined " + request.getObjectId());
            }
        };
    }

    /**
     * Queues done on success and the LCException itself on failure, so tests can compare the first
     * and cast the second.
     */
    private LCCallback<LCNull> callback() {
        return new LCCallback<LCNull>() {
            protected void internalDone0(LCNull result, LCException e) {
                heard.add(null == e ? "done" : e);
            }
        };
    }

    /**
     * Gives null after five seconds with nothing queued, so a missing event fails the assertion
     * instead of blocking the test forever.
     */
    private Object next() throws InterruptedException {
        return heard.poll(5, TimeUnit.SECONDS);
    }
}
