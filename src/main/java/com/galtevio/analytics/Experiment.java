package com.galtevio.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtevio.CurrentInstall;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.UriHelper;
import com.galtevio.utils.SimpleFutureTask;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Static registry of A/B experiments, each with weighted treatments and an implicit "control" of
 * weight 1. A device's treatment is the winning one if known, else the one already assigned on the
 * device.
 */
public class Experiment {
    private static final Map<String, Experiment> experiments;
    private static final String EXISTING_TREATMENT_PREFS = "com.galtevio.analytics.existing_treatments";
    private static final String WINNING_TREATMENT_PREFS = "com.galtevio.analytics.winning_treatments";
    private static final SimpleFutureTask<Treatments> storedTreatments;

    public static final String CONTROL = "control";
    public static final String TREATMENT_REMOVE_INVITE_CONFIRMATION = "no_confirmation";

    private static Context context;

    static {
        // Must be created before any Builder.build() below, since build() registers into this map.
        experiments = new HashMap<>();
        new Builder(Leanplum.EXPERIMENT_REMOVE_INVITE_CONFIRMATION)
                .putTreatment(TREATMENT_REMOVE_INVITE_CONFIRMATION)
                .build();
        // Deferred so prefs are read only when init() runs, after setContext(). The loader drops
        // stored entries for unregistered experiments, so every experiment must be built above it.
        storedTreatments = new SimpleFutureTask<>(new Callable<Treatments>() {
            @Override
            public Treatments call() throws Exception {
                return new Treatments(loadWinningTreatments(), loadExistingTreatments());
            }
        });
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Loads the winning and existing treatments stored on the device. Needs the context to be set.
     */
    public static void init() {
        // Requires setContext() first; the loader reads SharedPreferences through the static
        // context.
        storedTreatments.run();
    }

    /**
     * Stores the winning treatments of known experiments for later use by {@link #treatmentFor}.
     *
     * @param winningTreatments the winning treatments map.
     */
    public static void saveWinningTreatments(Map<String, String> winningTreatments) {
        Map<String, String> updatedTreatments = new HashMap<>();

        Map<String, String> existingWinningTreatments = storedTreatments.getQuietly().winning;
        for (String experimentName : experiments.keySet()) {
            String newWinningTreatment = winningTreatments.get(experimentName);
            // Only registered experiments are considered. Missing or unchanged winners are
            // skipped, so an unchanged map writes nothing and stored winners are never removed
            // here.
            if (newWinningTreatment != null && !newWinningTreatment.equals(existingWinningTreatments.get(experimentName))) {
                updatedTreatments.put(experimentName, newWinningTreatment);
            }
        }
        if (!updatedTreatments.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(WINNING_TREATMENT_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            Set<Map.Entry<String, String>> entries = updatedTreatments.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String experimentName = entry.getKey();
                String treatmentName = entry.getValue();

                // The in-memory map is updated alongside prefs so treatmentFor() sees the new
                // winner without reloading.
                existingWinningTreatments.put(experimentName, treatmentName);
                prefsEditor.putString(experimentName, treatmentName);
            }
            prefsEditor.apply();
        }
    }

    /**
     * Returns the treatment for the given experiment name. If there is a winning treatment, it is always returned.
     * Otherwise the treatment already stored on this device is returned. If there is no such experiment, returns
     * {@link #CONTROL}, otherwise picks a random treatment for the given experiment and stores it on the device, so
     * that next calls return the same treatment on this device.
     *
     * @param experimentName the name of the experiment.
     * @return the treatment to apply for {@param experimentName}.
     */
    public static String treatmentFor(String experimentName) {
        Treatments treatments = storedTreatments.getQuietly();
        String treatmentName = treatments.winning.get(experimentName);
        if (treatmentName != null) {
            return treatmentName;
        }
        treatmentName = treatments.existing.get(experimentName);
        if (treatmentName != null) {
            return treatmentName;
        }

        Experiment experiment = experiments.get(experimentName);
        if (experiment == null) {
            // Unknown experiments get control without anything being stored or recorded.
            return CONTROL;
        }

        // Stored in the existing-treatments prefs so later calls and later launches return the
        // same pick.
        treatmentName = experiment.getRandomTreatment();
        treatments.existing.put(experimentName, treatmentName);
        SharedPreferences.Editor prefsEditor = getSharedPreferences().edit();
        prefsEditor.putString(experimentName, treatmentName);
        prefsEditor.apply();

        // Record the new treatment right away if the install is already registered.
        if (CurrentInstall.getInstallId(context) != null) {
            Map<String, String> treatmentsMap = new HashMap<>();
            treatmentsMap.put(experimentName, treatmentName);
            recordTreatments(treatmentsMap);
        }

        return treatmentName;
    }

    /**
     * Forces one specific treatment for one specific experiment, unless the experiment already has a winning
     * treatment.
     *
     * @param experimentName  the name of the experiment to force treatment of.
     * @param treatmentName   the name of the target treatment. Must exist in the experiment.
     * @throws IllegalArgumentException if there is no winning treatment and either there is no such experiment, or
     *                                  the experiment doesn't contain a treatment named {@param treatmentName}.
     */
    public static void forceTreatment(String experimentName, String treatmentName) {
        Treatments treatments = storedTreatments.getQuietly();
        String winningTreatmentName = treatments.winning.get(experimentName);
        if (winningTreatmentName != null) {
            // There is a winning treatment, this forcing doesn't have any effect.
            return;
        }

        Experiment experiment = experiments.get(experimentName);
        if (experiment == null) {
            throw new IllegalArgumentException(String.format("No such experiment: '%s'", experimentName));
        }

        if (!experiment.treatments.containsKey(treatmentName)) {
            throw new IllegalArgumentException(
                    String.format("Experiment '%s' doesn't contain treatment '%s'", experimentName, treatmentName));
        }

        // The in-memory value is set even when prefs already match.
        treatments.existing.put(experimentName, treatmentName);
        SharedPreferences prefs = getSharedPreferences();
        // Compares against prefs, not the in-memory map, so prefs are only written and the
        // treatment only recorded when the stored value changes.
        String existingTreatmentName = prefs.getString(experimentName, null);
        if (!treatmentName.equals(existingTreatmentName)) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(experimentName, treatmentName);
            prefsEditor.apply();

            // Record the changed treatment right away if the install is already registered.
            if (CurrentInstall.getInstallId(context) != null) {
                Map<String, String> treatmentsMap = new HashMap<>();
                treatmentsMap.put(experimentName, treatmentName);
                recordTreatments(treatmentsMap);
            }
        }
    }

