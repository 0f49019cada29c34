/*
 * Base for one row of the chat list. Each entry holds whether it belongs to the local user and
 * which layout to inflate. getView inflates the layout when no recycled view is given and sets the
 * left padding from isYou. Subclasses call it first and then bind their own data, and may override
 * getLeftPadding. showDetails opens a dialog that offers copy and delete for a message with a
 * body, and only delete otherwise.
 */
package com.galtevio.chat.entries;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.galtevio.R;
import com.galtevio.emoji.EmojiUtils;
import com.galtevio.mmssms.Message;
import com.galtevio.utils.ThemeUtils;

public abstract class ChatEntry {

    public final boolean isYou;
    private int layoutResourceId;

    protected ChatEntry(boolean isYou, int layoutResourceId) {
        this.isYou = isYou;
        this.layoutResourceId = layoutResourceId;
    }

    /**
     * Binds data from this ChatEntry into the view passed in, if it is non-null.
     * Otherwise, it will create a view and return it.
     */
    public View getView(Context context, View view) {
        if (view == null) {
            // Inflating with a null parent means layout params from the layout file's root are not
            // applied here.
            view = LayoutInflater.from(context).inflate(layoutResourceId, null);
        }

        // Only the left padding is replaced and the other three sides are kept, so a recycled view
        // from the other side is re-indented for this entry.
        view.setPadding(getLeftPadding(context), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        return view;
    }

    /**
     * Entries from the local user and from others read different dimension resources, so the two
     * sides are indented differently.
     */
    protected int getLeftPadding(Context context) {
        int paddingResId = isYou ? R.dimen.chat_entry_padding_you : R.dimen.chat_entry_padding_other;

        return context.getResources().getDimensionPixelSize(paddingResId);
    }

    protected int getAuthorTextColor(Context context) {
        return ThemeUtils.getColor(context, isYou ? R.attr.color_chat_entry_text_you : R.attr.color_chat_entry_text_other);
    }


    @SuppressLint("NewApi")
	private static void copyToClipboard(Context context, String text) {
        // Before Honeycomb only the older android.text ClipboardManager exists; later versions use
        // ClipData with a label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(context.getString(R.string.details_copy_paste_label), text);
            clipboard.setPrimaryClip(clip);
        }
    }


	public void showDetails(final Message message, final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String body = message.getBody();
        String optionDelete = context.getString(R.string.delete);

        // With no body there is nothing to copy or preview, so the dialog is a single delete item.
        if (body == null) {
            builder.setItems(new String[] { optionDelete }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    message.delete(context);
                    Toast.makeText(context, R.string.details_message_deleted, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            String optionCopy = context.getString(R.string.details_copy_text);

            // The preview text goes through emoji conversion at normal size before it is shown.
            builder.setMessage(EmojiUtils.emojify((message).getDetailsPreview(context), EmojiUtils.Size.NORMAL));
            builder.setPositiveButton(optionCopy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    copyToClipboard(context, body);
                    Toast.makeText(context, R.string.details_message_copied, Toast.LENGTH_LONG).show();
                }
            });
            builder.setNegativeButton(optionDelete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // The deleted toast is shown right after delete returns, without checking any
                    // result.
                    message.delete(context);
                    Toast.makeText(context, R.string.details_message_deleted, Toast.LENGTH_LONG).show();
		       	}
            });
        }

        builder.show();
	}
}
