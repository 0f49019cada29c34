package com.galtevio.backend;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's experiments: POST /api/experiments/record_treatments (Experiment) keeps
 * the treatment each install got per experiment; the winner of an experiment, once declared with
 * declareWinner, is what the sync answers for it.
 */
public class ExperimentsApi {

    private final Map<String, Map<String, String>> treatmentsByInstall = new ConcurrentHashMap<>();
    private final Map<String, String> winners = new ConcurrentHashMap<>();

    ExperimentsApi(BackendServer server) {
        server.route("POST", "/api/experiments/record_treatments", request -> {
            String installId = request.required("install_id");
            if (server.installs.get(installId) == null) {
                throw new BackendServer.Refusal(404);
            }
            treatmentsByInstall.computeIfAbsent(installId, k -> new ConcurrentHashMap<>())
                    .putAll(request.map("experiments"));
            return new JSONObject();
        });
    }

    /**
     * The treatments recorded for an install, by experiment name.
     */
    public Map<String, String> treatments(String installId) {
        Map<String, String> treatments = treatmentsByInstall.get(installId);
        return treatments != null ? treatments : new ConcurrentHashMap<String, String>();
    }

    public void declareWinner(String experimentName, String treatmentName) {
        winners.put(experimentName, treatmentName);
    }

    String winner(String experimentName) {
        return winners.get(experimentName);
    }
}
