/*
 * Wraps AlertDialog.Builder so callers can chain a title, a message, up to three buttons and an
 * icon, then show the dialog. Each setter forwards to the wrapped builder and returns this
 * Builder.
 */
package com.evmetia.receive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialog on AlertDialog. An error dialog shows the alert icon, a question the
 * info icon.
 */
public class CamAlertDialog {

	public static class Builder {
		private final AlertDialog.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new AlertDialog.Builder(context);
		}

		public Builder setTitle(String title) {
			mBuilder.setTitle(title);
			return this;
		}

		public Builder setMessage(String message) {
			mBuilder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mBuilder.setPositiveButton(text, listener);
			return this;
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			mBuilder.setNeutralButton(text, listener);
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mBuilder.setNegativeButton(text, listener);
			return this;
		}

		public Builder setIsError(boolean isError) {
			// true picks the platform alert icon and false the info icon. Without this call, no
			// icon is set here.
			mBuilder.setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
			return this;
		}

		public AlertDialog show() {
			// AlertDialog.Builder.show creates the dialog and shows it in one step, and the caller
			// receives the dialog to dismiss it.
			return mBuilder.show();
		}
	}
}
