/*
 * Supplies no request parameters and no headers, since both methods return null. HttpRequesterImpl
 * installs it when HttpConfig has no ParamsProvider.
 */
package com.ximalaya.android.platform.network;

import android.util.Pair;

import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.params.ParamsProvider;

import java.util.List;
import java.util.Map;

public class EmptyParamsProvider implements ParamsProvider {
    @Override
    public List<Pair<String, String>> buildParams(UseCase.RequestValues requestValues) {
        return null;
    }

    @Override
    public Map<String, String> buildHeaders() {
        return null;
    }
}
