/*
 * A list row that shows an avatar, a title and a network label for one Addresses entry.
 * loadContents uses a static LRU cache of 20 entries shared by all rows; on a miss it hides the
 * row, builds the info on a background task, caches it and fades the row in over 100 ms. Each call
 * cancels the previous task, so a recycled row does not show an older entry. resetCache swaps in
 * an empty cache and is used when statuses change or the picker pauses.
 */
package com.galtevio.peoplepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.contacts.Contact;
import com.galtevio.invite.Invite;
import com.galtevio.utils.CancelableAsyncTask;

public class PeoplePickerAddressesLayout extends LinearLayout {
  private static final int ANIMATION_DURATION = 100;

  /**
   * LruCache counts size as one per entry unless sizeOf is overridden, so this is a count of
   * entries.
   */
  private static final int NUM_OBJECTS_TO_CACHE = 20;

  private final ImageView avatar;
  private final TextView title;
  private final TextView number;

  private CancelableAsyncTask<Void, Void, CachedAddressesInfo> task;

  /**
   * Shared by every instance; resetCache replaces the whole object rather than evicting entries.
   */
  private static LruCache<Addresses, CachedAddressesInfo> cache;

  static {
    // Makes sure the cache exists before the first loadContents call.
    resetCache();
  }

  public static void resetCache() {
    cache = new LruCache<>(NUM_OBJECTS_TO_CACHE);
  }

  public PeoplePickerAddressesLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.people_picker_include_addresses, this);

    avatar = (ImageView)findViewById(R.id.avatar);
    title = (TextView)findViewById(R.id.title);
    number = (TextView)findViewById(R.id.number);

  }

  public void loadContents(final Addresses addresses) {
    if (task != null) {
      task.cancel(true);
      task = null;
    }
    // Stops a fade left from an earlier load so that cached content appears at full opacity.
    clearAnimation();

    CachedAddressesInfo cachedAddressesInfo = cache.get(addresses);
    if (cachedAddressesInfo != null) {
      updateContent(cachedAddressesInfo);
    } else {
      // INVISIBLE keeps the row's space while its content loads.
      setVisibility(View.INVISIBLE);

      task = new CachedAddressesInfoTask(getContext(), addresses) {
        @Override protected void onPostExecute(CachedAddressesInfo cachedAddressesInfo) {
          updateContent(cachedAddressesInfo);

          // Cached after display; hits depend on how Addresses implements equals and hashCode.
          cache.put(addresses, cachedAddressesInfo);

          Animation animation = new AlphaAnimation(0, 1);
          animation.setDuration(ANIMATION_DURATION);
          // Keeps the final alpha of 1 after the fade ends.
          animation.setFillAfter(true);
          PeoplePickerAddressesLayout.this.startAnimation(animation);
        }
      };

      task.executeInParallel();
    }
  }

  private void updateContent(CachedAddressesInfo cachedAddressesInfo) {
    avatar.setImageBitmap(cachedAddressesInfo.bitmap);
    title.setText(cachedAddressesInfo.title);
    number.setText(cachedAddressesInfo.number);

    setVisibility(View.VISIBLE);
  }

  private static class CachedAddressesInfo {
    final Bitmap bitmap;
    final String title;
    final CharSequence number;

    private CachedAddressesInfo(Bitmap bitmap, String title, CharSequence number) {
      this.bitmap = bitmap;
      this.title = title;
      this.number = number;
    }
  }

  private static abstract class CachedAddressesInfoTask extends CancelableAsyncTask<Void, Void, CachedAddressesInfo> {
    private final Context context;
    private final Addresses addresses;

    CachedAddressesInfoTask(Context context, Addresses addresses) {
      this.context = context;
      this.addresses = addresses;
    }

    @Override protected CachedAddressesInfo doInBackground(Void... params) {
      Address address = addresses.getAddress();

      CharSequence number;
      // Label choice: a group always gets the group MMS label; a single address gets the OTT or
      // SMS network, using the contact's phone label for that network when a contact exists and
      // the bare network label otherwise.
      if (!addresses.isGroup()) {
        boolean isOtt = Invite.getCachedOrDiskStatus(context, addresses.getAddress()) == Invite.Status.OTT;
        Contact.Network network = isOtt ? Contact.Network.OTT : Contact.Network.SMS;

        if (address.hasContact()) {
          number = address.getContact().getPhoneLabel(context, network);
        } else {
          number = Contact.getNetworkLabel(context, network);
        }
      } else {
        number = Contact.getNetworkLabel(context, Contact.Network.GROUP_MMS);
      }

      String title = addresses.getTitle();
      // The bitmap is also loaded here, off the main thread, together with the title.
      Bitmap bitmap = addresses.getBitmap(context);
      return new CachedAddressesInfo(bitmap, title, number);
    }
  }
}
