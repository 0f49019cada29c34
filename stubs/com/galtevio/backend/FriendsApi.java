package com.galtevio.backend;

import com.galtevio.backend.Installs.Install;
import com.galtevio.net.PhoneNumberHash;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in backend's friend notices: POST /api/friends/joined (FriendNotifierService), sent
 * by an install whose number was just confirmed, pushes friend_joined with that number to every
 * other install that knows the number's hash.
 */
public class FriendsApi {

    FriendsApi(BackendServer server) {
        server.route("POST", "/api/friends/joined", request -> {
            Install joined = server.installs.authenticate(request.param("install_id"), request.param("secret"));
            String number = request.required("phone_number");
            if (!number.equals(joined.verifiedNumber)) {
                throw new BackendServer.Refusal(403);
            }
            for (Install friend : server.installs.knowing(PhoneNumberHash.getPhoneNumberHash(number))) {
                if (friend != joined && friend.gcmRegistrationId != null) {
                    Map<String, String> data = new HashMap<>();
                    data.put("t", "friend_joined");
                    data.put("phone_number", number);
                    server.pushes.send(friend.gcmRegistrationId, data);
                }
            }
            return new JSONObject();
        });
    }
}
