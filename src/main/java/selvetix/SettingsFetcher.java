/*
 * Fetches settings for two lists as a Kotlin suspend call through the Continuation, and may throw
 * UsercentricsException.
 */
package selvetix;

import com.usercentrics.sdk.errors.UsercentricsException;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface SettingsFetcher {
    Object fetchSettings(List firstList, List secondList, Continuation continuation) throws UsercentricsException;
}
