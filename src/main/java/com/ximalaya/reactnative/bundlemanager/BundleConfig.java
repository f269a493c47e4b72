/*
 * Parses a JSON bundle configuration into an optional base bundle and a list of business bundles,
 * which are then read through the getters. Both constructors reject empty input, wrap JSON errors
 * in ConfigException and hand the parsed object to parseConfig. There the assets flag chooses the
 * asset-specific bundle subclasses.
 */
package com.ximalaya.reactnative.bundlemanager;

import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.AssetBaseBundle;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.RnFileBundle;
import com.ximalaya.reactnative.bundlemanager.sources.ConfigException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleConfig
{
    /**
     * Null when the config has no "base" object.
     */
    private BaseBundle2 base;
    /**
     * Null, not empty, when "business" is missing or has zero entries.
     */
    private List<Bundle2> business;

    /**
     * Behaves the same as passing false for isFromAssets.
     */
    public BundleConfig(String configJson) throws ConfigException
    {
        if (TextUtils.isEmpty(configJson))
        {
            throw new ConfigException("config cannot be null");
        }

        try
        {
            JSONObject configObject = new JSONObject(configJson);
            parseConfig(configObject,false);
        }catch (JSONException e)
        {
            throw new ConfigException(e);
        }
    }

    public BundleConfig(String configJson,boolean isFromAssets) throws ConfigException
    {
        if (TextUtils.isEmpty(configJson))
        {
            throw new ConfigException("config cannot be null");
        }
        try
        {
            JSONObject configObject = new JSONObject(configJson);
            parseConfig(configObject,isFromAssets);
        }catch (JSONException e)
        {
            throw new ConfigException(e);
        }
    }

    public BaseBundle2 getBase()
    {
        return base;
    }

    public List<Bundle2> getBusiness()
    {
        return business;
    }

    private void parseConfig(JSONObject config, boolean isFromAssets) throws ConfigException
    {
        if (config == null)
        {
            throw new ConfigException("config cannot be null");
        }

        //parse base bundle
        JSONObject baseObj = config.optJSONObject("base");
        if (baseObj != null)
        {
            // Assets configs produce an AssetBaseBundle, which DatabaseBundleSource.setBase keeps
            // in its cache but does not write to preferences.
            base = isFromAssets ? new AssetBaseBundle(baseObj) : new BaseBundle2(baseObj);
        }

        //parse business bundles
        JSONArray business = config.optJSONArray("business");
        if (business != null)
        {
            try
            {
                int bundleCount = business.length();
                if (bundleCount > 0)
                {
                    this.business = new ArrayList<>();
                    for (int i = 0; i < bundleCount; i++)
                    {
                        // getJSONObject throws when an entry is not an object, and the catch below
                        // turns that into a ConfigException. So one bad entry loses the whole
                        // business list.
                        JSONObject bundle = business.getJSONObject(i);
                        // Assets configs yield RnFileBundle entries, and BundleManager relies on
                        // this when it casts them to submit preset syncs.
                        Bundle2 b = isFromAssets ? new RnFileBundle(bundle) : new Bundle2(bundle);
                        this.business.add(b);
                    }
                }
            } catch (JSONException e)
            {
                throw new ConfigException(e);
            }
        }
    }
}
