package selvetix;

import com.usercentrics.sdk.errors.UsercentricsException;

import java.util.List;

import xk.e_2;

/**
 * May throw UsercentricsException. The untyped Object return must be cast by callers.
 */
public interface SettingsFetcher {
    Object fetchSettings(List firstList, List secondList, e_2 continuation) throws UsercentricsException;
}
