/*
 * Queues ContactsContract writes for the sync account and applies them in batches. Each photo
 * insert or update counts toward a batch of ten, after which the queued operations are applied and
 * cleared. Callers must call applyBatch once at the end to flush whatever is left. Every URI
 * carries the caller-is-sync-adapter parameter.
 */
package com.galtevio.facebooksync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

class FacebookSyncOperations {

    private static final String IS_SYNC_ADAPTER = "true";
    private static final int PHOTOS_BATCH_SIZE = 10;

    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final Context context;
    private final Account account;

    /**
     * Photos queued since the last automatic flush. insertContact counts as one photo even though
     * it queues four operations.
     */
    private int pendingPhotos = 0;

    FacebookSyncOperations(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    /**
     * A failed batch is swallowed and the queue is cleared anyway, so its operations are dropped
     * rather than retried.
     */
    public void applyBatch() {
        if (operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (OperationApplicationException | RemoteException ignored) {}

            operations.clear();
        }
    }

    /**
     * COL_PHOTO_URL is the DATA1 column, so the name row keeps the name there and the photo row
     * keeps its source URL there.
     */
    public void insertContact(String id, String name, String number, String photoUrl, byte[] image) {
        // Position of the raw-contact insert in the queue. The three data rows back-reference it,
        // so they receive the new raw contact's id when the batch is applied. This holds because
        // no flush can happen between these four adds.
        int index = operations.size();

        // Insert contact
        operations.add(ContentProviderOperation
                .newInsert(appendSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI))
                .withYieldAllowed(true)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, id)
                .build());

        // Insert name
        operations.add(ContentProviderOperation
                .newInsert(appendSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(FacebookSyncService.COL_PHOTO_URL, name)
                .build());

        // Insert number
        operations.add(ContentProviderOperation
                .newInsert(appendSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .build());

        // Insert image
        operations.add(ContentProviderOperation
                .newInsert(appendSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(FacebookSyncService.COL_PHOTO_URL, photoUrl)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, image)
                .build());

        // Flushing only after all four operations keeps the back reference and the row it points
        // at in the same batch.
        photoAdded();
    }

    /**
     * Adds a photo row to an existing raw contact by its id, storing the source URL beside the
     * bytes.
     */
    public void insertImage(long rawContactId, String photoUrl, byte[] image) {
        // Insert image
        operations.add(ContentProviderOperation
                .newInsert(appendSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                .withYieldAllowed(true)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(FacebookSyncService.COL_PHOTO_URL, photoUrl)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, image)
                .build());

        photoAdded();
    }

    /**
     * Overwrites both the URL and the bytes of an existing photo data row, addressed by its data
     * id.
     */
    public void updateImage(long dataId, String photoUrl, byte[] image) {
        operations.add(ContentProviderOperation
                .newUpdate(appendSyncAdapterParameter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId)))
                .withYieldAllowed(true)
                .withValue(FacebookSyncService.COL_PHOTO_URL, photoUrl)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, image)
                .build());

        photoAdded();
    }

    private void photoAdded() {
        pendingPhotos++;

        // With a batch size of 10, the tenth queued photo triggers applyBatch and the counter
        // restarts at 0.
        if (pendingPhotos >= PHOTOS_BATCH_SIZE) {
            applyBatch();
            pendingPhotos = 0;
        }
    }

    /**
     * Marks each write as coming from a sync adapter by adding caller_is_syncadapter=true to the
     * URI.
     */
    private static Uri appendSyncAdapterParameter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, IS_SYNC_ADAPTER).build();
    }
}
