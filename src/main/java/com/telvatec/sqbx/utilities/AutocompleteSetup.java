/*
 * Connects an AutoCompleteTextView or a Spinner to a suggestion source chosen by the constructor's
 * type code, then tracks the value the user settles on and reports it to a SelectionListener. The
 * constructor does one of two things. It installs a SuggestionProvider, which is searched on a
 * background thread as the user types, or it loads a fixed list from a database table into the
 * view's adapter. After that, setupView must be called to attach the touch, focus, text, click and
 * editor listeners. These listeners share focused, selectedValue, lastPrefix and searchThread.
 * Typing drops a selectedValue that no longer matches and starts searches. Leaving the field,
 * pressing an editor action or picking a row tries to settle selectedValue through matches or
 * resolve.
 */
package com.telvatec.sqbx.utilities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.receive.main.AppLogger;
import com.telvatec.sqbx.model.DeliveryLocation;
import com.telvatec.sqbx.model.Recipient;

import java.util.ArrayList;

public class AutocompleteSetup {
	/**
	 * Type codes for the constructor switch; any other value makes the constructor throw.
	 */
	public static final int
		TYPE_DEFAULT = 1,
		TYPE_LOCATION_ID = 2,
		TYPE_ITEM = 3,
		TYPE_SENDER = 4,
		TYPE_INVENTORY_LOCATION = 5,
		TYPE_LIST_VALUE = 6;
	
	/**
	 * These are negative so that, passed as the position argument of onValueSelected, they never
	 * collide with real adapter positions, which start at 0.
	 */
	public static final int
		SOURCE_INVALID = -1,
		SOURCE_PROGRAMMATIC = -2,
		SOURCE_SUGGESTED = -3; //Value resolved from the text typed into the field
	
	/**
	 * The base behaviour serves the fixed-list types: matches compares the exact text, and resolve
	 * returns null, which the focus and editor handlers treat as no match.
	 */
	public static class SuggestionProvider {
		String toText(Object item) { return item.toString(); };
		ArrayList<Object> suggest(String prefix) { return null; };
		boolean matches(Object item, String text) { return item != null && text.equals(item.toString()); };
		Object resolve(String text) { return null; };
	}

	/**
	 * Every callback is a no-op by default, so a subclass overrides only the ones it needs.
	 */
	public static abstract class SelectionListener {
		public void onValueSelected(Object val, int position) { }
		public void onTextChanged2(String text) { }
		public void onFocusLostText(String text) { }
	}
	
	/**
	 * Replaced in the constructor by setItemMatcher, setLocationMatcher or loadInventoryLocations;
	 * otherwise the base provider stays.
	 */
	protected SuggestionProvider matcher;
	
	protected View view;
	protected int itemLayout, spinnerLayout;
	/**
	 * Minimum text length before suggestions are requested. It is also the length of the prefix
	 * used as the search key.
	 */
	protected int threshold;
	/**
	 * Null until a value is settled; typed text that stops matching it resets it to null.
	 */
	protected Object selectedValue;
	/**
	 * The first threshold characters of the last search; a new search starts only when the typed
	 * prefix differs from this.
	 */
	private String lastPrefix;
	/**
	 * For text fields this is set by the focus listener; for spinners it is set by touch and
	 * cleared after each selection.
	 */
	private boolean focused;
	private SelectionListener listener;
	private boolean showDropDownOnFocus;
	/**
	 * Read by moveFocus after a row is picked.
	 */
	private boolean focusNext;
	private Thread searchThread;
	private ProgressBar progressBar;
	
	/**
	 * An empty param selects non-receive mode for TYPE_ITEM. TYPE_LOCATION_ID needs the
	 * three-argument form because it casts param to Integer.
	 */
	public AutocompleteSetup(int type, View view) {
		this(type, view, "");
	}
	
