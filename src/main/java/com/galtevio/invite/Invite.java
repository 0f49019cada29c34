/*
 * Caches and fetches each phone number's invite status (OTT, ELIGIBLE or INELIGIBLE) and sends
 * invites by SMS. Four private SharedPreferences stores (ineligible, eligible, OTT, temporarily
 * offline) map a phone-number hash to a long timestamp. An in-memory LruCache maps a number string
 * to a StatusWrapper with its own expiry. Lookups go memory first (getCachedStatus), then disk
 * (getDiskStatus), which refills memory. retrieveEligibility sends the numbers still unresolved to
 * /api/invites/eligible, and sendInvites gets messages from /api/invites; both write their results
 * to disk and memory, and the force* methods override a number's status and broadcast
 * OttStatusChangeEvents.
 */
package com.galtevio.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;

import com.flurry.android.FlurryAgent;
import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.contacts.Address;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.SMSSender;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.PhoneNumberHash;
import com.galtevio.net.UriHelper;
import com.galtevio.ott.OttStatusChangeEvents;
import com.galtevio.settings.Settings;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.E164NormalizedNumber;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stuff for sending invites :)
 */
public class Invite {

    /**
     * Default-preferences key that sendInvites sets to true once it has stored at least one invite
     * SMS.
     */
    public static final String PREF_HAS_SENT_INVITE = "has_sent_invite";
    /**
     * TTLs in milliseconds: 60 * 60 * 1000 = 3,600,000 (one hour). Disk stores hold a start time,
     * and readers add the TTL to it to get the expiry.
     */
    private static final long OTT_CACHE_TTL = 60 * 60 * 1000;
    private static final long ELIGIBLE_CACHE_TTL = 60 * 60 * 1000;
    private static final long INELIGIBLE_CACHE_TTL = 60 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. A temporarily offline mark hides an OTT status for this long
     * after it was set.
     */
    private static final long TEMPORARILY_OFFLINE_CACHE_TTL = 30 * 60 * 1000;

    /**
     * A lookup that returns null, or a map without an address, means the status is unknown and
     * must come from disk or the server.
     */
    public enum Status {
        OTT,
        ELIGIBLE,
        INELIGIBLE
    }

    private static final String FORWARD_SLASH = "/";
    private static final String UNDERSCORE = "_";
    private static final String BLANK = "";
    /**
     * Each run of hyphens or whitespace in a contact name becomes an underscore before the name is
     * added to an invite link.
     */
    private static final String NAME_SEPARATORS = "[-\\s]"; // Hyphen and whitespace
    /**
     * Negated character class: it keeps underscore, ASCII letters and digits, and the ranges
     * U+00A0–U+D7FF, U+F900–U+FDCF and U+FDF0–U+FFEF. Everything else, such as an apostrophe, is
     * deleted, so "Mary-Jane O'Neil" becomes "Mary_Jane_ONeil".
     */
    private static final String INVALID_NAME_CHARS =
        "[^_a-zA-Z0-9" + '\u00A0' + '-' + '\uD7FF' + '\uF900' + '-' + '\uFDCF' + '\uFDF0' + '-' + '\uFFEF' + "]";

    /**
     * getAndSet makes gcTemporarilyOffline do its scan once per process, even if several threads
     * call it.
     */
    private static final AtomicBoolean hasCleanedUpTempOfflineCache = new AtomicBoolean(false);

    /**
     * Reports status until expirationTime and expiredStatus after it. A null expiredStatus marks
     * the entry stale, and getCachedStatus evicts it. OTT entries use OTT for both values, so they
     * keep reporting OTT, while isExpired still tells hasExpiredOttStatuses that a refresh is due.
     */
    private static class StatusWrapper {
        private final Status status;
        private final Status expiredStatus;
        private final long expirationTime;

        StatusWrapper(Status status, Status expiredStatus, long expirationTime) {
            this.status = status;
            this.expiredStatus = expiredStatus;
            this.expirationTime = expirationTime;
        }

        boolean isExpired() {
            // Uses a strict comparison, so the entry is still valid at exactly expirationTime.
            return System.currentTimeMillis() > expirationTime;
        }

        Status getStatus() {
            return isExpired() ? expiredStatus : status;
        }
    }

    /**
     * Holds up to 16384 entries, since the default LruCache size counts each entry as 1. Most
     * writers key by E164NormalizedNumber.getIfPossible, but the force* methods use the
     * phoneNumber argument as given.
     */
    private static final LruCache<String, StatusWrapper> cachedStatuses = new LruCache<String, StatusWrapper>(16384);

