/*
 * Shows one message thread as a scrolling list of chat entries, with a composer child found by id
 * and a header child that is recreated on each resume. ChatData builds or updates the entries and
 * calls back chatUpdated. chatUpdated merges in placeholders for sent messages that are not yet
 * stored and this thread's pending tap preview, then either scrolls to the bottom or keeps the
 * reader's place. Taps on the list show timestamps for three seconds. The host activity must
 * implement ChatFragment.Listener, and the arguments must carry a nonzero thread id, or onCreate
 * fails.
 */
package com.galtevio.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.analytics.GoogleAnalyticsTracker;
import com.galtevio.chat.entries.ChatEntry;
import com.galtevio.chat.entries.ChatEntryAttachment;
import com.galtevio.chat.entries.ChatEntryImage;
import com.galtevio.chat.entries.ChatEntryLabel;
import com.galtevio.chat.entries.ChatEntryMessage;
import com.galtevio.chat.entries.ChatEntryName;
import com.galtevio.chat.entries.ChatEntrySeparator;
import com.galtevio.chat.entries.ChatEntryTapImage;
import com.galtevio.chat.entries.ChatEntryTapVideo;
import com.galtevio.chat.entries.ChatEntryTapVideoPreview;
import com.galtevio.chat.entries.ChatEntryText;
import com.galtevio.chat.entries.ChatTapVideoLayout;
import com.galtevio.chat.entries.TimestampView;
import com.galtevio.chat.loader.ChatData;
import com.galtevio.chat.loader.ChatEntryFactory;
import com.galtevio.chat.tapcam.PendingTap;
import com.galtevio.chat.tapcam.PendingTapManager;
import com.galtevio.chat.tapcam.TapUtils;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.gallery.GalleryActivity;
import com.galtevio.invite.Invite;
import com.galtevio.invite.InviteActivity;
import com.galtevio.invite.InviteEnabled;
import com.galtevio.invite.ToastingSendInvitesResultHandler;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.LocationStringUtils;
import com.galtevio.location.MapActivity;
import com.galtevio.location.RawLocation;
import com.galtevio.mediasms.TransactionId;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.Message;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.ott.DbMessage;
import com.galtevio.ott.OttStatusChangeEvents;
import com.galtevio.ott.readreceipts.CleanupHelper;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.settings.Settings;
import com.galtevio.tabs.ChatTabEntry;
import com.galtevio.utils.AsyncDataProvider;
import com.galtevio.utils.BackgroundThread;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.MultiTypeBaseAdapter;
import com.galtevio.utils.SoundUtils;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the header, entry, loader, location and tap callback interfaces, so the entries made
 * by ChatEntryFactory and the other collaborators all report back to this one fragment.
 */
