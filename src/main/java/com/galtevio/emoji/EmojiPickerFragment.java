/*
 * Builds one grid cell for each code point from FIRST_EMOJI to LAST_EMOJI, each passed through
 * EmojiUtils.emojify, and writes the tapped one over the selection of whichever EditText holds
 * focus in the activity's window. show and hide switch the grid's visibility and height, then tell
 * the host Listener how much room to leave. show reads getView() without a null check, so it needs
 * onCreateView to have run first.
 */
package com.galtevio.emoji;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.galtevio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of emoji shown in the keyboard's place. A tap puts the emoji into the focused text field
 * at its cursor. The host activity must implement Listener, so it can make room for the picker.
 */
public class EmojiPickerFragment extends Fragment {

    private static final int FIRST_EMOJI = 0x1F600;
    private static final int LAST_EMOJI = 0x1F64F;

    public interface Listener {
        /**
         * Called with the picker's height when it shows, and with 0 when it hides.
         */
        void makeRoomForEmojiPicker(int keyboardHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final GridView grid = (GridView) inflater.inflate(R.layout.fragment_emoji_picker, container, false);

        final List<CharSequence> emoji = new ArrayList<CharSequence>();
        // 0x1F600 to 0x1F64F inclusive gives 80 cells.
        for (int codePoint = FIRST_EMOJI; codePoint <= LAST_EMOJI; codePoint++) {
            emoji.add(EmojiUtils.emojify(new String(Character.toChars(codePoint)), EmojiUtils.Size.NORMAL));
        }
        grid.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), R.layout.emoji_picker_item, emoji));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final View focus = getActivity().getWindow().getDecorView().findFocus();
                if (focus instanceof EditText) {
                    final EditText editText = (EditText) focus;
                    // A field with no selection reports -1, so both ends are clamped to 0. Taking
                    // min and max below handles a selection made backwards, where start is greater
                    // than end.
                    final int start = Math.max(0, editText.getSelectionStart());
                    final int end = Math.max(0, editText.getSelectionEnd());
                    editText.getText().replace(Math.min(start, end), Math.max(start, end),
                            emoji.get(position).toString());
                }
            }
        });
        return grid;
    }

    public boolean isShowing() {
        return getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    public void show(int height) {
        final View view = getView();
        // The height is set before the grid becomes visible, so the layout request measures the
        // grid at the requested height.
        view.getLayoutParams().height = height;
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        ((Listener) getActivity()).makeRoomForEmojiPicker(height);
    }

    public void hide() {
        // Only a picker that is showing reports 0, so repeated hide calls notify the listener
        // once.
        if (isShowing()) {
            getView().setVisibility(View.GONE);
            ((Listener) getActivity()).makeRoomForEmojiPicker(0);
        }
    }
}