    /**
     * Empties the whole ineligible disk store and drops every memory entry that currently resolves
     * to INELIGIBLE, including temporarily offline marks still within their TTL. The eligible, OTT
     * and temp-offline disk stores are kept. It broadcasts even when nothing was removed.
     */
    public static void clearPreOttCaches(Context context) {
        SharedPreferences nonOttEligibilityCache = getIneligibleCachePrefs(context);
        nonOttEligibilityCache.edit().clear().apply();

        // Next, invalidate any non-ott entries in the in-memory cache
        for (Map.Entry<String, StatusWrapper> e : cachedStatuses.snapshot().entrySet()) {
            // An expired wrapper whose expiredStatus is null returns null here, so it is not
            // removed in this loop.
            if (e.getValue().getStatus() == Status.INELIGIBLE) {
                cachedStatuses.remove(e.getKey());
            }
        }
        OttStatusChangeEvents.broadcast();
    }

    /**
     * Forces a phone number to have an OTT status. Lots of caches will be updated.
     */
    public static void forceOtt(Context context, String phoneNumber) {
        // Clears a temporarily offline mark and makes sure an OTT disk entry exists. It broadcasts
        // only if one of these steps changed something.
        final SharedPreferences ottCache = getOttCachePrefs(context);
        final String hash = PhoneNumberHash.getPhoneNumberHash(phoneNumber);
        boolean changed = false;

        final SharedPreferences tempOfflineCache = getTemporarilyOfflinePrefs(context);
        if (tempOfflineCache.contains(hash)) {
            tempOfflineCache.edit().remove(hash).apply();
            if (ottCache.contains(hash)) {
                // Restores the memory entry using the stored OTT value itself as the expiry, not
                // that value plus OTT_CACHE_TTL as getDiskStatus does. The wrapper therefore
                // counts as expired but still reports OTT.
                cachedStatuses.put(phoneNumber, new StatusWrapper(Status.OTT, Status.OTT, ottCache.getLong(hash, -1)));
            }
            changed = true;
        }

        // If it's cached as ott already, then we don't need to do anything. Lets not save
        // writes.
        if (!ottCache.contains(hash)) {
            // Removes the hash from the eligible and ineligible stores so only the OTT store holds
            // it.
            final SharedPreferences.Editor editor = ottCache.edit();
            final SharedPreferences.Editor ineligibleEditor = getIneligibleCachePrefs(context).edit();
            final SharedPreferences.Editor eligibleEditor = getEligibleCachePrefs(context).edit();

            // Both records are made to look already expired. Memory expires at now - 1. On disk,
            // (now - 1 - OTT_CACHE_TTL) + OTT_CACHE_TTL gives the same now - 1. The number reads
            // as OTT at once, but hasExpiredOttStatuses flags it, and retrieveEligibility's disk
            // read (getExpiredOtts false) leaves it out, so the server is asked again.
            final long timestamp = System.currentTimeMillis() - 1;
            final long expiredTimestamp = timestamp - OTT_CACHE_TTL;
            editor.putLong(hash, expiredTimestamp);
            ineligibleEditor.remove(hash);
            eligibleEditor.remove(hash);
            cachedStatuses.put(phoneNumber, new StatusWrapper(Status.OTT, Status.OTT, timestamp));
            editor.apply();
            ineligibleEditor.apply();
            eligibleEditor.apply();

            changed = true;
        }
        if (changed) {
            OttStatusChangeEvents.broadcast();
        }
    }

    /**
     * Forces a phone number to have a non-ott status. Lots of caches will be updated.
     */
    public static void forceNotOtt(Context context, String phoneNumber) {
        // Acts only when the OTT disk store has the hash. An OTT status that exists only in memory
        // is left untouched. The eligible and ineligible stores are not written, so the next
        // lookup falls through to them or to the server.
        final String hash = PhoneNumberHash.getPhoneNumberHash(phoneNumber);
        final SharedPreferences ottCache = getOttCachePrefs(context);

        if (ottCache.contains(hash)) {
            final SharedPreferences.Editor editor = ottCache.edit();
            editor.remove(hash);
            cachedStatuses.remove(phoneNumber);
            editor.apply();
            OttStatusChangeEvents.broadcast();
        }
    }

    /**
     * This number is not currently reachable as OTT. It's possible that it doesn't actually have
     * HT installed, but because we *think* it does, we want to ignore the metadata we have and
     * force an invite attempt in the future.
     */
    public static void forceTemporarilyOffline(Context context, String phoneNumber) {
        // Any prior status other than INELIGIBLE counts as a change, including an unknown (null)
        // one, so a broadcast follows.
        boolean broadcastChange = getCachedStatus(new Address(phoneNumber)) != Status.INELIGIBLE;

        final String hash = PhoneNumberHash.getPhoneNumberHash(phoneNumber);
        final long now = System.currentTimeMillis();
        // Disk keeps the start time, and readers add TEMPORARILY_OFFLINE_CACHE_TTL. Memory stores
        // the finished expiry (now + 30 min) with a null expiredStatus, so afterwards it is
        // evicted and the disk stores decide.
        getTemporarilyOfflinePrefs(context).edit().putLong(hash, now).apply();
        cachedStatuses.put(phoneNumber, new StatusWrapper(Status.INELIGIBLE, null, now + TEMPORARILY_OFFLINE_CACHE_TTL));
        if (broadcastChange) {
            OttStatusChangeEvents.broadcast();
        }
    }

