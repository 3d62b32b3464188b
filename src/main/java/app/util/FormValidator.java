/*
 * Validates EditText fields on focus loss, on editor actions and, once a field has failed, on
 * every text change. Per-view state is kept in a Field object stored in the view's tag under
 * R.id.TAG_FORM_VALIDATION and listed in fields. checkField shows or clears the error on the
 * field's TextInputLayout and installs a FieldWatcher after the first failure. Any outside focus
 * and editor listeners are called after validation and restored when a field is detached.
 */
package app.util;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.Logger;

import com.brarotec.android.R;

import java.util.ArrayList;
import java.util.List;

public class FormValidator implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

	/**
	 * Only MODE_ALPHANUMERIC changes checking, which makes it an e-mail check; other modes get
	 * just the minimum length check.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_ALPHANUMERIC = 1;
	public static final int MODE_PATTERN = 2;

	/**
	 * Fields attached to this FormValidator instance.
	 */
	public List<Field> fields;

	public FormValidator() {
		fields = new ArrayList<Field>();
	}
	
	public static boolean validateField(FormValidator formValidator, Field field) {
		return formValidator.checkField(field);
	}

	/**
	 * Checks every field without stopping at the first failure, so every invalid field shows its
	 * error at once.
	 */
	public boolean validateAll() {
		boolean hasError = false;
		for (Field field : fields) {
			if (!checkField(field)) {
				hasError = true;
			}
		}
		return !hasError;
	}

	/**
	 * An invalid field, or a view with no Field tag, consumes the action by returning true so it
	 * does not proceed. The outside editor listener only runs for valid input.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Field field = (Field)v.getTag(R.id.TAG_FORM_VALIDATION);

		if(!checkField(field)) {
			return true;
		}

		if (field.editorListener != null) {
			return field.editorListener.onEditorAction(v, actionId, event);
		}

		return false;
	}
	
	/**
	 * The view must carry a Field tag; the watcher is only active while the field has focus.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Field field = (Field)v.getTag(R.id.TAG_FORM_VALIDATION);
		
		if (hasFocus) {
			if(field.watcher != null) {
				field.editText.addTextChangedListener(field.watcher);
			}
		} else {
			// A failing check here may create and add a watcher, which the next line removes
			// again; it is re-added when focus returns.
			checkField(field);
			field.editText.removeTextChangedListener(field.watcher);
		}
		if(field.focusListener != null) {
			field.focusListener.onFocusChange(v, hasFocus);
		}
		
	}
	
	/**
	 * Reuses the Field in the view tag, keeping its error state and watcher. Attaching the same
	 * view twice adds it to fields twice. MODE_ALPHANUMERIC fields are checked as e-mail
	 * addresses, so their minimum length is forced to 0.
	 */
	public void attachField(View field, TextInputLayout inputLayout, int type, int minLength, String label, View.OnFocusChangeListener outsideListener, TextView.OnEditorActionListener outsideEditorActionListener) {
		Field f = (Field)field.getTag(R.id.TAG_FORM_VALIDATION);
		
		if(f == null) {
			f = new Field();
			f.errorShown = false;
		}
		
		f.editText = (EditText)field;
		f.inputLayout = inputLayout;
		f.type = type;
		f.minLength = minLength;
		f.label = label;
		f.focusListener = outsideListener;
		f.editorListener = outsideEditorActionListener;
		
		if(f.type == MODE_ALPHANUMERIC) {
			f.minLength = 0;
		}
		
		f.attached = true;
		field.setTag(R.id.TAG_FORM_VALIDATION, f);

		fields.add(f);
		
		f.editText.setOnFocusChangeListener(this);
		f.editText.setOnEditorActionListener(this);

		// A Field reused from an earlier attach keeps its watcher, so the watcher is re-registered
		// with the text view here.
		if(f.watcher != null) {
			f.editText.addTextChangedListener(f.watcher);
		}

		
	}
	
	/**
	 * Detaches the tagged field and removes it from fields; an untagged view is ignored.
	 */
	public void validateView(View field) {
		Field f = (Field)field.getTag(R.id.TAG_FORM_VALIDATION);
		if(f == null) {
			return;
		}
		detachField(f, true);
	}
	
	/**
	 * Detaches without removing inside the loop, so the list is not changed while iterated, then
	 * empties it in one step.
	 */
	public void clearFields() {
		for(Field f : fields) {
			detachField(f, false);
		}
		fields.clear();
	}
	
	/**
	 * Restores the outside listeners in place of this validator; errorShown and the watcher object
	 * stay on the Field.
	 */
	private void detachField(Field field, boolean remove) {
		if(remove) {
			fields.remove(field);
		}

		field.attached = false;
		
		field.editText.removeTextChangedListener(field.watcher);
		field.editText.setOnFocusChangeListener(field.focusListener);
		field.editText.setOnEditorActionListener(field.editorListener);
	}

	/**
	 * A null field counts as invalid. The value is trimmed first, so with minLength 3 the input "
	 * ab " has length 2 and fails.
	 */
	private boolean checkField(Field field) {

		if(field == null) {
			return false;
		}
		
		String value = field.editText.getText().toString().trim();
		String errortext = Logger.builder("Invalid ").append(field.label).toString();
		if (field.minLength > 0) {
			errortext = Logger.builder(errortext, " (miniumum ").append(field.minLength).append(" characters)").toString();
		}

		// check minimum length and e-mail format
		if ( (field.minLength > 0 && value.length() < field.minLength)
				|| (field.type == MODE_ALPHANUMERIC && !AppUtils.isValidEmailTrimmed(value))) {

			// The error text is set only on the change from valid to invalid, not on every failing
			// keystroke.
			if (!field.errorShown) {
				field.inputLayout.setErrorEnabled(true);
				field.inputLayout.setError(errortext);
				field.errorShown = true;
			}
			
			// A watcher is created only once per Field; from then on each edit re-runs this check.
			if(field.watcher == null) {
				field.watcher = new FieldWatcher(field);
				field.editText.addTextChangedListener(field.watcher);
			}
			
			return false;
		}

		// A passing check clears the error but leaves the watcher in place.
		field.inputLayout.setErrorEnabled(false);
		field.errorShown = false;
		
		return true;

	}

	/**
	 * Holds one view's validation settings, outside listeners and error state; type is -1 until
	 * attachField sets it.
	 */
	public class Field {
		public EditText editText = null;
		public TextInputLayout inputLayout = null;
		public int type = -1;
		public int minLength = 0;
		public String label = null;
		public View.OnFocusChangeListener focusListener = null;
		public TextView.OnEditorActionListener editorListener = null;
		public FieldWatcher watcher = null;
		public boolean errorShown = false;
		public boolean attached = false;
	}

	/**
	 * Re-runs validation for its field after each text change through validateField on the
	 * enclosing validator.
	 */
	public class FieldWatcher implements TextWatcher {
		
		public Field field = null;
	
		public FieldWatcher(Field field) {
			this.field = field;
		}
		
		@Override
	    public void afterTextChanged(Editable s) {
	        if(field == null){
	            return;
	        }
	        
	        validateField(FormValidator.this, field);
			
	    }
	    
	    @Override
	    public void beforeTextChanged(CharSequence charSequenceText, int param,
	                    int param1, int param2) {
	            
	    }

	    @Override
	    public void onTextChanged(CharSequence charSequenceText, int start,
	                    int before, int count) {

	    }
	}

}
