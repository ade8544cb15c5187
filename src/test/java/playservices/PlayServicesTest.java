/*
 * Exercises the Play services glue under Robolectric. It checks the identity rules of ApiKey, a
 * connection forwarder that relays client callbacks to a helper, status pending results and task
 * completion helpers, and a client that rejects connection calls. Before reading what was
 * delivered, the third test idles the main looper so that any result callbacks queued there have
 * run.
 */
package playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.auth.AuthApi;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    @Test
    public void keysWithOptionsMatchByValueAndKeysWithoutOnlyThemselves() {
        Api api = Auth.PROXY_API;
        AuthApi options = new AuthApi();
        // With options, equality and hash code follow the options: the same AuthApi instance gives
        // equal keys, while a second new AuthApi does not.
        ApiKey a = ApiKey.of(api, options);
        assertEquals(a, ApiKey.of(api, options));
        assertEquals(a.hashCode(), ApiKey.of(api, options).hashCode());
        assertNotEquals(a, ApiKey.of(api, new AuthApi()));

        // Without options, a key equals only itself, not another bare key for the same Api and not
        // a key made with null options; its name is what api.zad() returns.
        ApiKey bare = ApiKey.of(api);
        assertEquals(bare, bare);
        assertNotEquals(bare, ApiKey.of(api));
        assertNotEquals(bare, ApiKey.of(api, null));
        assertEquals(api.zad(), bare.getName());
    }

    @Test
    public void theForwarderPassesCallbacksToItsHelperAndRefusesWithoutOne() {
        // Before setHelper is called, onConnected fails with a NullPointerException whose message
        // names the helper type.
        ConnectionForwarder forwarder = new ConnectionForwarder(Auth.PROXY_API, true);
        try {
            forwarder.onConnected(null);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("ClientConnectionHelper"));
        }
        List<Object> calls = new ArrayList<>();
        // The helper records every call in the order it arrives, so the asserts can check both the
        // arguments and the order.
        forwarder.setHelper(new ConnectionHelper() {
            @Override
            public void onConnectionResult(ConnectionResult result, Api client, boolean autoManage) {
                calls.add(result.getErrorCode() + " " + client.zad() + " " + autoManage);
            }

            @Override
            public void onConnected(Bundle hint) {
                calls.add(hint);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                calls.add(cause);
            }
        });
        Bundle hint = new Bundle();
        forwarder.onConnected(hint);
        forwarder.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
        // A failure becomes onConnectionResult, carrying the Api and the true flag given to the
        // constructor. SIGN_IN_REQUIRED has error code 4, hence the expected "4 ..." string.
        forwarder.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        assertSame(hint, calls.get(0));
        assertEquals(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST, calls.get(1));
        assertEquals("4 " + Auth.PROXY_API.zad() + " true", calls.get(2));
    }

    @Test
    public void pendingResultsAndTasksGetTheResultOrAnApiException() throws Exception {
        List<Result> delivered = new ArrayList<>();
        // The cast selects the GoogleApiClient constructor overload; no client is needed for these
        // calls.
        StatusPendingResult pending = new StatusPendingResult((GoogleApiClient) null);
        pending.setResultCallback(delivered::add);
        Status timeout = new Status(CommonStatusCodes.TIMEOUT);
        // With no result set yet, forcing failure delivers the timeout status itself as the
        // result.
        pending.forceFailureUnlessReady(timeout);

        StatusPendingResult ready = new StatusPendingResult((GoogleApiClient) null);
        ready.setResultCallback(delivered::add);
        ready.setResult(Status.RESULT_SUCCESS);
        // Once a result has been set, forcing failure changes nothing, so only the success status
        // reaches this callback.
        ready.forceFailureUnlessReady(timeout);
        // The main looper is idled so that any queued callbacks run. The delivered list then holds
        // the timeout first and the success second, which is the order the two results were
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, delivered.size());
        assertSame(timeout, delivered.get(0));
        assertSame(Status.RESULT_SUCCESS, delivered.get(1));

        TaskCompletionSource<Object> ok = new TaskCompletionSource<>();
        // A success status completes the task with the given value.
        ResultCallbacks.deliverResult(Status.RESULT_SUCCESS, "value", ok);
        assertEquals("value", ok.getTask().getResult());

        TaskCompletionSource<Object> failed = new TaskCompletionSource<>();
        // A non-success status fails the task with an ApiException that carries the status code,
        // here TIMEOUT.
        ResultCallbacks.deliverStatus(timeout, failed);
        assertFalse(failed.getTask().isSuccessful());
        assertEquals(CommonStatusCodes.TIMEOUT, ((ApiException) failed.getTask().getException()).getStatusCode());
    }

    @Test
    public void aConnectionlessClientRefusesConnectionCalls() {
        // connect() throws UnsupportedOperationException; only the fixed start of the message is
        // checked, whatever follows it.
        ConnectionlessClient client = new ConnectionlessClient(null);
        try {
            client.connect();
            fail();
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().startsWith("Method is not supported by connectionless client"));
        }
    }
}
