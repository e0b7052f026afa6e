/*
 * Orders JSONObjects through AssetUpdater.compareVersionObjects; a non-JSONObject argument throws
 * ClassCastException at the cast.
 */
package br.eltaza;

import java.util.Comparator;

import org.json.JSONObject;

public final class JsonComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        return AssetUpdater.compareVersionObjects((JSONObject) a, (JSONObject) b);
    }
}
