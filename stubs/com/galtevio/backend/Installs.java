package com.galtevio.backend;

import com.galtevio.net.PhoneNumberHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's registry of installs (part of BackendServer).
 */
public class Installs {

    public static class Install {
        public final String id;
        public volatile String secret;
        public volatile String gcmRegistrationId;
        /** The hash of the install's own number, as the first sync sends it (may be null). */
        public volatile String hash;
        /** The number confirmed by sign-in, or null. */
        public volatile String verifiedNumber;
        /** Hashes of the numbers this install asked about or wrote to (filled by those endpoints). */
        public final Set<String> knownHashes = ConcurrentHashMap.newKeySet();

        Install(String id) {
            this.id = id;
        }
    }

    private final Map<String, Install> installs = new ConcurrentHashMap<>();

    public Install register(String secret, String hash) {
        Install install = new Install(UUID.randomUUID().toString());
        install.secret = secret;
        install.hash = hash;
        installs.put(install.id, install);
        return install;
    }

    public Install get(String installId) {
        return installId != null ? installs.get(installId) : null;
    }

    /**
     * The install with this id and secret; an unknown id or another secret is refused with 403.
     * An install registered before it had a secret takes the first one it sends.
     */
    public Install authenticate(String installId, String secret) {
        Install install = get(installId);
        if (install == null || secret == null) {
            throw new BackendServer.Refusal(403);
        }
        synchronized (install) {
            if (install.secret == null) {
                install.secret = secret;
            }
        }
        if (!install.secret.equals(secret)) {
            throw new BackendServer.Refusal(403);
        }
        return install;
    }

    public List<Install> withVerifiedNumber(String number) {
        List<Install> result = new ArrayList<>();
        for (Install install : installs.values()) {
            if (number.equals(install.verifiedNumber)) {
                result.add(install);
            }
        }
        return result;
    }

    /**
     * Whether this hash is of the number some install confirmed by sign-in.
     */
    public boolean isSignedIn(String hash) {
        for (Install install : installs.values()) {
            if (install.verifiedNumber != null && hash.equals(PhoneNumberHash.getPhoneNumberHash(install.verifiedNumber))) {
                return true;
            }
        }
        return false;
    }

    public List<Install> knowing(String hash) {
        List<Install> result = new ArrayList<>();
        for (Install install : installs.values()) {
            if (install.knownHashes.contains(hash)) {
                result.add(install);
            }
        }
        return result;
    }
}
