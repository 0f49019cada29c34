/*
 * Builds the header shown above a chat: a title bar with a network label and optional invite
 * button, plus a collapsible details panel. onCreate reads the arguments stored by newInstance.
 * onCreateView inflates group or single-contact details and starts a background load. The load's
 * onPostExecute fills the title and details and reveals the title bar. Tapping the bar toggles
 * detailsShown and slides the panel. closeChatHeader, showInviteButton and showOttAvailable let
 * the hosting chat change state. Deletes and participant taps go to the activity as Listener, and
 * invite taps to the parent fragment as InviteClickedListener.
 */
package com.galtevio.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.contacts.Contact;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Header for the Chat fragment.
 */
public class ChatHeaderFragment extends Fragment {

  /**
   * Used for both the slide and the fade. Loads finishing within this many milliseconds show the
   * header with no fade.
   */
  private static final int ANIMATION_TIME = 250;
  private static final int MAXIMUM_IMMEDIATE_REVEAL_MS = ANIMATION_TIME;

  /**
   * Argument bundle keys written by newInstance and read back in onCreate.
   */
  private static final String THREAD_ID = "thread_id";
  private static final String PHONE_NUMBERS = "phone_numbers";
  private static final String INVITE_BUTTON_VISIBLE = "invite_button_visible";
  private static final String RECIPIENT_IS_OTT = "recipient_is_ott";

  private long threadId;
  private Addresses addresses;
  private boolean inviteButtonVisible;
  private boolean recipientIsOtt;

  /**
   * Flipped before animateHeaderDetails is called, which reads it to pick the slide direction.
   */
  private boolean detailsShown = false;

  private ViewGroup detailsView;
  private ImageView expandIndicator;
  private TextView networkIndicator;
  private TextView title;
  private View inviteButton;
  private View titleBar;

  /**
   * Background load in flight. It is cleared in onPostExecute and cancelled in onDestroyView, once
   * the views it would fill are gone.
   */
  private CancelableAsyncTask<Void, ?, ?> loading;

