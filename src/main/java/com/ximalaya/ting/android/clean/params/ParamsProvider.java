/*
 * Supplies name-value parameter pairs for a use case request and a map of headers; RequestHelper
 * merges those headers into every request it builds.
 */
package com.ximalaya.ting.android.clean.params;

import android.util.Pair;

import com.ximalaya.ting.android.clean.UseCase;

import java.util.List;
import java.util.Map;

public interface ParamsProvider
{
    List<Pair<String, String>> buildParams(UseCase.RequestValues request);

    Map<String, String> buildHeaders();

}
