/*
 * Validates form fields in place. Each is-method first clears the field's old error, then runs
 * presence, pattern, length and match checks in a short-circuit chain. Only the first failing
 * check sets an error on its field and takes focus. Limits and messages come from the field's
 * context resources, and every check works on trimmed text, so surrounding spaces are ignored.
 */
package com.jaldatec.game.sdk.utils;

import android.content.Context;
import android.widget.EditText;

import com.jaldatec.game.sdk.R;

import java.util.regex.Pattern;

public class UserValidation {

	/**
	 * The part after the last dot must be two or more letters, so a domain ending in a one-letter
	 * label fails.
	 */
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * This allows word characters, dots and spaces. Because of the *, it also accepts empty text.
	 */
	public static final String USERNAME_PATTERN = "^[\\w. ]*$";

	public static boolean isEmail(EditText emailInput) {
		emailInput.setError(null);

		Context context = emailInput.getContext();

		return checkPresence(emailInput, context.getString(R.string.error_field_required))
				&& checkRegex(emailInput, EMAIL_PATTERN, context.getString(R.string.error_email_invalid));
	}

	public static boolean isUsername(EditText usernameInput) {
		usernameInput.setError(null);

		Context context = usernameInput.getContext();
		// Presence must come before the pattern, because the pattern alone accepts an empty field.
		// Length is checked last, with required set to true.
		return checkPresence(usernameInput, context.getString(R.string.error_field_required))
				&& checkRegex(usernameInput, USERNAME_PATTERN, context.getString(R.string.error_username_invalid))
				&& checkLength(usernameInput, context.getResources().getInteger(R.integer.username_min_length),
						context.getResources().getInteger(R.integer.username_max_length),
						context.getString(R.string.error_username_too_short),
						context.getString(R.string.error_username_too_long), true);
	}

	/**
	 * A name is optional. There is no presence check, and with required set to false an empty
	 * field passes. Only the too-short case has a message; the too-long message is empty.
	 */
	public static boolean isName(EditText nameInput) {
		nameInput.setError(null);

		Context context = nameInput.getContext();
		return checkLength(nameInput, context.getResources().getInteger(R.integer.name_min_length),
				context.getResources().getInteger(R.integer.name_max_length),
				context.getString(R.string.error_name_too_short), "", false);
	}

	/**
	 * The confirmation field may be null. In that case only the password's presence and length are
	 * checked.
	 */
	public static boolean isPassword(EditText passwordInput, EditText passwordConfirmationInput) {

		passwordInput.setError(null);

		if (passwordConfirmationInput != null) {
			passwordConfirmationInput.setError(null);
		}

		Context context = passwordInput.getContext();
		return checkPresence(passwordInput, context.getString(R.string.error_field_required))
				&& checkLength(passwordInput, context.getResources().getInteger(R.integer.password_min_length),
						context.getResources().getInteger(R.integer.password_max_length),
						context.getString(R.string.error_password_too_short), "", false)
				&& (passwordConfirmationInput == null || checkMatch(passwordInput, passwordConfirmationInput,
						context.getString(R.string.error_password_confirmation_not_match)));

	}

	public static boolean checkRegex(EditText input, String pattern, String invalidMessage) {
		input.setError(null);
		boolean result = true;

		// A null pattern always passes. Otherwise the whole trimmed text must match.
		String data = input.getText().toString().trim();

		if (pattern != null) {
			if (!Pattern.matches(pattern, data)) {
				input.setError(invalidMessage);
				input.requestFocus();
				result = false;
			}
		}

		return result;
	}

	public static boolean checkPresence(EditText input, String presenceError) {
		input.setError(null);

		boolean result = true;

		String data = input.getText().toString().trim();
		if (data.length() == 0) {
			input.setError(presenceError);
			input.requestFocus();
			result = false;
		}

		return result;
	}

	/**
	 * Trimmed length must lie in the range from minlength to maxlength, inclusive. For example,
	 * with limits 6 and 20, a 3-character value gets shortError and a 25-character value gets
	 * longError. When required is false, an empty field skips both checks.
	 */
	public static boolean checkLength(EditText input, int minlength, int maxlength, String shortError,
			String longError, boolean required) {
		input.setError(null);

		int dataLength = input.getText().toString().trim().length();

		// An empty optional field is not checked
		if (required || dataLength > 0) {
			if (dataLength < minlength) {
				input.setError(shortError);
				input.requestFocus();
				return false;
			}

			else if (dataLength > maxlength) {
				input.setError(longError);
				input.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the confirmation field receives the mismatch error and focus. Both values are trimmed,
	 * so "abc " and "abc" count as equal.
	 */
	public static boolean checkMatch(EditText passwordInput, EditText passwordConfirmationInput, String notMatchError) {
		passwordInput.setError(null);
		passwordConfirmationInput.setError(null);

		boolean result = true;

		String data1 = passwordInput.getText().toString().trim();
		String data2 = passwordConfirmationInput.getText().toString().trim();
		if (!data1.equals(data2)) {
			passwordConfirmationInput.setError(notMatchError);
			passwordConfirmationInput.requestFocus();
			result = false;
		}

		return result;
	}
}