    /**
     * Removes old temp-offline entries from the cache. We are capping the size of our cache, but if
     * we are not constantly hitting the limit, some unused entries could be lying around in our
     * cache. That's unfortunate. Let's clean up those.
     *
     * This should only be called once per process lifetime -- long-running processes only
     */
    public static void gcTemporarilyOffline(Context context) {
        if (!hasCleanedUpTempOfflineCache.getAndSet(true)) {
            final long now = System.currentTimeMillis();
            final SharedPreferences tempOfflineCache = getTemporarilyOfflinePrefs(context);
            // The editor is created lazily so no write happens when nothing has expired.
            SharedPreferences.Editor editor = null;
            for (Map.Entry<String, ?> e : tempOfflineCache.getAll().entrySet()) {
                // The cast relies on every write to this store using putLong, which is true for
                // every writer in this class.
                long timestamp = (Long) e.getValue();
                // The expiry boundary matches getDiskStatus. An entry written at T is removed once
                // now reaches T + 1,800,000, at the same moment that reader stops treating it as
                // offline.
                if (timestamp + TEMPORARILY_OFFLINE_CACHE_TTL <= now) {
                    if (editor == null) {
                        editor = tempOfflineCache.edit();
                    }
                    editor.remove(e.getKey());
                }
            }
            if (editor != null) {
                editor.apply();
            }
        }
    }

    /**
     * Fast check to see if we've cached if a number is OTT or not.
     */
    public static boolean cachedCanSendOttTo(Context context, String number) {
        // Memory only. It returns false when the OTT setting is off or the number's normalization
        // isn't cached, and never reads disk or the network. An expired OTT wrapper still counts,
        // because its expiredStatus is OTT.
        if (Settings.ott.getValue(context) && E164NormalizedNumber.isCached(number)) {
            final StatusWrapper statusWrapper = cachedStatuses.get(E164NormalizedNumber.getIfPossible(number));
            return statusWrapper != null && Status.OTT == statusWrapper.getStatus();
        }

        return false;
    }

    /**
     * Fast, only-memory-based check for the status of a number. This check will only support status
     * for cached phone numbers + statuses.
     */
    public static Status getCachedStatus(Address address) {
        // Without a cached normalization the memory key can't be built, so null sends the caller
        // on to the disk path.
        if (!E164NormalizedNumber.isCached(address.number)) {
            return null;
        }

        final String number = E164NormalizedNumber.getIfPossible(address.number);
        final StatusWrapper statusWrapper = cachedStatuses.get(number);
        if (statusWrapper != null) {
            Status status = statusWrapper.getStatus();
            if (status != null) {
                return status;
            }
            // Evicts a wrapper that expired with a null expiredStatus, so later reads skip it and
            // go to disk.
            cachedStatuses.remove(number);
        }
        return null;
    }

    /**
     * Addresses with an unknown status are left out rather than mapped to null, so the result can
     * be smaller than the list.
     */
    public static Map<Address, Status> getCachedStatus(List<Address> addresses) {
        Map<Address, Status> returnEligibility = new HashMap<Address, Status>(addresses.size());
        for (Address address : addresses) {
            Status status = getCachedStatus(address);
            if (status != null) {
                returnEligibility.put(address, status);
            }
        }
        return returnEligibility;
    }

    /**
     * This is not actually getCachedOrDiskStatus
     */
    public static Map<Address, Status> getDiskStatus(Context context, List<Address> addresses) {
        // Passes getExpiredOtts as true, so OTT entries past their TTL are still returned as OTT.
        return getDiskStatus(context, addresses, true);
    }

    /**
     * Tries memory first and falls back to one disk lookup. It may still return null if neither
     * knows the address.
     */
    public static Status getCachedOrDiskStatus(Context context, Address address) {
        Status status = getCachedStatus(address);
        if (status == null) {
            status = getDiskStatus(context, Collections.singletonList(address)).get(address);
        }
        return status;
    }

