package com.galtevio.chat.recipients;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.widget.MultiAutoCompleteTextView;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.utils.ThemeUtils;

public class RecipientsTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	private final TextPaint textPaint;

	public RecipientsTokenizer(Context context, TextPaint textPaint) {
		this.textPaint = new TextPaint(textPaint);
		this.textPaint.setColor(ThemeUtils.getColor(context, R.attr.color_chat_recipient_number));
	}

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;

		while (i > 0 && text.charAt(i - 1) != SPAN_PLACEHOLDER) {
			i--;
		}

		return i;
	}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();

		while (i < len) {
			if (text.charAt(i) == SPAN_PLACEHOLDER) {
				return i;
			}
			i++;
		}

		return len;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		SpannableString spannableString;

		Spannable spannable = (Spannable) text;
		Address address = spannable.getSpans(0, text.length(), Address.class)[0];

		RecipientSpan displayedSpan = new RecipientSpan(address, address.getName() + ", ", textPaint);

		spannableString = new SpannableString(String.valueOf(SPAN_PLACEHOLDER));
		spannableString.setSpan(displayedSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	public static final char SPAN_PLACEHOLDER = '\u0000';
}
