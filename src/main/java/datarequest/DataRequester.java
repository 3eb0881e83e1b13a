/*
 * Suspend-style request by key and parameters, resumed through the Continuation.
 */
package datarequest;

import java.util.Map;

import kotlin.coroutines.Continuation;

public interface DataRequester {
    Object request(String key, Map<String, Object> params, Continuation<Object> continuation);
}
