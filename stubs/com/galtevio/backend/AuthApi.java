package com.galtevio.backend;

import com.galtevio.backend.Installs.Install;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's phone-number sign-in, a plain stand-in for a sign-in service:
 * POST /api/auth (RequestConfirmation) sends a code to the number through the SmsGateway and
 * answers the sender and the pattern of the message; GET /api/auth (ServerStatusObserver)
 * answers that message's status; POST /api/auth/confirm (ConfirmationCodeSubmitter) accepts the
 * code last sent to that number for that install, and refuses any other with 403.
 */
public class AuthApi {

    private static final String CODE_REGEX = "Your Hello code is (\\d{4})";

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    /** The code last sent, by install id and number. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    AuthApi(BackendServer server) {
        this.server = server;
        server.route("POST", "/api/auth", this::requestCode);
        server.route("GET", "/api/auth", this::status);
        server.route("POST", "/api/auth/confirm", this::confirm);
    }

    private JSONObject requestCode(BackendServer.Request request) throws JSONException {
        Install install = server.installs.authenticate(request.param("install_id"), request.param("secret"));
        String number = request.required("phone_number");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(install.id + " " + number, code);
        server.sms.send(number, CODE_REGEX.replace("(\\d{4})", code));
        return new JSONObject()
                .put("from", new JSONArray().put(SmsGateway.SENDER))
                .put("code_regex", CODE_REGEX);
    }

    private JSONObject status(BackendServer.Request request) throws JSONException {
        String status = server.sms.status(request.required("phone_number"));
        if (status == null) {
            throw new BackendServer.Refusal(404);
        }
        return new JSONObject().put("status", status);
    }

    private JSONObject confirm(BackendServer.Request request) throws JSONException {
        Install install = server.installs.authenticate(request.param("install_id"), request.param("secret"));
        String number = request.required("phone_number");
        String key = install.id + " " + number;
        if (!request.required("confirmation_code").equals(codes.get(key))) {
            throw new BackendServer.Refusal(403);
        }
        codes.remove(key);
        // The number moves to this install; an install that had it loses its verification.
        boolean existed = false;
        for (Install other : server.installs.withVerifiedNumber(number)) {
            other.verifiedNumber = null;
            existed = true;
        }
        install.verifiedNumber = number;
        return new JSONObject().put("phone_number_existed", existed);
    }
}