  /**
   * Values go into the arguments bundle so the fragment system can restore them when it recreates
   * the fragment.
   */
  public static ChatHeaderFragment newInstance(long threadId, String[] phoneNumbers, boolean inviteButtonVisible, boolean recipientIsOtt) {
    ChatHeaderFragment fragment = new ChatHeaderFragment();
    Bundle args = new Bundle();
    args.putLong(THREAD_ID, threadId);
    args.putStringArray(PHONE_NUMBERS, phoneNumbers);
    args.putBoolean(INVITE_BUTTON_VISIBLE, inviteButtonVisible);
    args.putBoolean(RECIPIENT_IS_OTT, recipientIsOtt);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    threadId = args.getLong(THREAD_ID, 0L);
    addresses = new Addresses(args.getStringArray(PHONE_NUMBERS));
    inviteButtonVisible = args.getBoolean(INVITE_BUTTON_VISIBLE, false);
    recipientIsOtt = args.getBoolean(RECIPIENT_IS_OTT, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_chat_header, container, false);

    detailsView = (ViewGroup) view.findViewById(R.id.details);
    expandIndicator = (ImageView) view.findViewById(R.id.header_expand_indicator);
    networkIndicator = (TextView) view.findViewById(R.id.network_indicator);
    title = (TextView) view.findViewById(R.id.title);
    titleBar = view.findViewById(R.id.title_bar);

    titleBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored until revealHeader has made the title bar visible after loading.
        if (titleBar.getVisibility() == View.VISIBLE) {
          detailsShown = !detailsShown;
          animateHeaderDetails();
        }
      }
    });

    // Inflate details for group/single
    View viewToAdd = inflater.inflate(addresses.isGroup() ? R.layout.chat_header_group : R.layout.chat_header_single, detailsView, false);
    // Index 0 puts the inflated details before any children detailsView already holds.
    detailsView.addView(viewToAdd, 0);

    // The hosting activity must implement Listener, or this cast throws.
    viewToAdd.findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((Listener) getActivity()).onChatDelete(threadId);
      }
    });

    // A group always gets the group label regardless of recipientIsOtt; otherwise recipientIsOtt
    // picks OTT or SMS.
    setChatNetwork(addresses.isGroup()
            ? Contact.Network.GROUP_MMS : recipientIsOtt
            ? Contact.Network.OTT
            : Contact.Network.SMS);

    inviteButton = view.findViewById(R.id.invite_button);
    // The parent fragment must implement InviteClickedListener.
    inviteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((InviteClickedListener) getParentFragment()).onInviteClicked();
      }
    });

    // Applies the initial flag from the arguments without animation; showInviteButton fades the
    // button in later.
    updateInviteButtonVisibility(false);
    loadHeaderData();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (loading != null) {
      loading.cancel(true);
      loading = null;
    }
  }

  private void loadHeaderData() {
    // elapsedRealtime is monotonic, so the measured load time is unaffected by wall-clock changes.
    final long startTime = SystemClock.elapsedRealtime();

    if (addresses.isGroup()) {
      // Each anonymous subclass supplies onPostExecute, which fills the views once the background
      // work finishes.
      loading = new LoadGroupData(addresses) {
        @Override
        protected void onPostExecute(GroupData data) {
          title.setText(data.title);
          initGroupDetails(data.participants);
          revealHeader(startTime);
          loading = null;
        }
      };
    } else {
      loading = new LoadSingleData(addresses.getAddress(), getActivity()) {
        @Override
        protected void onPostExecute(SingleData data) {
          title.setText(data.title);
          initSingleDetails(data.displayPhone, data.callIntent, data.contactIntent);
          revealHeader(startTime);
          loading = null;
        }
      };
    }

    // loading is assigned before execution so onDestroyView can cancel it.
    loading.executeInParallel();
  }

  private void revealHeader(long startTime) {
    // Reveal the header once everything has been loaded asynchronously. If loading took
    // longer than MAXIMUM_IMMEDIATE_REVEAL_MS, fade it in.
    titleBar.setVisibility(View.VISIBLE);
    long timeToLoad = SystemClock.elapsedRealtime() - startTime;

    // Example: a 100 ms load shows the bar at once; a 400 ms load fades it in over 250 ms.
    if (timeToLoad > MAXIMUM_IMMEDIATE_REVEAL_MS) {
      if (Build.VERSION.SDK_INT >= 14) {
        // Alpha is set to 0 first so the fade starts from invisible.
        titleBar.setAlpha(0);
        titleBar.animate().setDuration(ANIMATION_TIME).alpha(1);
      } else {
        Animation anim = new AlphaAnimation(0F, 1F);
        anim.setDuration(ANIMATION_TIME);
        anim.setFillBefore(true);
        anim.setFillBefore(true);
        titleBar.startAnimation(anim);
      }
    }
  }

  /**
   * Initialize the group details slide view
   */
  private void initGroupDetails(final List<GroupData.TappableParticipant> participants) {
    ListView listView = (ListView) detailsView.findViewById(R.id.list_view);

    final BaseAdapter adapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return participants.size();
      }

      @Override
      public GroupData.TappableParticipant getItem(int position) {
        return participants.get(position);
      }

      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses recycled rows and inflates only when none is offered.
        if (convertView == null) {
          convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_chat_participant, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
        textView.setText(getItem(position).name);

        return convertView;
      }
    };

    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The participant's number is handed to the host to open a one-to-one chat.
        GroupData.TappableParticipant participant = (GroupData.TappableParticipant) adapter.getItem(position);
        ((Listener) getActivity()).openChatForNumber(participant.number);
      }
    });
  }

  /**
   * Initialize the Single contact slide view
   */
  private void initSingleDetails(String displayablePhoneNumber, final Intent callIntent, final Intent contactIntent) {
    TextView phoneNumber = (TextView) detailsView.findViewById(R.id.phone_number);

    // LoadSingleData supplies a phone line only for contacts with several numbers; otherwise the
    // line is hidden.
    if (displayablePhoneNumber != null) {
      phoneNumber.setText(displayablePhoneNumber);
      phoneNumber.setVisibility(View.VISIBLE);
    } else {
      phoneNumber.setVisibility(View.GONE);
    }

    // A null intent means no installed activity resolved it, so the button is hidden instead of
    // wired.
    if (callIntent != null) {
      detailsView.findViewById(R.id.button_call).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(callIntent);
        }
      });
    } else {
      detailsView.findViewById(R.id.button_call).setVisibility(View.GONE);
    }

    if (contactIntent != null) {
      detailsView.findViewById(R.id.button_contact).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(contactIntent);
        }
      });
    } else {
      detailsView.findViewById(R.id.button_contact).setVisibility(View.GONE);
    }
  }

  /**
   * Animate the display of the header
   */
  private void animateHeaderDetails() {
    expandIndicator.setImageResource(
            ThemeUtils.getResourceId(getActivity(), detailsShown
                    ? R.attr.drawable_arrow_up : R.attr.drawable_arrow_down));

    // Opening slides the details in from one full own-height above. Closing slides them back up.
    // fillAfter keeps the end position. Closed details are set GONE once the slide ends.
    TranslateAnimation animation = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, detailsShown ? -1 : 0,
            TranslateAnimation.RELATIVE_TO_SELF, detailsShown ? 0 : -1
    );
    animation.setDuration(ANIMATION_TIME);
    animation.setFillAfter(true);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation a) {
      }

      @Override
      public void onAnimationEnd(Animation a) {
        // detailsShown is read when the slide ends, so a panel reopened mid-close stays visible.
        if (!detailsShown) {
          detailsView.setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationRepeat(Animation a) {
      }
    });
    // Set visible before starting so an opening slide is drawn from its first frame.
    detailsView.setVisibility(View.VISIBLE);
    detailsView.startAnimation(animation);
  }

  /**
   * API for conversation to close the header details if they are shown
   */
  public void closeChatHeader() {
    // Does nothing when the panel is already closed.
    if (detailsShown) {
      detailsShown = false;
      animateHeaderDetails();
    }
  }

  /**
   * API for conversation to show the invite button
   */
  public void showInviteButton() {
    // The flag is kept even before the views exist. onCreateView then applies it without
    // animation.
    inviteButtonVisible = true;
    updateInviteButtonVisibility(true);
  }

  /**
   * API for conversation to show the OTT label
   */
  public void showOttAvailable(boolean ottAvailable) {
    // Stored even when called before onCreateView.
    recipientIsOtt = ottAvailable;

    // Can be called before we get onCreateView, no need to crash over it.
    if (getActivity() != null
            && networkIndicator != null) {
      setChatNetwork(ottAvailable ? Contact.Network.OTT : Contact.Network.SMS);
    }
  }

  private void setChatNetwork(Contact.Network network) {
    networkIndicator.setText(Contact.getNetworkLabel(getActivity(), network));
  }

  /**
   * inviteButton is null before onCreateView, in which case only the flag changes.
   */
  private void updateInviteButtonVisibility(boolean animate) {
    if (inviteButton != null) {
      inviteButton.setVisibility(inviteButtonVisible ? View.VISIBLE : View.GONE);
      if (inviteButtonVisible) {
        // Logs an analytics event each time the visible state is applied, including every view
        // creation while the flag is set.
        FlurryAgent.logEvent("Invite button shown");
        //show the button
        if (animate) {
          Animation animation = new AlphaAnimation(0F, 1F);
          // fillAfter keeps the final alpha of 1 after the fade ends.
          animation.setFillAfter(true);
          animation.setDuration(200);
          inviteButton.startAnimation(animation);
        }
      }
    }
  }

  /**
   * Carries single-contact results from the background to the UI; null fields mean unavailable.
   */
  private static class SingleData {
    final String title;
    final String displayPhone;
    final Intent callIntent;
    final Intent contactIntent;

    private SingleData(String title, String displayPhone, Intent callIntent, Intent contactIntent) {
      this.title = title;
      this.displayPhone = displayPhone;
      this.callIntent = callIntent;
      this.contactIntent = contactIntent;
    }
  }

  private static class GroupData {
    final String title;
    final List<TappableParticipant> participants;

    private GroupData(String title, List<TappableParticipant> participants) {
      this.title = title;
      this.participants = participants;
    }

    /**
     * The name is shown in the list; the number is what a tap passes to the host.
     */
    private static class TappableParticipant {
      final String name;
      final String number;

      TappableParticipant(String name, String number) {
        this.name = name;
        this.number = number;
      }
    }
  }

  public interface InviteClickedListener {
    /**
     * Called from the Invite button when clicked
     */
    void onInviteClicked();
  }

  public interface Listener {
    /**
     * Called from the header buttons to open the 1:1 contact for a group member
     */
    void openChatForNumber(String number);

    /**
     * Called when chat should be deleted
     */
    void onChatDelete(long threadId);
  }

  /**
   * Abstract background loader for one address; loadHeaderData supplies the UI-thread completion.
   */
  private static abstract class LoadSingleData extends CancelableAsyncTask<Void, Void, SingleData> {
    private final Address address;
    private final Context context;

    protected LoadSingleData(Address address, Context context) {
      this.address = address;
      this.context = context;
    }

    @Override
    protected SingleData doInBackground(Void... params) {
      // Builds a labelled number with the contact's type label through contact_phone_label, only
      // when the contact has several phones; otherwise null.
      String displayPhone = address.hasContact() && address.getContact().hasMultiplePhones()
              ? context.getResources().getString(R.string.contact_phone_label,
              address.getContact().getTypeLabel(context),
              MMSSMSUtils.formatNumberForDisplay(address.getContact().getNumber()))
              : null;

      PackageManager pm = context.getPackageManager();
      // ACTION_DIAL opens a dialer prefilled with the number and does not place the call itself.
      Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + address.number));
      // Views an existing contact, or offers to insert or edit one for an unknown number.
      Intent contactIntent = address.hasContact()
              ? Contact.viewContactIntent(address.getContact().getContactId())
              : Contact.insertOrEditContactIntent(address.number);

      // resolveActivity returns null when no installed app handles the intent; such intents are
      // passed on as null.
      boolean isCallable = pm.resolveActivity(callIntent, 0) != null;
      boolean isViewable = pm.resolveActivity(contactIntent, 0) != null;

      return new SingleData(address.getName(), displayPhone,
              isCallable ? callIntent : null,
              isViewable ? contactIntent : null);
    }
  }

  private static abstract class LoadGroupData extends CancelableAsyncTask<Void, Void, GroupData> {
    private final Addresses addresses;

    protected LoadGroupData(Addresses addresses) {
      this.addresses = addresses;
    }

    @Override
    protected GroupData doInBackground(Void... params) {
      // The title comes from the Addresses object; participants follow getAddresses order, one per
      // address.
      String title = addresses.getTitle();
      List<GroupData.TappableParticipant> participants = new ArrayList<GroupData.TappableParticipant>();

      for (Address address : addresses.getAddresses()) {
        participants.add(new GroupData.TappableParticipant(address.getName(), address.number));
      }

      return new GroupData(title, participants);
    }

  }
}
