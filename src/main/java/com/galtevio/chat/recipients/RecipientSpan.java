package com.galtevio.chat.recipients;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.galtevio.contacts.Address;

/**
 * One recipient in the recipient field: it draws its text in its own paint in place of the
 * tokenizer's placeholder character, and keeps the recipient's address.
 */
public class RecipientSpan extends ReplacementSpan {

	public final Address address;
	private final String text;
	private final TextPaint textPaint;

	public RecipientSpan(Address address, String text, TextPaint textPaint) {
		this.address = address;
		this.text = text;
		this.textPaint = textPaint;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm != null) {
			textPaint.getFontMetricsInt(fm);
		}
		return Math.round(textPaint.measureText(this.text));
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		canvas.drawText(this.text, x, y, textPaint);
	}
}