    /**
     * Checks each address against the stores in a fixed order: bad hash or shortcode, then
     * ineligible, then eligible, then (for verified installs only) temporarily offline and OTT. A
     * hit in a store ends that address's checks through continue, even when the entry has expired.
     * In that case the address is left out of the result, and the later stores are not consulted.
     */
    private static Map<Address, Status> getDiskStatus(Context context, List<Address> addresses, boolean getExpiredOtts) {
        final Map<Address, Status> returnEligibility = new HashMap<Address, Status>();

        final boolean isVerified = CurrentInstall.getVerifiedNumber(context) != null;
        // If not verified, it means we know for sure that we're not OTT at this point in time.
        final SharedPreferences nonOttEligibilityCache = getIneligibleCachePrefs(context);
        final SharedPreferences eligibilityCache = getEligibleCachePrefs(context);
        // Unverified installs never read the OTT or temp-offline stores. These two references stay
        // null and are only used inside the isVerified branches.
        final SharedPreferences ottCache = isVerified ? getOttCachePrefs(context) : null;
        final SharedPreferences tempOfflineCache = isVerified ? getTemporarilyOfflinePrefs(context) : null;
        final long curTimestamp = System.currentTimeMillis();
        for (Address address : addresses) {
            final String hash = PhoneNumberHash.getPhoneNumberHash(address.number);
            final String cacheKey = E164NormalizedNumber.getIfPossible(address.number);
            // A number with no hash, or an address with a shortcode, is marked INELIGIBLE in
            // memory with a Long.MAX_VALUE expiry, so it never needs re-checking.
            if (hash == null || address.hasShortcode()) {
                returnEligibility.put(address, Status.INELIGIBLE);
                cachedStatuses.put(cacheKey, new StatusWrapper(Status.INELIGIBLE, Status.INELIGIBLE, Long.MAX_VALUE));
                continue;
            }
            if (nonOttEligibilityCache.contains(hash)) {
                // OK, it's in the non-ott group. But it could be expired at this point.
                long expireTimestamp = nonOttEligibilityCache.getLong(hash, 0) + INELIGIBLE_CACHE_TTL;
                // Verified: the number counts only within the TTL and is evicted afterwards.
                // Unverified: it counts whatever its age, because expiredStatus is INELIGIBLE. For
                // an entry stored at T and read at T + 2 h, a verified install gets no result and
                // an unverified one gets INELIGIBLE.
                if (isVerified) {
                    // This is only really needed for verified users. Non-verified users being
                    // marked ineligible can be right-away 'expired'.
                    if (curTimestamp < expireTimestamp) {
                        cachedStatuses.put(cacheKey, new StatusWrapper(Status.INELIGIBLE, null, expireTimestamp));
                        returnEligibility.put(address, Status.INELIGIBLE);
                    }
                } else {
                    cachedStatuses.put(cacheKey, new StatusWrapper(Status.INELIGIBLE, Status.INELIGIBLE, expireTimestamp));
                    returnEligibility.put(address, Status.INELIGIBLE);
                }
                continue;
            }
            if (eligibilityCache.contains(hash)) {
                long expireTimestamp = eligibilityCache.getLong(hash, 0) + ELIGIBLE_CACHE_TTL;
                // An expired eligible entry yields no result and no memory entry, so the address
                // is left for the server.
                if (curTimestamp < expireTimestamp) {
                    cachedStatuses.put(cacheKey, new StatusWrapper(Status.ELIGIBLE, null, expireTimestamp));
                    returnEligibility.put(address, Status.ELIGIBLE);
                }
                continue;
            }
            if (isVerified) {
                // An offline mark younger than 30 minutes reports INELIGIBLE even if an OTT entry
                // exists. An older mark is deleted here, and checking falls through to the OTT
                // store.
                if (tempOfflineCache.contains(hash)) {
                    long expireTimestamp = tempOfflineCache.getLong(hash, -1) + TEMPORARILY_OFFLINE_CACHE_TTL;
                    if (expireTimestamp > curTimestamp) {
                        cachedStatuses.put(cacheKey, new StatusWrapper(Status.INELIGIBLE, null, expireTimestamp));
                        returnEligibility.put(address, Status.INELIGIBLE);
                        continue; // No need to put in the ott cache, this one is still temporarily offline.
                    } else {
                        // Opportunistic cleanup. If the entry has expired, lets go ahead and remove.
                        tempOfflineCache.edit().remove(hash).apply();
                    }
                }

                if (ottCache.contains(hash)) {
                    // The OTT entry is cached whatever its age. It goes into the result if
                    // getExpiredOtts is set or it is still fresh. Stored at T and read at T + 90
                    // min, it expires at T + 60 min: the public getDiskStatus returns OTT, while
                    // retrieveEligibility's call leaves it out and re-queries the server.
                    long expireTimestamp = ottCache.getLong(hash, 0) + OTT_CACHE_TTL;
                    StatusWrapper statusWrapper = new StatusWrapper(Status.OTT, Status.OTT, expireTimestamp);
                    cachedStatuses.put(cacheKey, statusWrapper);
                    if (getExpiredOtts || !statusWrapper.isExpired()) {
                        returnEligibility.put(address, Status.OTT);
                    }
                }
            }
        }
        // gcTemporarilyOffline scans only on its first call in the process, so later calls here
        // cost only the flag check.
        if (isVerified) {
            // This essentially allows us to GC the temp offline cache. It tries to keep the caches
            // as small as reasonable.
            gcTemporarilyOffline(context);
        }
        return returnEligibility;
    }