	public AutocompleteSetup(int type, View view, Object param) {
		itemLayout = R.layout.auto_complete_text;
		spinnerLayout = R.layout.spinner_item;
		matcher = new SuggestionProvider();
		// Searched types keep 3; the list-loading types lower it to 0.
		threshold = 3;
		lastPrefix = "";
		focused = false;
		showDropDownOnFocus = false;
		focusNext = true;
		// An empty listener means callbacks can be made before setListener without null checks.
		listener = new SelectionListener() { };
		this.view = view;
		switch(type) {
			case TYPE_DEFAULT:
				setupDefault();
				break;
			case TYPE_LOCATION_ID:
				setLocationMatcher((Integer)param);
				break;
			case TYPE_ITEM:
				// Only the exact string "receive" turns on receive mode; null or any other value
				// gives false.
				if(param != null && "receive".equals((String)param)) setItemMatcher(true);
				else setItemMatcher(false);
				break;
			case TYPE_SENDER:
				loadSenders();
				break;
			case TYPE_INVENTORY_LOCATION:
				loadInventoryLocations();
				break;
			case TYPE_LIST_VALUE:
				loadListValues((String)param);
				break;
			default:
				throw new RuntimeException("Missing or invalid type given to AutocompleteSetup");
		}
	}
	
	//Populate a list, given a list identifier (stored in the listtype field of the mylistvalues table)
	private void loadListValues(String identifier) {
		// With threshold 0 the whole list can show without any typing.
		threshold = 0;
		ArrayList<String> senders = new ArrayList<>();
		// Rows whose listtype equals identifier, kept in cursor order.
		Cursor cursor = DatabaseManager.mainDb.query("mylistvalues", null, "listtype = ?", new String[]{identifier}, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			senders.add(cursor.getString(cursor.getColumnIndexOrThrow("listvalue")));
			cursor.moveToNext();
		}
		cursor.close();
		// Spinners get a leading empty entry so that nothing real is chosen at first; list value i
		// therefore sits at position i + 1.
		if (view instanceof Spinner){
			senders.add(0,"");
			ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(),spinnerLayout,senders);
			((Spinner)view).setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		else {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), itemLayout, senders);
			((AutoCompleteTextView) view).setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	//Toggles display of the text view progress spinner on/off
	private void showProgress(final boolean show) {
		// Created once and added to the field's parent, which must be a ViewGroup.
		if(progressBar == null) {
			progressBar = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyleSmall);
			progressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			progressBar.setIndeterminate(true);
			// The bar itself stays hidden; its indeterminate drawable is what appears, as the
			// field's right compound drawable.
			progressBar.setAlpha(0f);
			progressBar.setVisibility(View.INVISIBLE);
			((ViewGroup) view.getParent()).addView(progressBar);
		}
		// Posted to the view's queue, so the change is applied on the UI thread after the current
		// event finishes.
		view.post(new Runnable() {
			public void run() {
				progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				((AutoCompleteTextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, show ? progressBar.getIndeterminateDrawable() : null, null);
			}
		});
	}
	
	private void setItemMatcher(final boolean receiveMode) {
		matcher = new SuggestionProvider() {
			// Suggestions are recipient summaries shown by name.
			String toText(Object e) {
				return ((Recipient.RecipientSummary)e).name;
			}
			ArrayList<Object> suggest(String prefix) {
				ArrayList<Object> result = new ArrayList<>();
				for(Recipient.RecipientSummary r : Recipient.searchSummaries(prefix, receiveMode)) {
					result.add(r);
				}
				return result;
			}
			// Only the first line is compared, ignoring case: "Ann Lee\nRoom 4" matches a summary
			// named "ann lee".
			boolean matches(Object item, String text) {
				return text.split("\n")[0].toLowerCase().equals(((Recipient.RecipientSummary)item).name.toLowerCase());
			}
			// Lets a typed import code be settled into a summary when focus is lost or an editor
			// action fires.
			Object resolve(String text) {
				return Recipient.findSummaryByImportCode(text);
			}
		};
	}
	
