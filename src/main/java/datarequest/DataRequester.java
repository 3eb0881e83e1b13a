package datarequest;

import java.util.Map;

import xk.e_2;

/**
 * The untyped Object return must be cast by callers. The continuation travels with the request.
 */
public interface DataRequester {
    Object request(String key, Map map, e_2 continuation);
}
