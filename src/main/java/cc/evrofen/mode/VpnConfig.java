/*
 * Mutable tunnel settings carried between processes in a Bundle. setupBundle writes every field,
 * fromBundle merges a Bundle into the existing values, and clone gives a field-by-field copy.
 */
package cc.evrofen.mode;

import android.os.Bundle;

import java.util.Arrays;

/**
 * What a tunnel is started with. The server is network joined with networkAddition, which may
 * carry user info, path, query and fragment for the same scheme, host and port.
 */
public class VpnConfig implements Cloneable {
    public String network;
    public String networkAddition;
    public String remoteDns;
    public Long adjMtu;
    public String[] bypassCountries;
    public String aclPath;
    public String appSessionId;
    public String userData;

    public void setupBundle(Bundle bundle) {
        bundle.putString("network", network);
        bundle.putString("networkAddition", networkAddition);
        bundle.putString("remoteDns", remoteDns);
        // adjMtu is written only when set, so a receiver keeps its own value rather than reading
        // 0.
        if (adjMtu != null) {
            bundle.putLong("adjMtu", adjMtu);
        }
        bundle.putStringArray("bypassCountries", bypassCountries);
        bundle.putString("aclPath", aclPath);
        bundle.putString("appSessionId", appSessionId);
        bundle.putString("userData", userData);
    }

    /**
     * Takes the fields the Bundle holds and keeps the others as they are.
     */
    public void fromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // getString with a default also returns the default when the key holds null, so a null
        // written by setupBundle leaves the current string in place.
        network = bundle.getString("network", network);
        networkAddition = bundle.getString("networkAddition", networkAddition);
        remoteDns = bundle.getString("remoteDns", remoteDns);
        if (bundle.containsKey("adjMtu")) {
            adjMtu = bundle.getLong("adjMtu");
        }
        if (bundle.containsKey("bypassCountries")) {
            // Unlike the strings, a present key holding null does set the array to null.
            bypassCountries = bundle.getStringArray("bypassCountries");
        }
        aclPath = bundle.getString("aclPath", aclPath);
        appSessionId = bundle.getString("appSessionId", appSessionId);
        userData = bundle.getString("userData", userData);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the clone shares the bypassCountries array with this object.
        return super.clone();
    }

    @Override
    public String toString() {
        return "VpnConfig{network=" + network
                + ", networkAddition=" + networkAddition
                + ", remoteDns=" + remoteDns
                + ", adjMtu=" + adjMtu
                + ", bypassCountries=" + Arrays.toString(bypassCountries)
                + ", aclPath=" + aclPath
                + ", appSessionId=" + appSessionId
                + ", userData=" + userData + '}';
    }
}
