package com.galtevio.backend;

import com.galtevio.backend.Installs.Install;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's invites. GET /api/invites/eligible (Invite.retrieveEligibility) sorts
 * the number hashes an install asks about: a hash of a signed-in install is "ott" to a signed-in
 * sender and "ineligible" to any other (it has the app already), a hash this sender has invited is
 * "ineligible", the rest "eligible". POST /api/invites (Invite.sendInvites) answers, for each hash
 * that is not of a signed-in install, the invite text with the sender's /i/ link, which the phone
 * sends as an SMS. The hashes asked about or invited become known to the sender.
 */
public class InvitesApi {

    private static final String INVITE_TEXT = "Chat with me for free on Hello: ";

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    /** The invite code of each sender, by install id. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The hashes each sender has invited, by install id. */
    private final Map<String, Set<String>> invited = new ConcurrentHashMap<>();

    InvitesApi(BackendServer server) {
        this.server = server;
        server.route("GET", "/api/invites/eligible", this::eligible);
        server.route("POST", "/api/invites", this::invite);
    }

    private JSONObject eligible(BackendServer.Request request) throws JSONException {
        Install sender = sender(request);
        // The secret comes only from an install that has one; without it the sender is not
        // signed in.
        boolean signedIn = request.param("secret") != null
                && server.installs.authenticate(sender.id, request.param("secret")).verifiedNumber != null;
        JSONArray eligible = new JSONArray();
        JSONArray ineligible = new JSONArray();
        JSONArray ott = new JSONArray();
        for (String hash : request.list("hashes[][]")) {
            sender.knownHashes.add(hash);
            if (server.installs.isSignedIn(hash)) {
                (signedIn ? ott : ineligible).put(hash);
            } else if (invitedBy(sender).contains(hash)) {
                ineligible.put(hash);
            } else {
                eligible.put(hash);
            }
        }
        return new JSONObject().put("eligible", eligible).put("ineligible", ineligible).put("ott", ott);
    }

    private JSONObject invite(BackendServer.Request request) throws JSONException {
        Install sender = sender(request);
        String code = codes.computeIfAbsent(sender.id, id -> Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        JSONObject messages = new JSONObject();
        for (String hash : request.list("hashes[][]")) {
            sender.knownHashes.add(hash);
            if (!server.installs.isSignedIn(hash)) {
                invitedBy(sender).add(hash);
                messages.put(hash, INVITE_TEXT + MediaSmsApi.SITE + "/i/" + code);
            }
        }
        return new JSONObject().put("messages", messages);
    }

    /**
     * The install named by sender_id; an unknown one is refused with 403.
     */
    private Install sender(BackendServer.Request request) {
        Install sender = server.installs.get(request.required("sender_id"));
        if (sender == null) {
            throw new BackendServer.Refusal(403);
        }
        return sender;
    }

    private Set<String> invitedBy(Install sender) {
        return invited.computeIfAbsent(sender.id, id -> ConcurrentHashMap.newKeySet());
    }
}