    /**
     * Returns true as soon as one address has no cached normalization or has an expired OTT
     * wrapper in memory. It returns false for an empty list, and for numbers missing from the
     * memory cache altogether.
     */
    public static boolean hasExpiredOttStatuses(List<Address> addresses) {
        for (Address address : addresses) {
            if (!E164NormalizedNumber.isCached(address.number)) {
                // Technically this kinda means we have expired ott statuses, but if we're at this
                // point, we should be getting the statuses and then checking to see if they're
                // actually OTT.
                return true;
            }
            StatusWrapper status = cachedStatuses.get(E164NormalizedNumber.getIfPossible(address.number));
            if (status != null && status.getStatus() == Status.OTT && status.isExpired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives a map holding only the addresses whose status is known. It gets the same object
     * that is filled during the lookup.
     */
    public interface CheckEligibilityResultHandler {
        public void onEligibilityUpdated(Map<Address, Status> eligibility);
    }

    public static void retrieveEligibility(final Context context, final List<Address> addresses, final CheckEligibilityResultHandler resultHandler) {
        // Without an install id the method returns without calling resultHandler.
        if (CurrentInstall.getInstallId(context) == null) {
            return;
        }

        // Shared by the background step and the UI-thread callbacks: disk results are added first,
        // then server results through saveHashes and saveOfflineHashes.
        final Map<Address, Status> returnEligibility = new HashMap<Address, Status>();
        new CancelableAsyncTask<Void, Void, Map<String, Address>>() {
            @Override
            protected Map<String, Address> doInBackground(Void... voids) {
                final Map<String, Address> hashes = new HashMap<String, Address>();
                // Passes false so expired OTT entries are left out and sent to the server for a
                // fresh answer.
                final Map<Address, Status> cached = getDiskStatus(context, addresses, false);
                returnEligibility.putAll(cached);
                if (returnEligibility.size() != addresses.size()) {
                    for (Address address : addresses) {
                        if (!returnEligibility.containsKey(address)) {
                            final String hash = PhoneNumberHash.getPhoneNumberHash(address.number);
                            // Maps each requested hash back to its address for the response
                            // handlers. If two addresses give the same hash, the later one
                            // replaces the earlier.
                            hashes.put(hash, address);
                        }
                    }
                }
                return hashes;
            }

            @Override
            protected void onPostExecute(final Map<String, Address> hashes) {
                // If disk resolved everything, the handler is called at once and no request is
                // made.
                if (hashes.isEmpty()) {
                    resultHandler.onEligibilityUpdated(returnEligibility);
                } else {
                    final RequestParams params = new RequestParams();
                    params.put("hashes[]", new ArrayList<String>(hashes.keySet()));
                    params.put("sender_id", CurrentInstall.getInstallId(context));
                    // The secret parameter is sent only when the install has one. sendInvites
                    // never sends it.
                    if (CurrentInstall.hasInstallWithSecret(context)) {
                        params.put("secret", CurrentInstall.getSecret(context));
                    }
                    final HelloAsyncHttpClient client = new HelloAsyncHttpClient(context);
                    client.get(UriHelper.siteUrl("/api/invites/eligible"), params, new HelloJsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int code, JSONObject json) {
                            List<String> eligibleHashes;
                            List<String> ineligibleHashes;
                            List<String> ottHashes = null;
                            try {
                                // The eligible and ineligible arrays are required, and ott is
                                // optional. A missing or malformed array goes to onFailure, which
                                // still returns the locally known statuses.
                                eligibleHashes = readHashes(json.getJSONArray("eligible"));
                                ineligibleHashes = readHashes(json.getJSONArray("ineligible"));
                                if (json.has("ott")) {
                                    ottHashes = readHashes(json.getJSONArray("ott"));
                                }
                            } catch (JSONException e) {
                                onFailure(e, json.toString());
                                return;
                            }
                            // All three editors are applied together at the end, after every list
                            // has been handled.
                            final SharedPreferences.Editor eligible = getEligibleCachePrefs(context).edit();
                            final SharedPreferences.Editor ineligible = getIneligibleCachePrefs(context).edit();
                            final SharedPreferences.Editor ott = getOttCachePrefs(context).edit();

                            final long now = System.currentTimeMillis();
                            // saveHashes writes the fetch time (now) to disk, while the memory
                            // wrapper holds now + TTL. getDiskStatus adds the TTL back, so both
                            // expire at the same moment.
                            if (!eligibleHashes.isEmpty()) {
                                final long timestamp = now + ELIGIBLE_CACHE_TTL;
                                saveHashes(eligibleHashes, eligible, Status.ELIGIBLE, new StatusWrapper(
                                    Status.ELIGIBLE, null, timestamp), now);
                                // Deletes these hashes from the other two stores so that a hash
                                // lives in a single status store.
                                removeHashes(eligibleHashes, ineligible);
                                removeHashes(eligibleHashes, ott);
                            }
                            if (!ineligibleHashes.isEmpty()) {
                                final long timestamp = now + INELIGIBLE_CACHE_TTL;
                                // If this is an unverified user, then we should override any unverified users from eligible to ineligible
                                final boolean isVerified = CurrentInstall.getVerifiedNumber(context) != null;
                                // Verified installs let the memory entry expire and evict.
                                // Unverified installs keep INELIGIBLE after expiry, matching
                                // getDiskStatus.
                                Status expiredStatus = isVerified ? null : Status.INELIGIBLE;
                                saveHashes(ineligibleHashes, ineligible, Status.INELIGIBLE, new StatusWrapper(
                                    Status.INELIGIBLE, expiredStatus, timestamp), now);
                                removeHashes(ineligibleHashes, eligible);
                                removeHashes(ineligibleHashes, ott);
                            }
                            if (ottHashes != null && !ottHashes.isEmpty()) {
                                // We don't want to believe the server for ott statuses if they're
                                // in our temp-offline list. They could be lagging w/re finding out
                                // they're offline.
                                final SharedPreferences tempOfflineCache = getTemporarilyOfflinePrefs(context);
                                List<String> tempOfflineHashes = new ArrayList<String>();
                                List<String> nonTempOfflineHashes = new ArrayList<String>();
                                // A hash counts as temporarily offline if its stored start time is
                                // later than now - 30 min. A missing entry reads as -1 and never
                                // passes. Marked at T and answered at T + 10 min, T > T - 20 min
                                // is true.
                                long tempOfflineCacheTimeout = now - TEMPORARILY_OFFLINE_CACHE_TTL;
                                for (String ottHash : ottHashes) {
                                    boolean contains = tempOfflineCache.getLong(ottHash, -1) > tempOfflineCacheTimeout;
                                    (contains ? tempOfflineHashes : nonTempOfflineHashes).add(ottHash);
                                }
                                if (!tempOfflineHashes.isEmpty()) {
                                    // These hashes still get a fresh OTT disk entry, but memory
                                    // and the result say INELIGIBLE until the offline mark's own
                                    // expiry.
                                    saveOfflineHashes(tempOfflineHashes, tempOfflineCache, ott, now);
                                }
                                // Only hashes that aren't temporarily offline become OTT in memory
                                // and in the result. An empty list makes saveHashes do nothing.
                                final long timestamp = now + OTT_CACHE_TTL;
                                saveHashes(nonTempOfflineHashes, ott, Status.OTT, new StatusWrapper(
                                    Status.OTT, Status.OTT, timestamp), now);
                                // Both groups of OTT hashes are removed from the eligible and
                                // ineligible stores.
                                removeHashes(ottHashes, eligible);
                                removeHashes(ottHashes, ineligible);
                            }
                            eligible.apply();
                            ineligible.apply();
                            ott.apply();
                            // Hashes the server left out of every array stay absent from the map.
                            resultHandler.onEligibilityUpdated(returnEligibility);
                        }

                        @Override
                        public void onFailure(Throwable throwable, String response) {
                            // Network or parse failures deliver the statuses found so far, without
                            // any flag telling the handler that the request failed.
                            resultHandler.onEligibilityUpdated(returnEligibility);
                        }

                        private List<String> readHashes(JSONArray hashesIn) throws JSONException {
                            List<String> hashes = new ArrayList<String>(hashesIn.length());
                            for (int i = 0, length = hashesIn.length(); i < length; i++) {
                                hashes.add(hashesIn.getString(i));
                            }
                            return hashes;
                        }

                        private void saveHashes(List<String> hashList, SharedPreferences.Editor editor, Status status, StatusWrapper statusWrapper, long timestamp) {
                            for (String hash : hashList) {
                                editor.putLong(hash, timestamp);
                                // Maps the hash back to the address that was requested for it, so
                                // results are keyed by the caller's Address objects.
                                final Address address = hashes.get(hash);
                                returnEligibility.put(address, status);
                                cachedStatuses.put(E164NormalizedNumber.getIfPossible(address.number), statusWrapper);
                            }
                        }

                        private void saveOfflineHashes(List<String> unreachableHashList, SharedPreferences tempOfflineCache, SharedPreferences.Editor editor, long timestamp) {
                            for (String hash : unreachableHashList) {
                                editor.putLong(hash, timestamp);
                                Address address = hashes.get(hash);
                                String key = E164NormalizedNumber.getIfPossible(address.number);
                                // The expiry comes from the stored offline start time plus the
                                // TTL, not from now, so the INELIGIBLE mark ends when the original
                                // offline window does.
                                StatusWrapper statusWrapper = new StatusWrapper(
                                    Status.INELIGIBLE, null, tempOfflineCache.getLong(hash, -1) + TEMPORARILY_OFFLINE_CACHE_TTL);
                                returnEligibility.put(address, Status.INELIGIBLE);
                                cachedStatuses.put(key, statusWrapper);
                            }
                        }

                        private void removeHashes(List<String> hashList, SharedPreferences.Editor editor) {
                            for (String hash : hashList) {
                                editor.remove(hash);
                            }
                        }
                    });
                }
            }
        }.executeInParallel();
    }

    /**
     * onFailure covers both request failures and malformed responses. onNoneSent covers having no
     * sendable numbers and a server that returns no messages.
     */
    public interface SendInvitesResultHandler {
        public void onSuccess(int numInvitesSent);
        public void onNoneSent();
        public void onFailure();
    }

    public static void sendInvites(final Context context, final List<Address> addresses, final String source, final SendInvitesResultHandler resultHandler) {
        // The stores are fetched on the calling thread and only read in the background step.
        final SharedPreferences ineligibleCache = getIneligibleCachePrefs(context);
        final boolean verified = CurrentInstall.getVerifiedNumber(context) != null;
        final SharedPreferences ottCache = verified ? getOttCachePrefs(context) : null;

        new CancelableAsyncTask<Void, Void, Map<String, Address>>() {
            @Override
            protected Map<String, Address> doInBackground(Void... voids) {
                // LinkedHashMap keeps the input order, so the stored SMS list follows the order of
                // addresses.
                final Map<String, Address> hashes = new LinkedHashMap<String, Address>();
                for (Address address : addresses) {
                    final String hash = PhoneNumberHash.getPhoneNumberHash(address.number);
                    if (hash == null) {
                        continue;
                    }
                    // Skips null hashes and any hash in the ineligible store whatever its age. For
                    // verified installs it also skips hashes in the OTT store. Entry age is not
                    // checked here.
                    if (!ineligibleCache.contains(hash) &&
                            (!verified || !ottCache.contains(hash))) {
                        hashes.put(hash, address);
                    }
                }
                return hashes;
            }

            @Override
            protected void onPostExecute(final Map<String, Address> hashes) {
                // No request is made when every address was filtered out.
                if (hashes.isEmpty()) {
                    resultHandler.onNoneSent();
                    FlurryAgent.logEvent("Invite send to ineligible");
                } else {
                    final RequestParams params = new RequestParams();
                    params.put("hashes[]", new ArrayList<String>(hashes.keySet()));
                    params.put("sender_id", CurrentInstall.getInstallId(context));
                    params.put("source", source);
                    final HelloAsyncHttpClient httpClient = new HelloAsyncHttpClient(context);
                    httpClient.post(UriHelper.siteUrl("/api/invites"), params, new HelloJsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int code, JSONObject json) {
                            final Map<String, String> messages = new HashMap<String, String>();
                            try {
                                final JSONObject messagesJson = json.getJSONObject("messages");
                                // Matches a site URL whose path starts with /i/, up to the next
                                // whitespace. find takes the first match.
                                final Pattern pattern = UriHelper.siteUrlPattern("/i/\\S+");
                                for (Map.Entry<String, Address> hashEntry : hashes.entrySet()) {
                                    final String hash = hashEntry.getKey();
                                    if (messagesJson.has(hash)) {
                                        final String inviteMessage = messagesJson.getString(hash);
                                        final Matcher matcher = pattern.matcher(inviteMessage);
                                        if (matcher.find()) {
                                            // Here is the link
                                            final String shortUrl = matcher.group();
                                            // The shortUrl is followed by the person's name
                                            final String name = hashEntry.getValue().getName()
                                                .replaceAll(NAME_SEPARATORS, UNDERSCORE)
                                                .replaceAll(INVALID_NAME_CHARS, BLANK);
                                            // Adds the cleaned name after a slash: "…/i/abc" for
                                            // "Mary-Jane O'Neil" becomes
                                            // "…/i/abc/Mary_Jane_ONeil". String.replace changes
                                            // every occurrence of that URL in the message.
                                            final String newMessage = inviteMessage.replace(shortUrl, shortUrl + FORWARD_SLASH + name);
                                            messages.put(hash, newMessage);
                                        } else {
                                            messages.put(hash, inviteMessage);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A response without a messages object fails the whole batch, and
                                // no SMS is stored.
                                onFailure(e, json.toString());
                                return;
                            }

                            if (!messages.isEmpty()) {
                                final List<SMSSender.BulkSMS> bulkSmsParams = new ArrayList<SMSSender.BulkSMS>();
                                final SharedPreferences.Editor editor = ineligibleCache.edit();
                                final SharedPreferences.Editor eligibleEditor = getEligibleCachePrefs(context).edit();
                                final SharedPreferences.Editor ottEditor = getOttCachePrefs(context).edit();

                                final long now = System.currentTimeMillis();
                                // One wrapper is shared by every recipient: INELIGIBLE for an
                                // hour, then evicted on verified installs or kept INELIGIBLE on
                                // unverified ones.
                                final StatusWrapper statusWrapper = new StatusWrapper(
                                    Status.INELIGIBLE, verified ? null : Status.INELIGIBLE, now + INELIGIBLE_CACHE_TTL);
                                for (Map.Entry<String, Address> hashEntry : hashes.entrySet()) {
                                    final String hash = hashEntry.getKey();
                                    if (messages.containsKey(hash)) {
                                        bulkSmsParams.add(new SMSSender.BulkSMS(hashEntry.getValue().number, messages.get(hash)));
                                        // Each recipient's hash is recorded as ineligible with the
                                        // send time and removed from the eligible and OTT stores.
                                        // sendInvites later skips such hashes, and getDiskStatus
                                        // reports them as ineligible.
                                        editor.putLong(hash, now);
                                        eligibleEditor.remove(hash);
                                        ottEditor.remove(hash);
                                        cachedStatuses.put(E164NormalizedNumber.getIfPossible(hashes.get(hash).number), statusWrapper);
                                    }
                                }
                                ottEditor.apply();
                                eligibleEditor.apply();
                                editor.apply();

                                // Hands the message list to MMSSMSUtils.storeBulkSMS before the
                                // handler is told of success.
                                MMSSMSUtils.storeBulkSMS(context, bulkSmsParams);

                                // The count is the number of hashes the server returned a message
                                // for. It can be fewer than requested.
                                final int numInvitesSent = bulkSmsParams.size();
                                resultHandler.onSuccess(numInvitesSent);
                                final Map<String, String> params = new HashMap<String, String>();
                                params.put("number", String.valueOf(numInvitesSent));
                                Event.logEvent("Invite(s) sent", params);
                                final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                prefs.putBoolean(PREF_HAS_SENT_INVITE, true);
                                prefs.apply();
                            } else {
                                // The server answered but returned no messages for any requested
                                // hash.
                                resultHandler.onNoneSent();
                                FlurryAgent.logEvent("Invite send to ineligible");
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable, String response) {
                            // Nothing is written to the caches on failure.
                            resultHandler.onFailure();
                            FlurryAgent.logEvent("Invite sending failed");
                        }
                    });
                }
            }
        }.executeInParallel();
    }

    /**
     * numUsers is used both to choose the plural form and as its format argument. The negative
     * button has no listener, so it only closes the dialog.
     */
    public static void showConfirmationDialog(Context context, int numUsers, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(context)
            .setPositiveButton(R.string.invite_confirm_before_send_yes, clickListener)
            .setNegativeButton(R.string.dialog_no, null)
            .setTitle(R.string.invite_confirm_before_send_title)
            .setMessage(context.getResources().getQuantityString(R.plurals.invite_confirm_before_send_explanation, numUsers, numUsers))
        .show();
    }

    /**
     * Each store's file name is the shared resource prefix plus a suffix, opened in MODE_PRIVATE.
     * Every store maps a phone-number hash to a long timestamp.
     */
    private static SharedPreferences getSharedPrefs(final Context context, final String cacheName) {
        return context.getSharedPreferences(context.getResources().getString(R.string.pref_eligibility_cache_key) + cacheName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getIneligibleCachePrefs(final Context context) {
        // Read by getDiskStatus and sendInvites. Written by retrieveEligibility, sendInvites and
        // forceOtt, and wiped by clearPreOttCaches.
        return getSharedPrefs(context, "_ineligible_v2");
    }

    private static SharedPreferences getEligibleCachePrefs(final Context context) {
        return getSharedPrefs(context, "_eligible");
    }

    private static SharedPreferences getOttCachePrefs(final Context context) {
        return getSharedPrefs(context, "_ott");
    }

    private static SharedPreferences getTemporarilyOfflinePrefs(final Context context) {
        // Holds the start time of each temporarily offline mark. Expired entries are removed by
        // gcTemporarilyOffline and by getDiskStatus reads.
        return getSharedPrefs(context, "_temporarily_offline");
    }

}