public class ChatFragment extends Fragment implements ChatHeaderFragment.InviteClickedListener,
        ChatEntryImage.ImageClickListener, ChatEntryMessage.Listener, ChatData.Listener,
        ChatEntryLabel.LocationClickedListener, PendingTap.Listener {

    /**
     * Argument key for the thread id; onCreate throws when it reads 0, which is also what it gets
     * when the key is missing.
     */
    private static final String ARG_THREAD_ID = "thread_id";

    private static final String ARG_SHOW_KEYBOARD = "show_keyboard";

    private static final String ARG_DEFAULT_TEXT = "default_text";

    /**
     * Invite source passed to InviteActivity when the chat is a group; single-recipient chats use
     * the instant source below.
     */
    private static final String INVITE_SOURCE_CHAT_HEADER = "chat_header";

    private static final String INVITE_SOURCE_CHAT_HEADER_INSTANT = "chat_header_instant";

    /**
     * While the first visible list position is below this, onScroll asks ChatData for older
     * messages on every scroll callback; for example, position 12 triggers a load and position 40
     * does not.
     */
    private static final int LOAD_OLDER_SCROLL_BUFFER = 40;

    /**
     * Gallery window size: up to this many images before and after the tapped one, giving at most
     * 11 images in all.
     */
    private static final int NUM_SCROLL_IMAGES_BEFORE_DEFAULT = 5;

    private static final int NUM_SCROLL_IMAGES_MAX = (NUM_SCROLL_IMAGES_BEFORE_DEFAULT * 2) + 1;

    /**
     * Milliseconds that timestamps stay visible before hideTimestampRunnable hides them.
     */
    private static final long MAX_TIMESTAMPS_DURATION = 3000;

    /**
     * LruCache is built without overriding sizeOf, so each bitmap counts as 1 and at most five are
     * kept.
     */
    private static final int NUM_IMAGES_TO_CACHE = 5;

    private ChatData chatData;

    private ListView listView;

    private BaseAdapter adapter;

    private long threadId;

    private LruCache<Uri, Bitmap> imageCache;

    private Addresses addresses;

    private ChatHeaderFragment header;

    private ComposerFragment composer;

    /**
     * Backing list for the adapter; chatUpdated replaces it wholesale, while sentMessage and the
     * tap callbacks edit it in place.
     */
    private List<ChatEntry> chatEntries = new ArrayList<ChatEntry>();

    /**
     * Sent messages shown before ChatData has stored them; chatUpdated re-appends them until a
     * matching stored entry appears.
     */
    private List<Placeholder> placeholders = new ArrayList<Placeholder>();

    /**
     * Numbers whose invite status is ELIGIBLE; handed to InviteActivity as pre-checked choices.
     */
    private final ArrayList<String> preCheckedAddresses = new ArrayList<String>();

    /**
     * False until the first chatUpdated; buildChat uses it to choose between build and update.
     */
    private boolean hasLoadedChats = false;

    /**
     * True during touch scrolls and flings, so a tap-up that ends a scroll does not toggle
     * timestamps.
     */
    private boolean listViewIsScrolling = false;

    /**
     * Created only when the thread has addresses; entry views add themselves through
     * registerTimestampView, and onDestroyView empties the set.
     */
    private Set<TimestampView> timestampViews;

    private boolean timestampsShown = false;

    /**
     * Kept because eligibility can arrive before the header exists; onResume passes this and
     * recipientIsOtt into the new header.
     */
    private boolean inviteButtonVisible = false;

    private AsyncDataProvider<Message, String> locationStringProvider;

    /**
     * Created lazily by tryToAddSendingView, and only for OTT recipients.
     */
    private SendingHelper sendingHelper;

    /**
     * Posted on the list view by toggleTimestamps and removed again when the user hides timestamps
     * by hand.
     */
    private final Runnable hideTimestampRunnable = new Runnable() {
        @Override
        public void run() {
            hideTimestamps();
        }
    };

    /**
     * Registered in onCreateView and removed in onDestroyView.
     */
    private final OttStatusChangeEvents.Listener listener = new OttStatusChangeEvents.Listener() {
        @Override
        public void onStatusChanged() {
            updateHeaderOttState();
        }
    };

    /**
     * Whether the recipient can receive OTT messages; updated by #updateHeaderOttState.
     */
    private boolean recipientIsOtt = false;
    /**
     * At most one gallery-loading task at a time; a new image click or onPause cancels it.
     */
    private CancelableAsyncTask<Void, Void, ArrayList<GalleryActivity.Photo>> openGalleryTask;

    /**
     * Null on devices without tap playback; each use checks for null first.
     */
    private final ChatTapVideoLayout.AutoPlayManager autoPlayManager =
            TapUtils.deviceSupportsTapPlayback() ? new ChatTapVideoLayout.AutoPlayManager() : null;

    /**
     * Kept as a field so chatUpdated can feed it the new message locations.
     */
    private LocationStringLoader locationStringLoader;

    /**
     * Only packs the arguments; a threadId of 0 is accepted here but makes onCreate throw.
     */
    public static ChatFragment newInstance(long threadId, boolean showKeyboard,
                                           String defaultText) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_THREAD_ID, threadId);
        bundle.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard);
        bundle.putString(ARG_DEFAULT_TEXT, defaultText);
        chatFragment.setArguments(bundle);
        return chatFragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * state arrives through arguments.
     */
    public ChatFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing argument reads as 0 and is rejected, so every later method can rely on a real
		// thread id.
		threadId = getArguments().getLong(ARG_THREAD_ID, 0);
        if (threadId == 0) {
            throw new IllegalArgumentException("no thread id in chat");
        }
        // May be null; onCreateView, onStart and onResume each check for null before using it.
        addresses = MMSSMSUtils.getAddressesForThreadId(threadId);
		imageCache = new LruCache<Uri, Bitmap>(NUM_IMAGES_TO_CACHE);

        // Each row's view comes from its own ChatEntry, which reuses convertView when it can.
        adapter = new MultiTypeBaseAdapter(
                ChatEntryText.class,
                ChatEntryName.class,
                ChatEntryLabel.class,
                ChatEntryImage.class,
                ChatEntryAttachment.class,
                ChatEntrySeparator.class,
                ChatEntryTapImage.class,
                ChatEntryTapVideo.class,
                ChatEntryTapVideoPreview.class) {
            // Captured when the adapter is created, so rows are inflated with the activity rather
            // than the application context.
            final Context context = getActivity();
            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                return chatEntries.get(position).getView(context, convertView);
            }

            // No row is selectable through the ListView; taps reach the gesture detector and the
            // entry listeners instead.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @Override
            public Object getItem(int position) {
                return chatEntries.get(position);
            }

            @Override
            public int getCount() {
                return chatEntries.size();
            }
        };

        // Application context for the location string loader and ChatData.
        Context context = getActivity().getApplicationContext();
        locationStringLoader = new LocationStringLoader(context);
        LruCache<Message, String> sharedCache =
                ((Listener) getActivity()).getSharedLocationStringCache();
        locationStringProvider = new AsyncDataProvider<Message, String>(
                locationStringLoader, sharedCache);
		// The fragment is passed several times because it fills the image, message, location and
		// tap listener roles for the entries it creates.
		ChatEntryFactory entryFactory = new ChatEntryFactory(getActivity(),
                addresses, imageCache, this, this, autoPlayManager,
                locationStringProvider, this);
        // Results come back through chatUpdated; loading is driven by resume, pause, build, update
        // and loadOlderMessages.
        chatData = new ChatData(context, threadId, this, entryFactory);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Nothing below is wired up when the thread has no addresses; onResume then reports the
		// load failure to the host.
		View v = inflater.inflate(R.layout.fragment_chat, container, false);

        if (addresses != null) {
            timestampViews = new HashSet<TimestampView>();

            // Looked up by id in this fragment's manager, so the layout must supply it there or
            // the cast or setChat call fails.
            composer = (ComposerFragment) getFragmentManager().findFragmentById(R.id.composer);
            composer.setChat(threadId, getArguments().getString(ARG_DEFAULT_TEXT), new ComposerFragment.Listener() {
                @Override
                public Addresses getAddresses() {
                    return addresses;
                }

                @Override
                public void sentMessage(long newThreadId, boolean showPlaceholder,
                        PlaceholderType placeholderType, String placeholderText) {
                    // A send can land in a different thread; the host is asked to open that chat
                    // instead of showing a placeholder here.
                    if (threadId != newThreadId) {
                        // The message went to a different thread; open that chat.
                        ((ChatTabEntry.Listener) getActivity()).onChatClick(newThreadId, true);
                    } else if (showPlaceholder) {
                        // A separator goes between the other side's last entry and the user's new
                        // entry, the same rule chatUpdated applies when re-adding placeholders.
                        if (chatEntries.size() > 0 && !chatEntries.get(chatEntries.size() - 1).isYou) {
                            chatEntries.add(new ChatEntrySeparator());
                        }
                        // Captured before the placeholder is added; chatUpdated only searches
                        // entries newer than this message for the stored copy, and null means the
                        // chat had no saved message.
                        Message lastMessage = getLastMessage(chatEntries);
                        ChatEntry placeholderChatEntry;
                        // Only TEXT and IMAGE placeholders exist; any other value throws.
                        switch (placeholderType) {
                            case TEXT:
                                placeholderChatEntry = new ChatEntryText(placeholderText, null, true, ChatFragment.this);
                                break;
                            case IMAGE:
                                placeholderChatEntry = new ChatEntryImage(null, null, null, true, ChatFragment.this, ChatFragment.this);
                                break;
                            default:
                                throw new IncompatibleClassChangeError("Should not happen: unrecognized " +
                                        placeholderType.getClass().getName() + " value: " + placeholderType);
                        }
                        placeholders.add(new Placeholder(lastMessage, placeholderChatEntry));
                        chatEntries.add(placeholderChatEntry);
                        adapter.notifyDataSetChanged();
                        if (SoundUtils.shouldPlayChatSounds(getActivity())) {
                            SoundUtils.playSound(getActivity(), R.raw.send_message);
                        }
                        scrollToBottom();
                    } else if (PendingTapManager.getInstance().hasPendingTap(threadId)) {
                        // A tap: it shows at the end of the chat while it is pending.
                        showPendingTap(chatEntries, false);
                        adapter.notifyDataSetChanged();
                        scrollToBottom();
                    }
                }

                @Override
                public void onTextViewFocus() {
                	
                }
            });

            listView = (ListView) v.findViewById(R.id.list_view);
            // In normal transcript mode the list follows new rows only when it is already showing
            // the bottom.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Only a finger drag, not a fling, closes the keyboard and the header.
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                        composer.hideKeyboard(true);
                        header.closeChatHeader();
                    }
                    listViewIsScrolling = scrollState == SCROLL_STATE_IDLE ? false : true;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    // This runs on every scroll callback, so it can fire many times while the user
                    // stays near the top.
                    if (firstVisibleItem < LOAD_OLDER_SCROLL_BUFFER) {
                        chatData.loadOlderMessages();
                    }
                }
            });

            final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    boolean handled;
                    if (!listViewIsScrolling) {
                        toggleTimestamps();
                        handled = true;
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The detector's result becomes the touch result, so the ListView still
                    // scrolls when the detector does not consume the event.
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // Posted to run after the view is laid out; isAdded guards against the fragment having
            // been removed in the meantime.
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        boolean showKeyboard = getArguments().getBoolean(ARG_SHOW_KEYBOARD);
                        // A draft already in the composer opens the keyboard even when
                        // showKeyboard was not requested.
                        if (showKeyboard || composer.hasText()) {
                            composer.showKeyboard();
                        } else {
                            composer.hideKeyboard(true);
                        }
                    }
                }
            });

            OttStatusChangeEvents.addListener(listener);
        }

		return v;
	}

	@Override
	public void onDestroyView() {
        super.onDestroyView();
        // Null when the thread had no addresses; clearing drops views that belonged to the
        // destroyed hierarchy.
        if (timestampViews != null) {
            timestampViews.clear();
        }
        OttStatusChangeEvents.removeListener(listener);
	}

	@Override
	public void onResume() {
		super.onResume();

        // Both the flags and recipientIsOtt are reset inside checkEligibility, which may answer
        // from cache or later, asynchronously.
        if (InviteEnabled.isInviteEnabled() || Settings.ott.getValue(getActivity())) {
            checkEligibility();
        }

        // The helper only exists after an OTT send view was added; the list is redrawn so sending
        // views refresh.
        if (sendingHelper != null) {
            sendingHelper.resume();
            adapter.notifyDataSetChanged();
        }

        MessageNotification.clearNotification(getActivity(), threadId);

        // With no addresses, the host is told, and no chat is loaded and no header is created.
        if (addresses == null) {
            Listener chatLoadFailureListener = (Listener) getActivity();
            chatLoadFailureListener.onChatLoadFailure(threadId);
            return;
        }
        // The first resume builds the chat and later resumes update it, chosen by hasLoadedChats.
        buildChat();
        chatData.resume();
        MMSMessage.resetSenderCache();
        String[] addressStrings = addresses.getPhoneNumbers();
        // Replaces addresses with a new instance built from the same numbers; the composer
        // listener reads the field, so it sees the new instance.
        addresses = new Addresses(addressStrings);
        // A fresh header is made on every resume with the current invite and OTT flags; replace
        // swaps out the previous one.
        header = ChatHeaderFragment.newInstance(threadId, addressStrings,
                inviteButtonVisible, recipientIsOtt);
		getChildFragmentManager().beginTransaction().replace(R.id.header, header).commit();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Pauses loading; onPause also pauses the sending helper and cancels any gallery task
        // still running so it cannot start an activity after the pause.
        chatData.pause();
        if (sendingHelper != null) {
            sendingHelper.pause();
        }
        if (openGalleryTask != null) {
            openGalleryTask.cancel(true);
            openGalleryTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (addresses != null) {
            GoogleAnalyticsTracker.trackScreenView(getActivity(), "Chat Screen");
            // Skipped when the thread has no addresses, because composer is only set up in that
            // case.
            composer.onAddressesChange();
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown is called even when the thread had no addresses, since chatData is always
		// created in onCreate.
		chatData.shutdown();
        if (sendingHelper != null) {
            sendingHelper.destroy();
        }
        locationStringProvider.cancelAllTasks();
        // Without a listener the tap reports an encoding error itself.
        if (PendingTapManager.getInstance().hasPendingTap(threadId)) {
            PendingTapManager.getInstance().getCurrentPendingTap().setListener(null);
        }
	}

    private void updateHeaderOttState() {
        Context context = getActivity();
        // Only one-to-one chats get an OTT state; the context is null when the status listener
        // fires while the fragment is detached.
        if (context != null && !addresses.isGroup()) {
            recipientIsOtt = Invite.cachedCanSendOttTo(context, addresses.getAddress().number);
            // Before the first resume there is no header; the flag is still stored and used when
            // onResume creates one.
            if (header != null) {
                header.showOttAvailable(recipientIsOtt);
            }
        }
    }

    /**
     * Jumps to the last row, where placeholders and the tap preview sit.
     */
    private void scrollToBottom() {
        listView.setSelection(listView.getCount() - 1);
    }

	private void buildChat() {
		if (!hasLoadedChats) {
            chatData.build();
        } else {
            chatData.update();
        }
	}

	/**
	 * Resets both flags first, so a failed or pending check leaves the invite button hidden and
	 * OTT off.
	 */
	private void checkEligibility() {
        inviteButtonVisible = false;
        recipientIsOtt = false;

        if (addresses != null) {
            Map<Address, Invite.Status> eligiblity = Invite.getCachedStatus(addresses.getAddresses());
            // The cache is used only when it has a status for every address; for example, two
            // cached out of three addresses sends a fresh request, which calls back later.
            if (eligiblity.size() == addresses.size()) {
                onEligibilityUpdated(eligiblity);
            } else {
                Invite.retrieveEligibility(getActivity().getApplicationContext(), addresses.getAddresses(),
                        new Invite.CheckEligibilityResultHandler() {
                    @Override
                    public void onEligibilityUpdated( final Map<Address, Invite.Status> eligibility) {
                        ChatFragment.this.onEligibilityUpdated(eligibility);
                    }
                });
            }
        }
	}

	/**
	 * Rebuilds the eligible list from scratch, shows the invite button when at least one address
	 * is eligible and invites are enabled, and then refreshes the OTT state.
	 */
	private void onEligibilityUpdated(Map<Address, Invite.Status> eligibility) {
		preCheckedAddresses.clear();
		for (Map.Entry<Address, Invite.Status> entry : eligibility.entrySet()) {
		    if (entry.getValue() == Invite.Status.ELIGIBLE) {
		        preCheckedAddresses.add(entry.getKey().number);
		    }
		}

		if (!preCheckedAddresses.isEmpty() && InviteEnabled.isInviteEnabled()) {
		    if (header != null) {
		        header.showInviteButton();
		    }
		    // Set even when there is no header yet, so the header created in onResume starts with
		    // the button shown.
		    inviteButtonVisible = true;
		}

        updateHeaderOttState();
	}

    @Override
    public void onLocationClicked(Message msg, RawLocation location, String locationLabel) {
        // Clicks arriving while the fragment is not resumed are dropped, so no map activity starts
        // in the background.
        if (!isResumed()) {
            return;
        }

        Activity activity = getActivity();
        Intent intent = MapActivity.newIntent(activity, location, locationLabel, msg.getBody(),
                msg.time);
        activity.startActivity(intent);
        TransitionUtils.setEnterTransition(activity);
        Event.logEvent("Chat location label clicked");
    }

	@Override
	public void onInviteClicked() {
		FlurryAgent.logEvent("Invite button clicked");
        // One recipient gets a confirmation dialog (count 1) and a direct send; a group opens
        // InviteActivity with the eligible numbers pre-checked.
        if (!addresses.isGroup()) {
            final Context context = getActivity().getApplicationContext();
            Invite.showConfirmationDialog(getActivity(), 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Invite.sendInvites(context, addresses.getAddresses(), INVITE_SOURCE_CHAT_HEADER_INSTANT,
                            new ToastingSendInvitesResultHandler(context));
                }
            });
        } else {
            startActivity(InviteActivity.newIntent(getActivity(), INVITE_SOURCE_CHAT_HEADER,
                    preCheckedAddresses));
        }
	}

    @Override
    public void onImageClicked(Uri currentUri) {
        final Map<Uri, Long> messageIds = new HashMap<Uri, Long>();
        final Map<Uri, String> transactionIds = new HashMap<Uri, String>();
        List<Uri> allImageUris = new ArrayList<Uri>();
        for (ChatEntry chatEntry : chatEntries) {
            // The exact class check excludes subclasses of ChatEntryImage, and entries without a
            // message, such as image placeholders, are skipped.
            if (chatEntry.getClass() == ChatEntryImage.class) {
                MMSMessage message = (MMSMessage) ((ChatEntryImage) chatEntry).getMessage();
                if (message != null) {
                    Uri uri = ((ChatEntryImage) chatEntry).getImageUri();
                    allImageUris.add(uri);
                    messageIds.put(uri, message.id);
                    transactionIds.put(uri, message.getTransactionId());
                }
            }
        }

        int currentIndex = allImageUris.indexOf(currentUri);

        int firstIndex;
        int lastIndex;
        // Chooses an 11-image window around the tapped one. With 20 images: index 2 gives 0 to 10;
        // index 8 gives 3 to 13; index 17 reaches past the end (17 + 5 = 22 >= 20) and gives 9 to
        // 19. With 11 or fewer images, all are shown.
        if (allImageUris.size() <= NUM_SCROLL_IMAGES_MAX) {
            firstIndex = 0;
            lastIndex = allImageUris.size() - 1;
        } else if (currentIndex < NUM_SCROLL_IMAGES_BEFORE_DEFAULT) {
            firstIndex = 0;
            lastIndex = (NUM_SCROLL_IMAGES_BEFORE_DEFAULT * 2);
        } else if (currentIndex + NUM_SCROLL_IMAGES_BEFORE_DEFAULT >= allImageUris.size()) {
            firstIndex = allImageUris.size() - (1 + (NUM_SCROLL_IMAGES_BEFORE_DEFAULT * 2));
            lastIndex = allImageUris.size() - 1;
        } else {
            firstIndex = currentIndex - NUM_SCROLL_IMAGES_BEFORE_DEFAULT;
            lastIndex = currentIndex + NUM_SCROLL_IMAGES_BEFORE_DEFAULT;
        }

        final ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (int i = firstIndex; i <= lastIndex; i++) {
            imageUris.add(allImageUris.get(i));
        }

        // Position of the tapped image inside the window; for example, index 17 in the window
        // starting at 9 becomes 8.
        final int initialIndex = currentIndex - firstIndex;
        final Context context = getActivity();
        // Only one task stays live; an earlier click's task is cancelled before the new one
        // starts.
        if (openGalleryTask != null) {
            openGalleryTask.cancel(true);
        }
        openGalleryTask = new CancelableAsyncTask<Void, Void, ArrayList<GalleryActivity.Photo>>() {

            @Override
            protected ArrayList<GalleryActivity.Photo> doInBackground(Void... params) {
                LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                ArrayList<GalleryActivity.Photo> list =
                        new ArrayList<GalleryActivity.Photo>(imageUris.size());
                for (Uri uri : imageUris) {
                    String transactionId = transactionIds.get(uri);
                    RawLocation location;
                    // Locations are looked up only for media SMS transaction ids; other photos get
                    // a null location.
                    if (TransactionId.isMediaSms(transactionId)) {
                        location = locationDatabase.getLocation(messageIds.get(uri), transactionId);
                    } else {
                        location = null;
                    }
                    list.add(new GalleryActivity.Photo(uri, location));
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<GalleryActivity.Photo> photos) {
                // The gallery is started only after the background lookups finish and the result
                // is posted back.
                startActivity(GalleryActivity.newIntent(context, initialIndex, photos));
            }
        };
        openGalleryTask.executeInParallel();
    }

    @Override
	public void chatUpdated(List<ChatEntry> updatedChatList, boolean hasUnreadMessages,
                            Map<Message, RawLocation> locationMap) {
        // Locations must be added before any entry asks the loader for its label string.
        locationStringLoader.appendToLocationMap(locationMap);
        if (!placeholders.isEmpty()) {
            // A text placeholder is dropped when a newer entry sent by the user has the same text;
            // an image placeholder is dropped by any newer image entry sent by the user.
            Iterator<Placeholder> iter = placeholders.iterator();
            while (iter.hasNext()) {
                Placeholder placeholderData = iter.next();
                List<ChatEntry> possiblePlaceholders =
                        getPossiblePlaceholders(updatedChatList, placeholderData.lastMessageWhenAdded);
                for (ChatEntry entry : possiblePlaceholders) {
                    /*
                     * If a matching entry appears in updatedChatList after
                     * placeholderData.lastMessageWhenAdded, the sent message
                     * has been stored and the placeholder should be removed.
                     */
                    if (entry instanceof ChatEntryText && placeholderData.entry instanceof ChatEntryText) {
                        ChatEntryText entryText = (ChatEntryText) entry;
                        ChatEntryText placeholderText = (ChatEntryText) placeholderData.entry;
                        if (entryText.getText().equals(placeholderText.getText())) {
                            iter.remove();
                            break;
                        }
                    } else if (entry instanceof ChatEntryImage && placeholderData.entry instanceof ChatEntryImage) {
                        iter.remove();
                        break;
                    }
                }
            }
        }

        // The separator decision looks at the last entry of the old list, not the new one.
        if (!placeholders.isEmpty()                        // We have placeholders
                && !chatEntries.isEmpty()                  // The chat is nonempty
                && !chatEntries.get(chatEntries.size() - 1).isYou) {   // ... but the last message was not sent by the user
            updatedChatList.add(new ChatEntrySeparator()); // Add a separator between existing chat and placeholders
        }
        for (Placeholder placeholderData : placeholders) {
            updatedChatList.add(placeholderData.entry);
        }
        // Any tap preview ChatData returned is removed and the current one is re-appended at the
        // very end, after the placeholders.
        showPendingTap(updatedChatList, false);

        // Placeholders and the preview carry no message, so only a change in the newest stored
        // message scrolls to the bottom; for example, an incoming message scrolls down, while
        // loading older history does not.
        boolean shouldScrollToBottom = !messagesEqual(getLastMessage(updatedChatList), getLastMessage(chatEntries));
        ScrollPosition newScrollPosition;
        if (shouldScrollToBottom) {
            newScrollPosition = null;
        } else {
            // Worked out before the swap, because it reads the on-screen children and the
            // adapter's old list.
            newScrollPosition = findNewScrollPosition(chatEntries, updatedChatList);
        }
        chatEntries = updatedChatList;
        adapter.notifyDataSetChanged();
        if (shouldScrollToBottom) {
            scrollToBottom();
        } else if (newScrollPosition != null) {
            restoreScrollPosition(newScrollPosition);
        }

        if (hasUnreadMessages) {
            // Marking the thread read runs on its own thread, off the UI thread.
            new BackgroundThread(
                    new MarkThreadAsRead(threadId, getActivity().getContentResolver()),
                    "Mark thread as read").start();
            if (SoundUtils.shouldPlayChatSounds(getActivity())) {
                SoundUtils.playSound(getActivity(), R.raw.new_message);
            }
        }
        // Read receipts are posted only for one-to-one chats with a known number, and only when
        // the receipt database is enabled.
        if (!addresses.isGroup() && addresses.getAddress().number != null) {
            if (ReadReceiptDatabase.isEnabled(getActivity())) {
                ReadReceiptDatabase.getInstance(getActivity()).postMarkReceivedAsRead(addresses.getAddress().number);
            }
        }
	    hasLoadedChats = true;
        if (MainActivity.getActiveThreadId() != -2L) {
            composer.getView().setVisibility(View.VISIBLE);
        }
        if (autoPlayManager != null) {
            // Find the newest tap video entry, starting from the end of the list.
            for (int i = updatedChatList.size() - 1; i >= 0; i--) {
                ChatEntry entry = updatedChatList.get(i);
                if (entry instanceof ChatEntryTapVideo) {
                    Uri entryUri = ((ChatEntryTapVideo) entry).getMessage().getTapPart().getUri();
                    if (!entryUri.equals(autoPlayManager.getAutoPlayUri())) {
                        autoPlayManager.setAutoPlayUri(entryUri);
                    }
                    break;
                }
            }
        }
        CleanupHelper.gcThreads(getActivity().getApplicationContext());
	}

    private boolean messagesEqual(Message left, Message right) {
        // Two nulls count as equal; otherwise the result rests on right.equals(left), so a null
        // left with a non-null right depends on Message.equals.
        if (left == null && right == null) {
            return true;
        } else if (right == null) {
            return false;
        } else {
            return right.equals(left);
        }
    }

    /**
     * Gets the most recent message in a list of chat entries, or null if there are no saved
     * messages in the chat.
     */
    private Message getLastMessage(List<ChatEntry> chatEntries) {
        // Entries without a message, such as separators and entries whose getMessage is null, are
        // skipped.
        for (int i = chatEntries.size() - 1; i >= 0; i--) {
            ChatEntry e = chatEntries.get(i);
            if (e instanceof ChatEntryMessage) {
                Message message = ((ChatEntryMessage) e).getMessage();
                if (message != null) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan for the first entry whose message equals msg; a boxed null rather than -1
     * signals that it is absent.
     */
    private Integer messageIndex(Message msg, List<ChatEntry> entries) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            ChatEntry e = entries.get(i);
            if (e instanceof ChatEntryMessage) {
                ChatEntryMessage cem = (ChatEntryMessage) e;
                if (msg.equals(cem.getMessage())) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * We calculate the new scroll using two different mechanisms:
     *
     * (1) We locate the topmost visible message in the old chat and map its position to the
     *     same message in the new chat at the same view offset (#findNewScrollPositionStable).
     *
     * (2) If no visible message can be found in the new chat, we take the bottom-most visible
     *     item and locate the first message below it that still exists in the new chat,
     *     adjusting for messages that were removed (#findNewScrollPositionFallback).
     */
    private ScrollPosition findNewScrollPosition(List<ChatEntry> old, List<ChatEntry> updated) {
        ScrollPosition position = findNewScrollPositionStable(old, updated);
        // The fallback runs only when none of the visible messages survived the update.
        if (position == null) {
            position = findNewScrollPositionFallback(old, updated);
        }
        return position;
    }

    /**
     * Finds the topmost visible message and looks up its index in #updated.
     * Returns this index and the top pixel of the visible view, or null if no
     * visible message can be found in #updated.
     */
    private ScrollPosition findNewScrollPositionStable(List<ChatEntry> old, List<ChatEntry> updated) {
        Set<Integer> skipChildren = new HashSet<Integer>();
        int numVisible = listView.getChildCount();
        ScrollPosition position = null;
        outer: while (true) {
            int topViewPosition = -1;
            View topView = null;
            Message topMessage = null;
            for (int i = 0; i < numVisible; i++) {
                // skipChildren holds child indexes, not adapter positions; children whose message
                // is null are skipped permanently.
                if (!skipChildren.contains(i)) {
                    View v = listView.getChildAt(i);
                    int viewPosition = listView.getPositionForView(v);
                    ChatEntry e = (ChatEntry) adapter.getItem(viewPosition);
                    if (e instanceof ChatEntryMessage) {
                        Message m = ((ChatEntryMessage) e).getMessage();
                        if (m == null) {
                            skipChildren.add(i);
                        } else if (topView == null || v.getTop() < topView.getTop()) {
                            topMessage = m;
                            topView = v;
                            topViewPosition = i;
                        }
                    }
                }
            }
            if (topView == null) {
                break outer;
            }
            Integer index = messageIndex(topMessage, updated);
            if (index != null) {
                position = new ScrollPosition(index, topView.getTop());
                break outer;
            }
            skipChildren.add(topViewPosition);
        }
        return position;
    }

    /**
     * Takes the lowest visible row and scans the old entries below it for the first message still
     * present in updated, then moves that index back by the distance counted from the old row.
     * Example: the lowest row is 10, entry 11's message is gone, and entry 12 is found at 20; the
     * distance is 2, one removed message leaves 1, so the result is 19.
     */
    private ScrollPosition findNewScrollPositionFallback(List<ChatEntry> old, List<ChatEntry> updated) {
        int numVisible = listView.getChildCount();
        // Starts at 0, so a child at adapter position 0 never records its top; with only position
        // 0 on screen, the offset stays 0.
        int maxIndexOnScreen = 0;
        int maxIndexViewTop = 0;
        for (int i = 0; i < numVisible; i++) {
            View v = listView.getChildAt(i);
            int index = listView.getPositionForView(v);
            if (index > maxIndexOnScreen) {
                maxIndexOnScreen = index;
                maxIndexViewTop = v.getTop();
            }
        }

        int firstMessageOffScreen = maxIndexOnScreen + 1;
        int numMessagesRemovedFromTop = 0;
        int lastMessageOffScreen = old.size();
        for (int i = firstMessageOffScreen; i < lastMessageOffScreen; i++) {
            ChatEntry e = old.get(i);
            if (e instanceof ChatEntryMessage) {
                Message m = ((ChatEntryMessage) e).getMessage();
                if (m != null) {
                    Integer index = messageIndex(m, updated);
                    if (index != null) {
                        // get distance off screen also counting messages removed
                        int distanceOffScreen = i - maxIndexOnScreen;
                        int distanceOffScreenMinusRemovedMessages = distanceOffScreen - numMessagesRemovedFromTop;
                        // the index adjusted by the distance off screen
                        int adjustedIndex = index - distanceOffScreenMinusRemovedMessages;
                        return new ScrollPosition(adjustedIndex, maxIndexViewTop);
                    }
                    // Counts only real messages missing from updated; non-message entries still
                    // add to the distance.
                    numMessagesRemovedFromTop++;
                }
            }
        }
        return null;
    }

    private void restoreScrollPosition(ScrollPosition newScrollPosition) {
        // Puts the row at index yOffset pixels below the top edge of the list.
        listView.setSelectionFromTop(newScrollPosition.index, newScrollPosition.yOffset);
    }

    private List<ChatEntry> getPossiblePlaceholders(List<ChatEntry> entries,
            Message placeholderLastMessage) {
        // Returns an unmodifiable view of the same list; any entry can match a placeholder that
        // was added to an empty chat.
        if (placeholderLastMessage == null) {
            // If the placeholder was added to an empty list, then *any* new entry may be a placeholder.
            return Collections.unmodifiableList(entries);
        }

        List<ChatEntry> possiblePlaceholders = new ArrayList<ChatEntry>();
        // Walks back from the newest entry, collecting only the user's own message entries, until
        // it reaches the message that was last when the placeholder was added; if that message is
        // not found, the whole list is scanned.
        for (int i = entries.size() - 1; i >= 0; i--) {
            /*
             * we traverse the entries in the list from newest to oldest,
             * because we want to consider the items which were inserted, not
             * changed
             */
            ChatEntry entry = entries.get(i);
            if (entry instanceof ChatEntryMessage) {
                Message message = ((ChatEntryMessage) entry).getMessage();
                if (placeholderLastMessage.equals(message)) {
                    break;
                }
                if (entry.isYou) {
                    possiblePlaceholders.add(entry);
                }
            }
        }

        return possiblePlaceholders;
    }

    /**
     * Drops the tap preview from entries and, unless the tap has ended, puts this thread's
     * pending tap at their end, listening to it.
     */
    private void showPendingTap(List<ChatEntry> entries, boolean ended) {
        // Every existing preview is removed first, so repeated calls never leave two previews.
        Iterator<ChatEntry> iter = entries.iterator();
        while (iter.hasNext()) {
            if (iter.next() instanceof ChatEntryTapVideoPreview) {
                iter.remove();
            }
        }
        PendingTapManager pendingTaps = PendingTapManager.getInstance();
        if (!ended && pendingTaps.hasPendingTap(threadId)) {
            // This fragment becomes the tap's listener, so the timeout, cancel, error and stored
            // callbacks below come back here.
            pendingTaps.getCurrentPendingTap().setListener(this);
            entries.add(new ChatEntryTapVideoPreview(pendingTaps.getCurrentPendingTap(), imageCache));
        }
    }

    @Override
    public void onTapTimedOut() {
        // The preview is drawn again, without its cancel button.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTapCanceled() {
        // With ended set, the preview is only removed and none is re-added.
        showPendingTap(chatEntries, true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTapEncodingError() {
        Toast.makeText(getActivity(), R.string.camera_capture_error, Toast.LENGTH_SHORT).show();
        onTapCanceled();
    }

    @Override
    public void onTapStored(boolean successful) {
        // Success or failure both take the preview away.
        onTapCanceled();
    }

    @Override
    public void onEntryMessageTap() {
        toggleTimestamps();
    }

    @Override
    public void registerTimestampView(TimestampView timestampView) {
        // A new view first takes the current state with false passed; showTimestamps and
        // hideTimestamps pass true.
        timestampViews.add(timestampView);
        if (timestampsShown) {
            timestampView.show(false);
        } else {
            timestampView.hide(false);
        }
    }

    @Override
    public void tryToAddSendingView(DbMessage dbm, ViewGroup timestampView) {
        // Sending views appear only for OTT recipients; the helper is made on first use and is
        // resumed, paused and destroyed with the fragment.
        if (recipientIsOtt) {
            if (sendingHelper == null) {
                sendingHelper = new SendingHelper(getActivity());
            }
            sendingHelper.tryToAddSendingView(dbm, timestampView);
        }
    }

    private void toggleTimestamps() {
        if (timestampsShown) {
            // Cancels the pending auto-hide so it cannot fire during a later showing; a new show
            // then gets a full 3000 ms.
            listView.removeCallbacks(hideTimestampRunnable);
            hideTimestamps();
        } else {
            showTimestamps();
            listView.postDelayed(hideTimestampRunnable, MAX_TIMESTAMPS_DURATION);
        }
    }

    private void showTimestamps() {
        for (TimestampView view : timestampViews) {
            view.show(true);
        }
        timestampsShown = true;
    }

    private void hideTimestamps() {
        for (TimestampView view : timestampViews) {
            view.hide(true);
        }
        timestampsShown = false;
    }

    /**
     * Must be implemented by the host activity; onCreate and onResume cast getActivity() to it.
     */
    public interface Listener {
        void onChatLoadFailure(long threadId);

        LruCache<Message, String> getSharedLocationStringCache();
    }

    /**
     * Index of a row in the new entry list, plus its pixel offset from the top of the list.
     */
    private static class ScrollPosition {
        public final int index;
        public final int yOffset;

        public ScrollPosition(int index, int yOffset) {
            this.index = index;
            this.yOffset = yOffset;
        }

    }

    private static class Placeholder {
        /**
         * Newest stored message at the time the placeholder was added, or null if the chat had
         * none; it bounds the search in getPossiblePlaceholders.
         */
        public final Message lastMessageWhenAdded;
        public final ChatEntry entry;

        public Placeholder(Message lastMessageWhenAdded, ChatEntry entry) {
            this.lastMessageWhenAdded = lastMessageWhenAdded;
            this.entry = entry;
        }
    }

    /**
     * Being a static class, it holds no reference to the fragment while it runs on its own thread.
     */
    private static class MarkThreadAsRead implements Runnable {
        final long threadId;
        final ContentResolver contentResolver;

        public MarkThreadAsRead(long threadId, ContentResolver contentResolver) {
            this.threadId = threadId;
            this.contentResolver = contentResolver;
        }

        @Override
        public void run() {
            MMSSMSUtils.markThreadAsRead(contentResolver, threadId);
        }

    }

    /**
     * Builds location label strings for messages, using the locations that
     * #chatUpdated appends to the location map.
     */
    private static class LocationStringLoader implements AsyncDataProvider.Loader<Message, String> {

        /**
         * Entries are only ever added; both accessors below lock on the loader, so additions from
         * chatUpdated and lookups from load do not interleave.
         */
        private final Map<Message, RawLocation> locationMap = new HashMap<Message, RawLocation>();

        private final Context context;

        LocationStringLoader(Context context) {
            this.context = context;
        }

        synchronized void appendToLocationMap(Map<Message, RawLocation> newElements) {
            locationMap.putAll(newElements);
        }

        private synchronized RawLocation getLocation(Message message) {
            return locationMap.get(message);
        }

        @Override
        public String load(Message arg) {
            // Messages with no recorded location are passed on with a null location.
            return LocationStringUtils.getLocationString(context, arg, getLocation(arg));
        }
    }
}
