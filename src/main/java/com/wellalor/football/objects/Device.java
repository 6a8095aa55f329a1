/*
 * Plain record of one device, with its IP, a watching flag, an update time, model and MAC, all set
 * together by the constructor.
 */
package com.wellalor.football.objects;

public class Device {
    public String ip;
    public boolean watching;
    public long updated;
    public String model;
    public String mac;

    public Device(String ip, boolean watching, long updated, String model, String mac) {
        this.ip = ip;
        this.watching = watching;
        this.updated = updated;
        this.model = model;
        this.mac = mac;
    }
}
