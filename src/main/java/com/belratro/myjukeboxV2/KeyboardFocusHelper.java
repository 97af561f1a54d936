package com.belratro.myjukeboxV2;

import java.util.ArrayList;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/**
 * Hides the soft keyboard when an input field loses focus. With a spacer view, the spacer is
 * shown while the field has focus, so the keyboard does not cover the fields below it.
 */
public class KeyboardFocusHelper {

	public KeyboardFocusHelper(Activity activity, EditText field) {
		this(activity, field, null);
	}

	public KeyboardFocusHelper(Activity activity, ArrayList<EditText> fields) {
		for (EditText field : fields)
			new KeyboardFocusHelper(activity, field, null);
	}

	public KeyboardFocusHelper(final Activity activity, final EditText field, final View spacer) {
		field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
					AppState.hideKeyboard(activity, field);
				if (spacer != null)
					spacer.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			}
		});
	}
}
