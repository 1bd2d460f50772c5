/*
 * Checks KxwBaseActivity's helpers directly, without opening any screen: its MD5 digest of a
 * string, how addUser and getUserList keep saved accounts, and what its HTTP helpers return when
 * the server answers or is gone. Only the last test starts a server, and it stops it inside the
 * test before the final request.
 */
package com.melraria.zwq.kxwansdk.activity;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melraria.zwq.kxwansdk.KxwTestSupport;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.kxw.KxwServer;

@RunWith(RobolectricTestRunner.class)
public class KxwBaseActivityTest {

    /**
     * The uid is derived from the name, e.g. "u-alice", so only gid, name and key vary between
     * saves.
     */
    private static UserInfo user(String gid, String name, String key) {
        UserInfo user = new UserInfo();
        user.setGid(gid);
        user.setLoginName(name);
        user.setUid("u-" + name);
        user.setKey(key);
        return user;
    }

    /**
     * Flattens accounts to "gid/name/key" joined by single spaces in list order, so order and
     * content are checked in one string.
     */
    private static String saved(List<UserInfo> users) {
        StringBuilder sb = new StringBuilder();
        for (UserInfo u : users) {
            sb.append(u.getGid()).append('/').append(u.getLoginName()).append('/').append(u.getKey()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void md5IsLowerCaseHexOfTheUtf8Bytes() {
        KxwBaseActivity base = new KxwBaseActivity();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", base.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", base.md5("abc"));
        // UTF-8, not the platform charset: md5 of the bytes e4 bd a0 e5 a5 bd
        assertEquals("7eca689f0d3389d9dea66ae112e5cfd7", base.md5("你好"));
    }

    @Test
    public void savingAnAccountAgainReplacesItsEntryForThatGameOnly() {
        KxwBaseActivity.addUser(app(), user("1001", "alice", "k1"));
        KxwBaseActivity.addUser(app(), user("1002", "alice", "k2"));
        // The fourth save repeats 1001/alice, so k1 drops out while 1002/alice, which differs only
        // by game, stays.
        KxwBaseActivity.addUser(app(), user("1001", "bob", "k3"));
        KxwBaseActivity.addUser(app(), user("1001", "alice", "k4"));
        // one entry per account and game, the latest save last (the screens' "last match wins")
        assertEquals("1002/alice/k2 1001/bob/k3 1001/alice/k4", saved(KxwBaseActivity.getUserList(app())));
    }

    @Test
    public void aFailedRequestGivesAnEmptyMap() throws Exception {
        KxwServer server = KxwTestSupport.startServer();
        KxwBaseActivity base = new KxwBaseActivity();
        Map<String, String> params = new HashMap<String, String>();
        params.put("gid", KxwTestSupport.GID);
        try {
            // The init answer is a flat string map, so the JSON array of activity ids comes back
            // as its raw text.
            Map<String, String> init = base.sendPOSTRequestForInit(server.base() + "/init", params, "UTF-8");
            assertEquals("1", init.get("code"));
            assertEquals("[\"1\",\"2\",\"3\"]", init.get("activityIds"));
            // The payPage answer also comes back as an empty map.
            assertTrue(base.sendGetUrl(server.base() + "/payPage?order=1", "UTF-8").isEmpty());
        } finally {
            server.stop();
        }
        // With the server stopped the request cannot connect, and the helper returns an empty map
        // instead of throwing.
        assertTrue(base.sendPOSTRequestForInit(server.base() + "/init", params, "UTF-8").isEmpty());
    }
}
