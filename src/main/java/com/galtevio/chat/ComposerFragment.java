package com.galtevio.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galtevio.R;
import com.galtevio.camera.CameraGalleryActivity;
import com.galtevio.chat.tapcam.PendingTap;
import com.galtevio.chat.tapcam.PendingTapManager;
import com.galtevio.chat.tapcam.TapCamFragment;
import com.galtevio.chat.tapcam.TapMetadata;
import com.galtevio.chat.tapcam.TapVideoService;
import com.galtevio.contacts.Addresses;
import com.galtevio.emoji.EmojiFilter;
import com.galtevio.emoji.EmojiPickerFragment;
import com.galtevio.invite.Invite;
import com.galtevio.location.LocationTextUtils;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSSendService;
import com.galtevio.mmssms.Messaging;
import com.galtevio.notifications.ReviewAppService;
import com.galtevio.utils.Keyboard;
import com.galtevio.utils.TransitionUtils;

/**
 * The one composer under the chat screens (R.id.composer in the main layout). The screen showing
 * a chat hands it the chat through setChat. It sends the typed text, opens the chat camera, hosts
 * the tap camera and the emoji picker, and shows the chat's location checkbox. The host activity
 * must implement LocationCheckboxListener.
 */
public class ComposerFragment extends Fragment implements TapCamFragment.Listener {

    private static final int REQUEST_CAMERA = 1;

    private long threadId;

    private Listener listener;

    private EditText textField;

    private CheckBox locationCheckbox;

    private View tapCamCell;

    private EmojiPickerFragment emojiPicker;

