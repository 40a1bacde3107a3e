/*
 * An immutable record of an end point's five attributes whose equals and hashCode cover all of
 * them, null parts included, through Objects.equals and Objects.hash. Two instances that differ
 * only in VLAN are separate keys.
 */
package com.hp.sdn.app.sentinel.stats;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Objects;

/**
 * Every dimension of an end point: MAC, IP, user name, VLAN and group name. Used as a grouping
 * key, so all five take part in equality.
 */
public final class FullEndPointInfo {

    private final MacAddress mac;
    private final IpAddress ip;
    private final String userName;
    private final int vlanID;
    private final String groupName;

    public FullEndPointInfo(MacAddress mac, IpAddress ip, String userName, int vlanID, String groupName) {
        this.mac = mac;
        this.ip = ip;
        this.userName = userName;
        this.vlanID = vlanID;
        this.groupName = groupName;
    }

    public MacAddress getMac() {
        return mac;
    }

    public IpAddress getIp() {
        return ip;
    }

    public String getUserName() {
        return userName;
    }

    public int getVlanID() {
        return vlanID;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public boolean equals(Object obj) {
        // Null and objects of other types give false.
        if (!(obj instanceof FullEndPointInfo)) {
            return false;
        }
        FullEndPointInfo that = (FullEndPointInfo) obj;
        // Every field must match, with null matching only null; the int VLAN is compared first as
        // the cheapest test.
        return vlanID == that.vlanID && Objects.equals(mac, that.mac) && Objects.equals(ip, that.ip)
                && Objects.equals(userName, that.userName) && Objects.equals(groupName, that.groupName);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes vlanID and accepts null fields, so records with null attributes still
        // hash consistently with equals.
        return Objects.hash(mac, ip, userName, vlanID, groupName);
    }

    @Override
    public String toString() {
        return "FullEndPointInfo{mac=" + mac + ", ip=" + ip + ", userName=" + userName + ", vlanID=" + vlanID
                + ", groupName=" + groupName + '}';
    }
}
