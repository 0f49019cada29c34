package com.galtevio.backend;

import com.galtevio.backend.Installs.Install;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in backend's in-app (OTT) messages between signed-in numbers. Every call comes from an
 * install signed in with its phone_number (else 403).
 * - POST /api/ott_messages (ott/SendTextService) keeps a text for each recipient number, which
 *   must be signed in at some install (else 460), and answers its id.
 * - GET /api/ott_messages (ott/CheckServerApi) answers the messages waiting for the number, the
 *   receipts for what it sent and the read entries. A message waiting for a number that is no
 *   longer signed in anywhere fails: its sender gets a failed receipt.
 * - POST /api/ott_messages/ack (CheckServerApi) clears what was acknowledged; an acknowledged
 *   message is delivered, a delivered receipt for its sender (delivered_no_read when the
 *   recipient sends no read receipts).
 * - POST /api/ott_messages/read (ott/readreceipts/ReadReceiptApi) turns delivered message ids
 *   into read entries for their senders (and their receipts still waiting into read).
 * Whoever gets something to fetch is pushed "check_messages".
 */
public class OttMessagesApi {

    private static final String DELIVERED = "delivered";
    private static final String DELIVERED_NO_READ = "delivered_no_read";
    private static final String FAILED = "failed";
    private static final String READ = "read";

    /** A message waiting for one recipient. */
    private static class Waiting {
        final String id;
        final String sender;
        final String recipient;
        final JSONObject content;

        Waiting(String id, String sender, String recipient, JSONObject content) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.content = content;
        }
    }

    private final BackendServer server;
    private final List<Waiting> waiting = new ArrayList<>();
    /** The receipts ({message_id, recipient, state}) and the read entries, by sender number. */
    private final Map<String, List<JSONObject>> receipts = new HashMap<>();
    private final Map<String, List<JSONObject>> read = new HashMap<>();
    /** The sender of each delivered message, by recipient number and message id. */
    private final Map<String, String> delivered = new HashMap<>();

    OttMessagesApi(BackendServer server) {
        this.server = server;
        server.route("POST", "/api/ott_messages", this::send);
        server.route("GET", "/api/ott_messages", this::check);
        server.route("POST", "/api/ott_messages/ack", this::ack);
        server.route("POST", "/api/ott_messages/read", this::markRead);
    }

    private synchronized JSONObject send(BackendServer.Request request) throws JSONException {
        String sender = signedIn(request);
        String text = request.required("message_text");
        List<String> recipients = request.list("recipient_phone_numbers[]");
        for (String recipient : recipients) {
            if (server.installs.withVerifiedNumber(recipient).isEmpty()) {
                throw new BackendServer.Refusal(460);
            }
        }
        String id = UUID.randomUUID().toString();
        for (String recipient : recipients) {
            deliver(id, sender, recipient, new JSONObject().put("text", text));
        }
        return new JSONObject().put("id", id);
    }

    /**
     * Keeps a message for the recipient number: {"text": …}, or a media description
     * (content_type, url, is_tap, caption, location) as MediaSmsApi gives it.
     */
    synchronized void deliver(String id, String sender, String recipient, JSONObject content) {
        waiting.add(new Waiting(id, sender, recipient, content));
        push(recipient);
    }

    private synchronized JSONObject check(BackendServer.Request request) throws JSONException {
        String number = signedIn(request);
        JSONArray messages = new JSONArray();
        for (Iterator<Waiting> it = waiting.iterator(); it.hasNext();) {
            Waiting message = it.next();
            if (message.sender.equals(number) && server.installs.withVerifiedNumber(message.recipient).isEmpty()) {
                it.remove();
                entries(receipts, number).add(receipt(message.id, message.recipient, FAILED));
            } else if (message.recipient.equals(number)) {
                JSONObject json = new JSONObject(message.content.toString())
                        .put("id", message.id)
                        .put("from", message.sender);
                messages.put(json);
            }
        }
        return new JSONObject()
                .put("messages", messages)
                .put("receipts", new JSONArray(entries(receipts, number)))
                .put("read", new JSONArray(entries(read, number)));
    }

    private synchronized JSONObject ack(BackendServer.Request request) throws JSONException {
        String number = signedIn(request);
        String state = "1".equals(request.param("read_receipts")) ? DELIVERED : DELIVERED_NO_READ;
        List<String> ids = request.list("message_ids[][]");
        for (Iterator<Waiting> it = waiting.iterator(); it.hasNext();) {
            Waiting message = it.next();
            if (message.recipient.equals(number) && ids.contains(message.id)) {
                it.remove();
                delivered.put(number + " " + message.id, message.sender);
                entries(receipts, message.sender).add(receipt(message.id, number, state));
                push(message.sender);
            }
        }
        remove(entries(receipts, number), request.list("receipt_message_ids[][]"), request.list("receipt_message_recipients[][]"));
        remove(entries(read, number), request.list("read_message_ids[][]"), request.list("read_message_recipients[][]"));
        return new JSONObject();
    }

    private synchronized JSONObject markRead(BackendServer.Request request) throws JSONException {
        String number = signedIn(request);
        for (String id : request.list("message_ids[][]")) {
            String sender = delivered.remove(number + " " + id);
            if (sender != null) {
                for (JSONObject receipt : entries(receipts, sender)) {
                    if (receipt.getString("message_id").equals(id) && receipt.getString("recipient").equals(number)) {
                        receipt.put("state", READ);
                    }
                }
                entries(read, sender).add(new JSONObject().put("message_id", id).put("recipient", number));
                push(sender);
            }
        }
        return new JSONObject();
    }

    /**
     * The number of the calling install, which must be signed in with the phone_number it sends.
     */
    private String signedIn(BackendServer.Request request) {
        Install install = server.installs.authenticate(request.param("install_id"), request.param("secret"));
        String number = request.param("phone_number");
        if (number == null || !number.equals(install.verifiedNumber)) {
            throw new BackendServer.Refusal(403);
        }
        return number;
    }

    private static JSONObject receipt(String id, String recipient, String state) throws JSONException {
        return new JSONObject().put("message_id", id).put("recipient", recipient).put("state", state);
    }

    private static List<JSONObject> entries(Map<String, List<JSONObject>> bySender, String sender) {
        return bySender.computeIfAbsent(sender, k -> new ArrayList<>());
    }

    /**
     * Removes the entries whose message_id and recipient are a pair of the two parallel lists.
     */
    private static void remove(List<JSONObject> entries, List<String> ids, List<String> recipients) {
        for (int i = 0; i < ids.size() && i < recipients.size(); i++) {
            for (Iterator<JSONObject> it = entries.iterator(); it.hasNext();) {
                JSONObject entry = it.next();
                if (ids.get(i).equals(entry.optString("message_id")) && recipients.get(i).equals(entry.optString("recipient"))) {
                    it.remove();
                }
            }
        }
    }

    private void push(String number) {
        Map<String, String> data = new HashMap<>();
        data.put("t", "check_messages");
        for (Install install : server.installs.withVerifiedNumber(number)) {
            if (install.gcmRegistrationId != null) {
                server.pushes.send(install.gcmRegistrationId, data);
            }
        }
    }
}