    private Keyboard keyboard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the child fragment manager brings both back by itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.tapcam_cell, TapCamFragment.newInstance())
                    .add(R.id.emoji_picker_container, new EmojiPickerFragment())
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_composer, container, false);

        textField = (EditText) view.findViewById(R.id.composer_text);
        textField.setFilters(new InputFilter[] { new EmojiFilter() });
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && listener != null) {
                    listener.onTextViewFocus();
                }
            }
        });

        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        view.findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        view.findViewById(R.id.emoji_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiPicker();
            }
        });

        // The box shows the chat's setting; the tooltip it opens is where the setting changes,
        // and it comes back through refreshCheckbox.
        locationCheckbox = (CheckBox) view.findViewById(R.id.location_checkbox);
        locationCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationCheckbox.setChecked(LocationTextUtils.getSetting(getActivity(), threadId));
                ((LocationCheckboxListener) getActivity()).onLocationCheckboxClicked();
            }
        });

        tapCamCell = view.findViewById(R.id.tapcam_cell);

        // The picker takes the keyboard's place, so it is hidden whenever the keyboard comes up.
        keyboard = new Keyboard(view, new Keyboard.OnStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(boolean isKeyboardUp) {
                if (isKeyboardUp) {
                    getEmojiPicker().hide();
                }
            }
        });
        keyboard.updateKeyboardSize();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        keyboard.startLayoutListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        keyboard.stopLayoutListener();
    }

    /**
     * Shows a chat in the composer. Text typed for one chat is dropped when another one comes,
     * unless a default text is given.
     */
    public void setChat(long threadId, String defaultText, Listener listener) {
        if (defaultText != null || threadId != this.threadId) {
            textField.setText(defaultText);
        }
        this.threadId = threadId;
        this.listener = listener;
        onAddressesChange();
    }

    /**
     * The tap camera and the location checkbox are for chats with one recipient; the checkbox
     * also needs a stored thread and an install that may send locations.
     */
    public void onAddressesChange() {
        Context context = getActivity();
        boolean oneRecipient = hasOneRecipient();
        boolean showCheckbox = oneRecipient && threadId > 0
                && LocationTextUtils.isLocationTextEligible(context);

        tapCamCell.setVisibility(oneRecipient ? View.VISIBLE : View.GONE);
        locationCheckbox.setChecked(LocationTextUtils.getSetting(context, threadId));
        locationCheckbox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        ((LocationCheckboxListener) getActivity()).onLocationCheckboxVisibilityUpdated(showCheckbox);
    }

    /**
     * Called when the tooltip's checkbox changes the chat's setting.
     */
    public void refreshCheckbox(boolean isChecked) {
        LocationTextUtils.updateSetting(getActivity(), threadId, isChecked);
        locationCheckbox.setChecked(isChecked);
    }

    public void hideKeyboard(boolean hideEmojiPicker) {
        Keyboard.hide(textField);
        if (hideEmojiPicker) {
            getEmojiPicker().hide();
        }
    }

    public void showKeyboard() {
        getEmojiPicker().hide();
        Keyboard.show(textField);
    }

    public boolean hasText() {
        return textField.length() > 0;
    }

    /**
     * The shown chat's recipients; null before a chat is shown.
     */
    private Addresses getAddresses() {
        return listener == null ? null : listener.getAddresses();
    }

    private boolean hasOneRecipient() {
        Addresses addresses = getAddresses();
        return addresses != null && addresses.size() == 1;
    }

    private EmojiPickerFragment getEmojiPicker() {
        if (emojiPicker == null) {
            emojiPicker = (EmojiPickerFragment) getChildFragmentManager()
                    .findFragmentById(R.id.emoji_picker_container);
        }
        return emojiPicker;
    }

    /**
     * The picker puts emoji into the focused field, so the text field takes the focus first.
     */
    private void toggleEmojiPicker() {
        if (getEmojiPicker().isShowing()) {
            showKeyboard();
        } else {
            textField.requestFocus();
            hideKeyboard(false);
            getEmojiPicker().show(keyboard.getLastOpenKeyboardHeight());
        }
    }

    /**
     * A text to one number goes by Messaging, with the location when the chat's setting says so;
     * a text to several goes as one group MMS. Nothing is sent without text or recipients.
     */
    private void sendText() {
        String text = textField.getText().toString();
        Addresses addresses = getAddresses();
        if (TextUtils.isEmpty(text.trim()) || addresses == null || addresses.size() == 0) {
            return;
        }

        Context context = getActivity();
        String[] numbers = addresses.getPhoneNumbers();
        if (numbers.length == 1) {
            Messaging.sendText(context, text, numbers[0], LocationTextUtils.getSetting(context, threadId));
        } else {
            context.startService(MMSSendService.getSendText(context, text, numbers));
        }
        ReviewAppService.onMessageSent(context);

        textField.setText(null);
        listener.sentMessage(MMSSMSUtils.getOrCreateThreadId(numbers), true, PlaceholderType.TEXT, text);
    }

    private void openCamera() {
        Addresses addresses = getAddresses();
        if (addresses != null && addresses.size() > 0) {
            startActivityForResult(CameraGalleryActivity.newIntent(getActivity(), addresses.getPhoneNumbers()),
                    REQUEST_CAMERA);
            TransitionUtils.setEnterTransition(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && listener != null) {
            listener.sentMessage(data.getLongExtra(CameraGalleryActivity.EXTRA_THREAD_ID, 0),
                    data.getBooleanExtra(CameraGalleryActivity.EXTRA_SHOW_PLACEHOLDER, false),
                    PlaceholderType.IMAGE, null);
        }
    }

    @Override
    public boolean onStartRecording() {
        return hasOneRecipient();
    }

    /**
     * The recording is processed by TapVideoService and sent by its PendingTap once the cancel
     * window has passed.
     */
    @Override
    public void onNewTap(Uri videoFile, TapMetadata metadata) {
        Context context = getActivity();
        String recipient = listener.getAddresses().getAddress().number;
        long tapThreadId = MMSSMSUtils.getOrCreateThreadId(recipient);
        String token = TapVideoService.start(context, videoFile, metadata);
        PendingTapManager.getInstance().setCurrentPendingTap(new PendingTap(context, tapThreadId,
                videoFile, recipient, Invite.cachedCanSendOttTo(context, recipient),
                System.currentTimeMillis(), token, metadata));
        listener.sentMessage(tapThreadId, false, null, null);
    }

    /**
     * A camera that can't be used leaves no cell; the next chat shown tries again.
     */
    @Override
    public void onTapCamError(Throwable err) {
        tapCamCell.setVisibility(View.GONE);
    }

    public interface Listener {
        Addresses getAddresses();

        /**
         * newThreadId is the thread the message went to. A placeholder, if asked for, stands for
         * the message until its stored copy shows.
         */
        void sentMessage(long newThreadId, boolean showPlaceholder, PlaceholderType placeholderType,
                String placeholderText);

        void onTextViewFocus();
    }

    public interface LocationCheckboxListener {
        void onLocationCheckboxVisibilityUpdated(boolean isCheckboxVisible);

        void onLocationCheckboxClicked();
    }
}
