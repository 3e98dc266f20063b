/*
 * Parses a manifest JSON with a "version" string and an "assets" object that maps each name to its
 * size and md5. It keeps the raw text so it can be written to disk as is. diff lists the assets of
 * another manifest that differ from this one. Malformed JSON or a missing required field becomes
 * an IllegalArgumentException.
 */
package com.mellarix.hotfix;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectManifest {
    public String rawData;
    // map file name to Asset(url, size, md5)
    public Map<String, Asset> assetMap = new HashMap<String, Asset>();
    public String version;

    public ProjectManifest(String fileContent) {
        try {
            this.rawData = fileContent;
            JSONObject jsonObject = new JSONObject(fileContent);
            version = jsonObject.getString("version");
            JSONObject assetObj = jsonObject.getJSONObject("assets");
            if (assetObj == null) return;
            Iterator<String> iterator = assetObj.keys();
            while (iterator.hasNext()) {
                String assetName = iterator.next();
                JSONObject assetItem = assetObj.getJSONObject(assetName);
                Asset asset = new Asset();
                asset.name = assetName;
                asset.size = assetItem.getLong("size");
                asset.md5 = assetItem.getString("md5");
                assetMap.put(assetName, asset);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid manifest", e);
        }
    }

    /**
     * Checks each remote asset by name against this manifest: a name missing here, or the same
     * name with a different md5, is listed. The returned objects belong to netVersion, so url, ok
     * and retries set later change netVersion's assets.
     */
    public List<Asset> diff(ProjectManifest netVersion) {
        List<Asset> list = new ArrayList<>();
        for (Asset asset : netVersion.assetMap.values()) {
            Asset myAsset = assetMap.get(asset.name);
            if (myAsset == null) {
                list.add(asset);
            } else {
                if (!myAsset.md5.equals(asset.md5)) {
                    list.add(asset);
                }
            }
        }
        return list;
    }

    public void WritePatchManifest(Activity context) {

    }

    /**
     * name, md5 and size come from the manifest; url, ok and retries are filled in during the
     * download.
     */
    public static class Asset {
        public String name;
        public String md5;
        public long size;
        public String url;
        public boolean ok = false;
        /**
         * Counts the retryAsset calls for this asset.
         */
        public int retries = 0;
    }
}
