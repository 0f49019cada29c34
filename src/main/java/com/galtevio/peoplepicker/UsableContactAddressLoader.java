/*
 * Loads usable addresses for all contacts on a background thread and delivers them to a Listener
 * on the main thread in time-sliced batches. The Loader posts a size message, then zero or more
 * batch messages, then a finish message to mainHandler. One Looper handles them in order, so
 * loaded exists before any batch arrives. Duplicates across batches are dropped on the main
 * thread. cancel stops both the worker loop and delivery of anything still queued.
 */
package com.galtevio.peoplepicker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galtevio.contacts.Address;
import com.galtevio.contacts.AddressUtils;
import com.galtevio.contacts.Contact;
import com.galtevio.utils.BackgroundThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UsableContactAddressLoader {
    private static final int WHAT_SIZE = 0;
    private static final int WHAT_BATCH = 1;
    private static final int WHAT_FINISH = 2;

    private final Loader loader = new Loader();
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler mainHandler;
    private final Listener listener;
    /**
     * Main-thread only. The size message creates it, sized to the contact count as an upper bound.
     */
    private Set<Address> loaded;

    public UsableContactAddressLoader(Listener listener) {
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper()) {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_SIZE: {
                        loaded = new HashSet<Address>(msg.arg1);
                        break;
                    }

                    case WHAT_BATCH: {
                        appendBatch((List<Address>) msg.obj);
                        break;
                    }

                    case WHAT_FINISH: {
                        finished();
                        break;
                    }

                    default: {
                        // Nothing
                    }
                }
            }
        };
    }

    public void run() {
        new BackgroundThread(loader, "Load contacts").start();
    }

    public void cancel() {
        loader.cancel();
    }

    private void finished() {
        // This check stops a finish message queued before cancel from reaching the listener.
        if (!loader.isCancelled()) {
            listener.onFinishedLoading();
        }
    }

    private void appendBatch(List<Address> addresses) {
        if (!loader.isCancelled()) {
            // The batch list is edited in place. The worker has already replaced its own
            // reference, so only the main thread touches it.
            for (Iterator<Address> i = addresses.iterator(); i.hasNext();) {
                Address address = i.next();

                // Drop addresses that were already loaded
                boolean modified = loaded.add(address);
                if (!modified) {
                    i.remove();
                }
            }

            if (!addresses.isEmpty()) {
                listener.onBatchLoaded(addresses);
            }
        }
    }

    private class Loader implements Runnable {
        private static final int MAX_BATCH_MS = 100;
        /**
         * Volatile so the worker thread sees a cancel set from the main thread.
         */
        private volatile boolean cancelled = false;

        @Override
        public void run() {
            List<Contact> contacts = Contact.getAllContacts();
            if (!isCancelled()) {
                int numContacts = contacts.size();
                mainHandler.sendMessage(mainHandler.obtainMessage(WHAT_SIZE, numContacts, 0)); // Sets an upper-bound capacity for the loaded set

                long batchEndTime = System.currentTimeMillis() + MAX_BATCH_MS;
                List<Address> batch = new ArrayList<Address>();
                for (int i = 0; i < numContacts; i++) {
                    if (isCancelled()) {
                        // Returning here skips the finish message, so a cancelled load never
                        // reports completion.
                        return;
                    }
                    
                    Contact contact = contacts.get(i);
                    Address address = AddressUtils.makeUsableAddress(contact.getNumber(), contact);
                    if (address != null) {
                        batch.add(address);
                    }

                    int batchSize = batch.size();
                    // A batch is sent only when it holds at least one address and more than 100 ms
                    // have passed since the last send. This keeps sends at least 100 ms apart.
                    if (batchSize > 0 && System.currentTimeMillis() > batchEndTime) {
                        mainHandler.sendMessage(mainHandler.obtainMessage(WHAT_BATCH, batch));
                        // A new list is needed because the sent one now belongs to the main
                        // thread. A 40-address batch sizes the next at 44.
                        batch = new ArrayList<Address>((int)(batchSize * 1.1)); // Create a batch with a future estimated size
                        batchEndTime = System.currentTimeMillis() + MAX_BATCH_MS;
                    }
                }

                if (!batch.isEmpty()) {
                    mainHandler.sendMessage(mainHandler.obtainMessage(WHAT_BATCH, batch));
                }

                mainHandler.sendEmptyMessage(WHAT_FINISH);
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    public static interface Listener {
        void onFinishedLoading();
        void onBatchLoaded(List<Address> batch);
    }
}
