/*
 * Holds a network's type, metered flag and DNS server list as a value whose equals, hashCode and
 * toString cover all three fields.
 */
package app.tunnel;

import java.util.ArrayList;

public final class NetworkDetails {
    public final ArrayList<String> dnsServers;
    public final boolean metered;
    public final int type;

    public NetworkDetails(int i, boolean z, ArrayList arrayList) {
        this.type = i;
        this.metered = z;
        this.dnsServers = arrayList;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkDetails)) {
            return false;
        }
        NetworkDetails networkDetails = (NetworkDetails) obj;
        // DNS lists compare by ArrayList.equals, so order and duplicates matter.
        return this.type == networkDetails.type && this.metered == networkDetails.metered && this.dnsServers.equals(networkDetails.dnsServers);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Computes (type*31 + metered hash)*31 + list hash. For example, type 1, not metered and
        // an empty list give (1 + 1237)*31 + 1 = 38379.
        return this.dnsServers.hashCode() + ((Boolean.hashCode(this.metered) + (Integer.hashCode(this.type) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "NetworkDetails(type=" + this.type + ", metered=" + this.metered + ", dnsServers=" + this.dnsServers + ")";
    }
}
