package com.galtevio.backend;

import com.galtevio.backend.Installs.Install;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in backend's registration: POST /api/sync (SyncService). A sync without install_id
 * registers a new install; every sync stores the secret and the GCM registration id, answers
 * the winning treatments of the experiments named, and update_required while the app's version
 * code is below the minimum version set with requireVersion.
 */
public class SyncApi {

    private final BackendServer server;
    private int minimumVersion = 0;
    private String updateReason;

    SyncApi(BackendServer server) {
        this.server = server;
        server.route("POST", "/api/sync", this::sync);
    }

    public synchronized void requireVersion(int minimumVersion, String updateReason) {
        this.minimumVersion = minimumVersion;
        this.updateReason = updateReason;
    }

    private synchronized JSONObject sync(BackendServer.Request request) throws JSONException {
        JSONObject answer = new JSONObject();
        String installId = request.param("install_id");
        Install install;
        if (installId == null) {
            install = server.installs.register(request.required("secret"), request.param("hash"));
            answer.put("install_id", install.id);
        } else {
            install = server.installs.authenticate(installId, request.param("secret"));
        }
        String gcmRegistrationId = request.param("gcm_registration_id");
        if (gcmRegistrationId != null) {
            install.gcmRegistrationId = gcmRegistrationId;
        }

        JSONObject winningTreatments = new JSONObject();
        for (String experimentName : request.list("experiment_names[][]")) {
            String winner = server.experiments.winner(experimentName);
            winningTreatments.put(experimentName, winner != null ? winner : JSONObject.NULL);
        }
        answer.put("winning_treatments", winningTreatments);

        String versionCode = request.header("x-hello-version-code");
        if ((versionCode != null ? Integer.parseInt(versionCode) : 0) < minimumVersion) {
            answer.put("update_required", new JSONObject()
                    .put("minimum_version", minimumVersion)
                    .put("update_reason", updateReason));
        }
        return answer;
    }
}