	private void setLocationMatcher(final int routeId) {
		matcher = new SuggestionProvider() {
			public ArrayList<Object> suggest(String prefix) {
				// A positive routeId lists that route's locations whatever the prefix; otherwise
				// locations are searched by prefix.
				ArrayList<DeliveryLocation> list = routeId > 0 ? DeliveryLocation.listForRoute(routeId) : DeliveryLocation.search(prefix);
				ArrayList<Object> item = new ArrayList<>();
				for(DeliveryLocation l : list) {
					item.add(l);
				}
				return item;
			}
			// Matches either the full toString or the part before the first colon, ignoring case:
			// "Dock A: north" matches a location named "dock a".
			boolean matches(Object item, String text) {
				String[] get=text.split(":");
				return text.equals(item.toString()) || get[0].toLowerCase().equals(((DeliveryLocation)item).name.toLowerCase());
			}
		};
	}
	
	/**
	 * Acts only while the field is focused. With focusNext, focus moves to the next view below and
	 * stays put if there is none.
	 */
	private void moveFocus() {
		if(!focused) return;
		View target = view;
		if(focusNext) {
			target = view.focusSearch(View.FOCUS_DOWN);
			if(target == null) return;
		} else {
			view.clearFocus();
		}
		target.requestFocus();
	}
	
	//////////////////////////////////////////////////////////////
	/////////////////  Default Setup Function  ///////////////////
	//////////////////////////////////////////////////////////////
	private void setupDefault() {
		// Route 0 selects prefix search over all locations.
		setLocationMatcher(0);
	}
	
