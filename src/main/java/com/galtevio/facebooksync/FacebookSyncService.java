/*
 * Runs the Facebook photo sync as a foreground IntentService. It first refreshes photos of raw
 * contacts already held by the app's own account. It then fetches the user's Facebook friends,
 * matches them by normalized name to conversation contacts without a full photo, and inserts new
 * raw contacts carrying the downloaded photos. Writes go through a FacebookSyncOperations queue.
 * finishSync flushes the queue, stores the result code and new-photo count in shared preferences,
 * swaps the running notification for a finished one, and sends a local broadcast.
 */
package com.galtevio.facebooksync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Contact;
import com.galtevio.mmssms.ConversationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookSyncService extends IntentService {

    /**
     * Same value as Activity.RESULT_OK. finishSync stores either this or RESULT_FACEBOOK_ERROR in
     * preferences.
     */
    public static final int RESULT_OK = -1;
	public static final int RESULT_FACEBOOK_ERROR = 1;

    public static final String PREFERENCES_NAME = "facebook_sync";
    public static final String PREF_RESULT_CODE = "result_code";
    public static final String PREF_COUNT = "sync_count";
    /**
     * Action of the local broadcast sent when a run finishes: this package's name followed by
     * ".facebook_sync_finished".
     */
    public static final String ACTION_FINISHED = FacebookSyncService.class.getPackage().getName()
            + "." + FacebookSyncNotifications.FINISHED_TAG;

    public static final int NO_RESULT = 0;

    /**
     * Photo rows keep their source URL in DATA1, which updateContact compares against to skip
     * unchanged photos.
     */
    public static final String COL_PHOTO_URL = ContactsContract.Data.DATA1;
    private static final String JSON_DATA = "data";

    private static final String SERVICE_NAME = "FacebookSyncService";

    private static final String FRIENDS_PATH = "/me/friends";

    private static final int NO_ROW_ID = -1;

    private static final String STAT_FACEBOOK_FRIENDS = "facebook_friends";
    private static final String STAT_CONTACTS_INSERTED = "contacts_inserted";
    private static final String STAT_CONTACTS_UPDATED = "contacts_updated";
    private static final String STAT_PHOTOS_MISSING = "photos_missing";
    private static final String STAT_PHOTOS_NEW = "photos_new";
    private static final String STAT_CONTACTS_TOTAL = "contacts_total";

    /**
     * A process-wide flag, set before the service is started and cleared only in onDestroy. While
     * a run is queued or in progress, further startSync calls do nothing.
     */
    private static boolean isRunning = false;

    public static boolean isRunning() {
        return isRunning;
    }

    public static void startSync(Context context) {
        if (!isRunning) {
            isRunning = true;
            Intent intent = new Intent(context, FacebookSyncService.class);
            context.startService(intent);
            FlurryAgent.logEvent("Facebook sync started");
        }
    }

    private FacebookSyncOperations operations;

    private Account account;
    private int newPhotos;
    /**
     * SOURCE_ID values of raw contacts already in the account. Friends with these ids are not
     * inserted again.
     */
    private List<String> updatedFacebookIds;

    /**
     * Maps a normalized name to a Facebook id, holding only names that occur once among the
     * friends.
     */
    private Map<String, String> facebookFriends;

	public FacebookSyncService() {
		super(SERVICE_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // -2 is the foreground notification id. stopForeground in finishSync removes this
        // notification again.
        startForeground(-2, FacebookSyncNotifications.getRunningNotification(this));

        // Order matters here. The account must exist before the operation queue is built with it,
        // and updateContacts must fill updatedFacebookIds before findFriendsToInsert checks it.
        setOrCreateAccount();
        operations = new FacebookSyncOperations(this, account);
        facebookFriends = new HashMap<>();
        updatedFacebookIds = new ArrayList<>();
        // Starts at NO_RESULT (0) and counts photos queued by both phases.
        newPhotos = NO_RESULT;

        updateContacts();
        updateFacebookFriends();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    /**
     * Uses the first account of the app's type, or adds one without password or extras when none
     * exists.
     */
    private void setOrCreateAccount() {
        AccountManager accountManager = AccountManager.get(this);

        Account[] accounts = accountManager.getAccountsByType(getString(R.string.config_package_name));

        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = new Account(getString(R.string.config_app_name), getString(R.string.config_package_name));
            accountManager.addAccountExplicitly(account, null, null);
        }
    }

    private void updateContacts() {
        Cursor cursor;

        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        // Queries only raw contacts of this account that are not marked deleted. SOURCE_ID holds
        // the Facebook id each one was created with.
        cursor = getContentResolver().query(rawContactUri,
                new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                RawContacts.DELETED + "=0", null, null);

        if (cursor != null) {
            long rawContactId;
            String facebookId;

            int rawContactIdCol = cursor.getColumnIndex(RawContacts._ID);
            int sourceIdCol = cursor.getColumnIndex(RawContacts.SOURCE_ID);

            while (cursor.moveToNext()) {
                rawContactId = cursor.getLong(rawContactIdCol);
                facebookId = cursor.getString(sourceIdCol);

                updateContact(rawContactId, facebookId);
                // Recorded even when updateContact changed nothing, so STAT_CONTACTS_UPDATED
                // counts all existing raw contacts, not changed photos.
                updatedFacebookIds.add(facebookId);
            }

            cursor.close();
        }
    }

    /**
     * Queues a photo insert or update for one raw contact. It returns early when there is no URL,
     * when the stored bytes and URL already match, or when the download fails.
     */
    private void updateContact(long rawContactId, String facebookId) {
        long dataId;
        String photoUrl = Utils.getProfileImageUrl(facebookId);
        byte[] image;
        Cursor cursor;

        if (photoUrl == null) {
            return;
        }

        /* Get photo cursor */
        cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID, COL_PHOTO_URL,
                        ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                null);

        if (cursor != null) {
            int dataIdCol = cursor.getColumnIndex(ContactsContract.Data._ID);
            int photoUrlCol = cursor.getColumnIndex(COL_PHOTO_URL);
            int photoCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);

            try {
                // No photo row exists yet, so NO_ROW_ID makes the later step insert instead of
                // update.
                if (!cursor.moveToFirst()) {
                    dataId = NO_ROW_ID;
                } else {
                    // Skipping needs both stored bytes and the same URL. A row that has a URL but
                    // no bytes is downloaded again and updated.
                    if (cursor.getBlob(photoCol) != null && cursor.getString(photoUrlCol) != null &&
                            photoUrl.equals(cursor.getString(photoUrlCol))) {
                        return;
                    }

                    dataId = cursor.getLong(dataIdCol);
                }
            } finally {
                // The finally block also closes the cursor on the early return above.
                cursor.close();
            }
        } else {
            dataId = NO_ROW_ID;
        }

        /* Download photo */
        image = Utils.downloadProfileImage(photoUrl);

        if (image == null) {
            return;
        }

        /* Add/update photo */
        if (dataId == NO_ROW_ID) {
            operations.insertImage(rawContactId, photoUrl, image);
        } else {
            operations.updateImage(dataId, photoUrl, image);
        }

        // Counted when queued. The write itself happens at the next batch flush.
        newPhotos++;
    }

    private void updateFacebookFriends() {
        // Uses the currently active Facebook session and asks only for each friend's id and name.
        Session session = Session.getActiveSession();
        Bundle params = new Bundle();
        params.putString("fields", "id, name");
        Request request = new Request(session, FRIENDS_PATH, params, HttpMethod.GET);
        Response response = request.executeAndWait();

        // Any Graph error ends the run through syncError, which still flushes the photo updates
        // queued by updateContacts.
        if (response.getError() != null) {
            syncError();
            return;
        }

        String name, normalizedName;
        Set<String> allFbFriends = new HashSet<>();

        List<GraphUser> fbFriends = response.getGraphObject().getPropertyAsList(JSON_DATA, GraphUser.class);

        for (GraphUser fbFriend : fbFriends) {
            name = fbFriend.getName();

            if (name != null) {
                normalizedName = Utils.normalizeName(name);

                // Friends sharing a normalized name are ambiguous and get dropped
                if (allFbFriends.contains(normalizedName)) {
                    // Every name seen stays in allFbFriends, so a third friend with the same name
                    // is also kept out. Two "ana" entries put and then remove the key, and a third
                    // simply removes it again.
                    facebookFriends.remove(normalizedName);
                } else {
                    allFbFriends.add(normalizedName);
                    facebookFriends.put(normalizedName, fbFriend.getId());
                }
            }
        }

        // No usable friend, whether none came back or all names clashed, is reported as a Facebook
        // error.
        if (facebookFriends.size() == 0) {
            syncError();
        } else {
            findFriendsToInsert();
        }
    }

    private void findFriendsToInsert() {
        // Contacts are deduplicated by display name, and only those without a full bitmap are
        // candidates for a match.
        Collection<Address> addresses = ConversationHelper.getConversationAddresses(this);
        Set<String> processedNames = new HashSet<>();

        String name, normalizedName, profileImageUrl;
        Contact contact;
        Address address;

        byte[] profileImage;

        Map<String, String> stats = new HashMap<>();
        int contactsInserted = 0;
        int contactsTotal;
        int photosMissing = 0;

        for (Address addressElem : addresses) {
            address = addressElem;
            contact = address.getContact();

            if (contact != null && !processedNames.contains(contact.getName())) {
                name = contact.getName();
                processedNames.add(name);

                if (!contact.hasFullBitmap()) {
                    photosMissing++;
                    normalizedName = Utils.normalizeName(name);

                    String facebookId = facebookFriends.get(normalizedName);

                    // containsKey is checked because a missing name yields a null id. Friends
                    // already present as raw contacts, matched by id, are skipped.
                    if (facebookFriends.containsKey(normalizedName) && !updatedFacebookIds.contains(facebookId)) {
                        profileImageUrl = Utils.getProfileImageUrl(facebookId);
                        profileImage = Utils.downloadProfileImage(profileImageUrl);

                        // A friend is inserted only when the photo downloads, so contactsInserted
                        // and newPhotos rise together.
                        if (profileImage != null) {
                            operations.insertContact(facebookId, contact.getName(),
                                    contact.getNumber(), profileImageUrl, profileImage);
                            contactsInserted++;
                            newPhotos++;
                        }
                    }
                }
            }
        }

        // The number of distinct contact names seen, with or without a photo.
        contactsTotal = processedNames.size();

        // Stats
        stats.put(STAT_FACEBOOK_FRIENDS, String.valueOf(facebookFriends.size()));
        stats.put(STAT_CONTACTS_INSERTED, String.valueOf(contactsInserted));
        stats.put(STAT_CONTACTS_UPDATED, String.valueOf(updatedFacebookIds.size()));
        stats.put(STAT_CONTACTS_TOTAL, String.valueOf(contactsTotal));
        stats.put(STAT_PHOTOS_MISSING, String.valueOf(photosMissing));
        stats.put(STAT_PHOTOS_NEW, String.valueOf(newPhotos));

        FlurryAgent.logEvent("Facebook sync finished", stats);

        finishSync(RESULT_OK);
    }

    private void syncError() {
        FlurryAgent.logEvent("Facebook sync facebook error");
        finishSync(RESULT_FACEBOOK_ERROR);
    }

    private void finishSync(int resultCode) {
        /* Store in preferences */
        operations.applyBatch();
        SharedPreferences.Editor prefsEditor = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putInt(PREF_RESULT_CODE, resultCode);
        prefsEditor.putInt(PREF_COUNT, newPhotos);
        prefsEditor.apply();

        /* Stop service in foreground and show notification on user's status bar */
        stopForeground(true);
        // stopForeground(true) above has already removed the running notification before this
        // finished one is posted.
        FacebookSyncNotifications.showFinishedNotification(this);

        Intent i = new Intent(ACTION_FINISHED);
        // Reaches only receivers registered in this process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
