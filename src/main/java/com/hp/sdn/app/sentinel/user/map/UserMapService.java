package com.hp.sdn.app.sentinel.user.map;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * Maps end points to users; the host supplies the implementation.
 */
public interface UserMapService {

    /**
     * The user at the end point, or a future of null when none is known.
     */
    Future<User> getUser(IpAddress ip, MacAddress mac);
}
