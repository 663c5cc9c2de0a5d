// Stands in for the cloud server's userupdate request: the push token a phone sends is kept on its account.
package com.privaria.stand.server;

import org.json.JSONException;
import org.json.JSONObject;

/** userupdate {"pushtoken","phone","nickname","ver","ut"}: 507 when not logged in. */
public class PushRequests {

    public static void register(CloudServer server) {
        server.addHandler("userupdate", PushRequests::userupdate);
    }

    private static void userupdate(CloudServer.Client client, JSONObject body) throws JSONException {
        if (client.account == null) {
            client.send(CloudServer.reply("userupdate", 507));
            return;
        }
        client.account.pushtoken = body.optString("pushtoken");
        client.send(CloudServer.reply("userupdate", 0));
    }
}