    /**
     * Records the existing treatments for the device.
     *
     * @throws IllegalStateException if the installation isn't registered yet.
     */
    public static void recordExistingTreatments() {
        // Checked before anything is sent, since recordTreatments() posts the install id.
        if (CurrentInstall.getInstallId(context) == null) {
            throw new IllegalStateException("Install must be registered before treatments are recorded");
        }

        Map<String, String> existingTreatments = storedTreatments.getQuietly().existing;
        if (!existingTreatments.isEmpty()) {
            recordTreatments(existingTreatments);
        }
    }

    private static void recordTreatments(Map<String, String> treatments) {
        RequestParams params = new RequestParams();
        params.put("install_id", CurrentInstall.getInstallId(context));
        Set<Map.Entry<String, String>> entries = treatments.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String experimentName = entry.getKey();
            String treatmentName = entry.getValue();
            // One form field per experiment, e.g. experiments[Remove invite confirmation
            // dialog]=no_confirmation.
            params.put("experiments[" + experimentName + "]", treatmentName);
        }
        new HelloAsyncHttpClient(context).post(UriHelper.siteUrl("/api/experiments/record_treatments"), params,
                new AsyncHttpResponseHandler());
    }

    public static Set<String> getExperimentNames() {
        // Read-only view; callers cannot register or remove experiments.
        return Collections.unmodifiableSet(experiments.keySet());
    }

    public static boolean hasExperiments() {
        return !experiments.isEmpty();
    }

    /**
     * Both maps are mutated in place after loading, so they act as the live in-memory copy of the
     * two prefs files.
     */
    private static class Treatments {
        final Map<String, String> winning;
        final Map<String, String> existing;

        private Treatments(Map<String, String> winning, Map<String,String> existing) {
            this.winning = winning;
            this.existing = existing;
        }
    }

    /**
     * The control treatment is inserted first with weight 1. Putting an existing name replaces its
     * weight but keeps its position. Single use: after build() the fields are null, so any further
     * call throws NullPointerException.
     */
    private static class Builder {
        private String name;
        private LinkedHashMap<String, Integer> treatments;

        Builder(String name) {
            this.name = name;
            this.treatments = new LinkedHashMap<>();
            treatments.put(CONTROL, 1);
        }

        Builder putTreatment(String name) {
            return putTreatment(name, 1);
        }

        Builder putTreatment(String name, int weight) {
            treatments.put(name, weight);
            return this;
        }

        void build() {
            Experiment e = new Experiment(this.treatments);
            experiments.put(this.name, e);
            // forbid this object from being reused
            this.name = null;
            this.treatments = null;
        }
    }

    private final LinkedHashMap<String, Integer> treatments;
    private final int totalWeight;

    /**
     * Total of all weights, e.g. control 1 + no_confirmation 1 = 2. A total of zero makes
     * getRandomTreatment() throw from nextInt.
     */
    private Experiment(LinkedHashMap<String, Integer> treatments) {
        this.treatments = treatments;
        int count = 0;
        for (int weight : treatments.values()) {
            count += weight;
        }
        totalWeight = count;
    }

    private String getRandomTreatment() {
        // random is in [0, totalWeight). Walking cumulative sums with weights 1 and 1, 0 picks
        // control and 1 picks no_confirmation.
        int random = new Random().nextInt(totalWeight);
        int s = 0;
        for (Map.Entry<String, Integer> entry : treatments.entrySet()) {
            s += entry.getValue();
            if (random < s) {
                return entry.getKey();
            }
        }
        // Only reached if the running sum never exceeds random, which positive weights rule out.
        throw new RuntimeException("Experiment configuration error");
    }

    private static Map<String, String> loadWinningTreatments() {
        return loadSharedPreferenceStrings(WINNING_TREATMENT_PREFS);
    }

    private static Map<String, String> loadExistingTreatments() {
        return loadSharedPreferenceStrings(EXISTING_TREATMENT_PREFS);
    }

    /**
     * Every value is cast to String, so a non-string entry throws ClassCastException. Keys of
     * unregistered experiments are deleted from the file.
     */
    private static Map<String, String> loadSharedPreferenceStrings(String prefsName) {
        Map<String, String> resultStrings = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        List<String> removeKeysList = new ArrayList<>();
        Set<? extends Map.Entry<String, ?>> entrySet = all.entrySet();
        for (Map.Entry<String, ?> entry : entrySet) {
            String experimentName = entry.getKey();
            if (experiments.containsKey(experimentName)) {
                // use entry
                resultStrings.put(experimentName, (String) entry.getValue());
            } else {
                // remove entry of an experiment that no longer exists
                removeKeysList.add(experimentName);
            }
        }
        if (!removeKeysList.isEmpty()) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            for (String key : removeKeysList) {
                prefsEditor.remove(key);
            }
            prefsEditor.apply();
        }
        return resultStrings;
    }

    /**
     * The existing-treatments file; the winning-treatments file is opened directly in
     * saveWinningTreatments().
     */
    private static SharedPreferences getSharedPreferences(){
        return context.getSharedPreferences(EXISTING_TREATMENT_PREFS, Context.MODE_PRIVATE);
    }
}