	//Acquire senders from the database, for use in the sender dropdown fields
	private void loadSenders() {
		threshold = 0;
		//Populate the senders list
		final AutoCompleteTextView input = ((AutoCompleteTextView) view);
		// The query runs in a posted runnable, so the adapter is filled on the UI thread after the
		// constructor returns.
		view.post(new Runnable() {
			public void run() {
				ArrayList<String> senders = new ArrayList<>();
				Cursor cursor = DatabaseManager.mainDb.query("senders", null, null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					senders.add(cursor.getString(cursor.getColumnIndexOrThrow("sendername")));
					cursor.moveToNext();
				}
				cursor.close();
				ArrayAdapter<String> adapter = new ArrayAdapter<>(input.getContext(), itemLayout, senders);
				input.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	//Acquire inventory locations from the database, for use in the inventory location dropdown fields
	private void loadInventoryLocations() {
		threshold = 0;
		//Populate the locations list
		final AutoCompleteTextView input = ((AutoCompleteTextView) view);
		view.post(new Runnable() {
			public void run() {
				ArrayList<String> locations = new ArrayList<>();
				Cursor cursor = DatabaseManager.mainDb.query("inventorylocations", null, null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Entries use "name: desc", the same form resolve builds below, so a resolved
					// location's text equals its list entry.
					locations.add(cursor.getString(cursor.getColumnIndexOrThrow("inventorylocationname")) + ": " + cursor.getString(cursor.getColumnIndexOrThrow("inventorylocationdesc")));
					cursor.moveToNext();
				}
				cursor.close();
				ArrayAdapter<String> adapter = new ArrayAdapter<>(input.getContext(), itemLayout, locations);
				input.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		
		// Handles text of the form "SLOC" followed by a number, and only while no value is
		// selected: "SLOC12" looks up id 12 and returns its "name: desc". An unknown id or a
		// non-numeric suffix shows a toast, clears the field and returns null.
		matcher = new SuggestionProvider() {
			Object resolve(String text) {
				if (text.startsWith("SLOC") && !hasValue()) {

					Cursor cursor = null;
					String invLocation = null;
					try {
						// substring(4) removes the four-letter prefix; "SLOC" alone leaves "",
						// which throws NumberFormatException and is handled below.
						int curLocId = Integer.parseInt(text.substring(4));

						cursor = DatabaseManager.mainDb.query("inventorylocations", null, "inventorylocationid = ?", new String[]{curLocId + ""}, null, null, null);
						cursor.moveToFirst();
						
						if(cursor.isAfterLast()) {
							Toast.makeText(view.getContext(), view.getResources().getString(R.string.storage_location_not_recognized), Toast.LENGTH_SHORT).show();
							((AutoCompleteTextView) view).setText("");
						}
						else {
							invLocation = cursor.getString(cursor.getColumnIndexOrThrow("inventorylocationname")) + ": " + cursor.getString(cursor.getColumnIndexOrThrow("inventorylocationdesc"));
						}
					}
					catch(NumberFormatException ex) {
						Toast.makeText(view.getContext(), view.getResources().getString(R.string.storage_location_not_recognized), Toast.LENGTH_SHORT).show();
						((AutoCompleteTextView) view).setText("");
						AppLogger.logInfo("NumberFormatException: An invalid value was passed to the storage location function");
					}
					finally {
						// The finally block closes the cursor on every path, including the parse
						// failure, where it is still null.
						if(cursor != null) {
							cursor.close();
						}
					}
					return invLocation;
				}
				return null;
			}
		};
	}
	
	/**
	 * Must be called after construction. Any view that is not an AutoCompleteTextView is treated
	 * as a Spinner.
	 */
	public void setupView(Activity context) {
		if(view instanceof AutoCompleteTextView) {
			setupAutoComplete(context);
		}
		else {
			setupSpinner(context);
		}
	}
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The listener hears SOURCE_PROGRAMMATIC before the text changes; null clears the text.
	 */
	public void setValue(Object item) {
		selectedValue = item;
		listener.onValueSelected(item, SOURCE_PROGRAMMATIC);
		setText2(item == null ? "" : matcher.toText(item));
	}
	
	/**
	 * For a Spinner, every position whose item equals text is selected in turn, so the last match
	 * wins; with no match the selection is unchanged.
	 */
	public void setText2(String text) {
		if (view instanceof Spinner){
			for (int i=0; i<((Spinner)view).getAdapter().getCount(); i++) {
				if (((Spinner)view).getAdapter().getItem(i).equals(text)) {
					((Spinner) view).setSelection(i);
				}
			}
		}
		else((AutoCompleteTextView)view).setText(text);
	}
	
	public void setFocusNext(boolean value) {
		focusNext = value;
	}
	
	public boolean hasValue() {
		return selectedValue != null;
	}
	
	public String getText2() {
		return (view instanceof Spinner ? ((Spinner)view).getSelectedItem() : ((AutoCompleteTextView)view).getText()).toString();
	}
	
	public void setupAutoComplete(final Activity context) {
		final AutoCompleteTextView input = (AutoCompleteTextView)view;
		input.setBackgroundResource(R.drawable.editbox_background);
		input.setSingleLine();
		input.setHint(context.getString(R.string.common_type_prompt));
		input.setThreshold(threshold);
		// An empty adapter is installed when none exists, so later getAdapter calls return a list
		// until suggestions arrive.
		if(input.getAdapter() == null) input.setAdapter(new ArrayAdapter<String>(context, itemLayout, new ArrayList<String>()));
		input.setOnTouchListener(new View.OnTouchListener() {
			// Starts true so that the first tap-up while focused with the popup hidden flips it to
			// false and shows nothing; alternate taps then reopen the dropdown.
			boolean dropDownOpen = true;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch before focus arms showDropDownOnFocus, and the focus handler then opens
				// the dropdown.
				if(input.getText().length() >= threshold && !focused) {
					showDropDownOnFocus = true;
					dropDownOpen = true;
				}
				if(focused && !input.isPopupShowing() && event.getActionMasked() == MotionEvent.ACTION_UP && input.getText().length() >= threshold) {
					dropDownOpen = !dropDownOpen;
					if(dropDownOpen) input.showDropDown();
				}
				return false;
			}
		});
		final AutocompleteSetup owner = this;
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				focused = hasFocus;
				if(hasFocus) {
					//Do absurd acrobatics to make the dropdown show up when tapped instead of hidden by default
					if(showDropDownOnFocus) {
						// The full list is shown only for an empty field; otherwise the flag is
						// just cleared.
						if(input.getText().length() == 0) input.showDropDown();
						showDropDownOnFocus = false;
					}
					else input.setSelection(input.getText().length());
				}
				// Losing focus with more than one character cancels any pending search and tries
				// to settle the value.
				if(!hasFocus && input.getText().length() > 1) {
					if(searchThread != null && searchThread.isAlive()) searchThread.interrupt();
					boolean match = false;
					// With nothing selected and exactly one suggestion that matches the text, that
					// suggestion is taken at position 0. Otherwise, including when a value is
					// already held, resolve is tried.
					if(selectedValue == null && input.getAdapter() != null && input.getAdapter().getCount() == 1) {
						if(matcher.matches(input.getAdapter().getItem(0), input.getText().toString())) {
							selectedValue = input.getAdapter().getItem(0);
							match = true;
							owner.listener.onValueSelected(selectedValue, 0);
						}
					} else {
						Object resolved = matcher.resolve(input.getText().toString());
						if(resolved != null) {
							match = true;
							selectedValue = resolved;
							input.setText(matcher.toText(selectedValue));
							owner.listener.onValueSelected(resolved, SOURCE_SUGGESTED);
						}
					}
					// SOURCE_INVALID is reported only when no value is held after both attempts.
					if(selectedValue == null && !match) owner.listener.onValueSelected(null, SOURCE_INVALID);
					input.dismissDropDown();
					// Runs after settling, so the listener sees text that may have been replaced
					// by toText.
					listener.onFocusLostText(input.getText().toString());
				}
			}
		});
		final AutocompleteSetup ownerCopy = owner;
		input.addTextChangedListener(new TextWatcher() {
			// Captured so that onTextChanged2 fires only when the content really changes; setting
			// the same text again does not notify.
			String previousText;
			
			public void afterTextChanged(Editable editable) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s.toString();
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (listener != null && !s.toString().equals(previousText)) {
					listener.onTextChanged2(input.getText().toString());
				}
				// Later steps run only while focused, so a programmatic setText on an unfocused
				// field neither drops selectedValue nor searches.
				if(!focused) return;
				//Reset the current suggestion if the text is changed
				if(selectedValue == null || !matcher.matches(selectedValue, s.toString())) selectedValue = null;
				//If there are no suggestions, make sure to clear the last prefix
				if(input.getAdapter() == null) lastPrefix = "";
				//Get a new suggestions list when the typed prefix changes and no completion is in progress
				if(s.length() >= threshold && !lastPrefix.equals(s.subSequence(0, threshold).toString()) && !input.isPerformingCompletion()) {
					// With threshold 3, typing "abc" searches "abc", "abcd" keeps that prefix and
					// starts no search, and "abx" starts a new one. With threshold 0 the prefix is
					// always "", equal to lastPrefix, so the list types never search. A running
					// search is only interrupted here; it then resets lastPrefix, so a later
					// keystroke starts a fresh search.
					if(searchThread != null && searchThread.isAlive()) { //If a search thread is currently running
						searchThread.interrupt();
					} else { //Begin a search for autocomplete suggestions if there isn't one running
						// Set before the thread starts, because the thread reads lastPrefix as its
						// search key.
						lastPrefix = s.subSequence(0, threshold).toString();
						showProgress(true);
						searchThread = new Thread(new Runnable() {
							public void run() {
								// The 333 ms wait gives a keystroke in that window the chance to
								// interrupt before the query runs.
								SystemClock.sleep(333);
								final ArrayAdapter<Object> adapter;
								if(!searchThread.isInterrupted()) {
									// suggest runs on this background thread, keeping the lookup
									// off the UI thread.
									adapter = new ArrayAdapter<>(context, itemLayout, matcher.suggest(lastPrefix));
								} else{
									adapter = null;
									lastPrefix = "";
								}
								// Results are applied on the UI thread through the field's queue
								// after 10 ms.
								input.postDelayed(new Runnable() {
									public void run() {
										showProgress(false);
										if (adapter != null && !searchThread.isInterrupted()) {
											input.setAdapter(adapter);
											adapter.notifyDataSetChanged();
										}
										if (ownerCopy.focused) {
											// Setting the same text again makes the field filter
											// against the new adapter; since previousText is
											// equal, onTextChanged2 does not fire.
											input.setText(input.getText().toString());
											input.setSelection(input.getText().length());
										}
									}
								}, 10);
							}
						});
						searchThread.start();
					}
				}
			}
		});
		input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picked row becomes selectedValue; moveFocus then runs whether or not a
				// listener is set.
				selectedValue = input.getAdapter().getItem(position);
				if(listener != null) {
					input.setText(matcher.toText(selectedValue));
					// Receives the row's toString, which may differ from the toText shown in the
					// field.
					owner.listener.onTextChanged2(selectedValue.toString());
					listener.onValueSelected(selectedValue, position);
				}
				moveFocus();
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// With a key event, only ACTION_DOWN is handled, so one key press is not processed
				// twice.
				if(event != null && event.getAction() != KeyEvent.ACTION_DOWN) return false;
				if(	actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_PREVIOUS ||
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {

					boolean match = false;
					// Unlike on focus loss, a single suggestion is taken without calling matches,
					// even when a value is already held.
					if(input.getAdapter() != null && input.getAdapter().getCount() == 1) {
						selectedValue = input.getAdapter().getItem(0);
						match = true;
						input.setText(matcher.toText(selectedValue));
						owner.listener.onValueSelected(selectedValue, 0);
					}
					else {
						Object resolved = matcher.resolve(input.getText().toString());
						if(resolved != null) {
							match = true;
							selectedValue = resolved;
							input.setText(matcher.toText(selectedValue));
							owner.listener.onValueSelected(resolved, SOURCE_SUGGESTED);
						}
					}
					// When nothing is held, SOURCE_INVALID is reported and the typed text is
					// restored in case the listener changed it. Otherwise the text is normalised
					// to toText and the cursor moved to the end.
					if(selectedValue == null) {
						if(!match) {
							String selectedText = input.getText().toString();
							owner.listener.onValueSelected(null, SOURCE_INVALID);
							input.setText(selectedText);
							input.setSelection(input.getText().length());
						}
					} else {
						input.setText(matcher.toText(selectedValue));
						input.setSelection(input.getText().length());
						if(match) input.dismissDropDown();
					}
				}
				// Returns false, so the editor's default action still runs.
				return false;
			}
		});
	}
	
	public void setupSpinner(final Activity context) {
		Spinner input = (Spinner)view;
		
		input.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//Set the focused status to true when this is touched
				focused = true;
				return false;
			}
		});
		
		input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id)
			{
				//Only fire if the focused status is true, then reset the focused status to false
				if (focused) {
					listener.onTextChanged2(parent.getAdapter().getItem(position).toString());
					listener.onValueSelected(parent.getAdapter().getItem(position), position);
					// Runs while focused is still true, because moveFocus does nothing otherwise.
					moveFocus();
				}
				// Reset after every selection, so selections made through setText2 without a touch
				// do not notify the listener.
				focused = false;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}
		});
	}
	
	public boolean isFocused() {
		return focused;
	}

	public Object getValue() {
		// Null until a value is settled or set.
		return selectedValue;
	}
}
