/*
 * Ties form views to formulas so that editing one field recomputes others. Views are kept by key
 * in views, and dependents lists for each key the FormulaBinder objects to re-apply when that key
 * changes. bindField registers a view and creates its FormulaBinder when a formula is given. It
 * also attaches text, focus and selection listeners that all funnel into setViewAndRefresh. That
 * method stores the view, notifies its dependents and re-applies every formula in formulas.
 * refreshAll re-runs everything for all known keys.
 */
package com.telvatec.sqbx.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class FormBinder
{
    public ConcurrentHashMap<String, ArrayList<FormulaBinder>> dependents;
    public ArrayList<FormulaBinder> formulas;
    public ConcurrentHashMap<String, View> views;
    public ConcurrentHashMap<String, FormulaBinder> formulasByKey;

    public FormBinder()
    {
        dependents = new ConcurrentHashMap<>();
        formulas = new ArrayList<>();
        views = new ConcurrentHashMap<>();
        formulasByKey = new ConcurrentHashMap<>();
    }
    /**
     * Dependents of every key are first notified with apply false, then every formula is
     * re-applied with apply true.
     */
    public void refreshAll()
    {
        for (String key : this.views.keySet())
        {
            this.notifyDependents(key, false);
        }
        for (FormulaBinder binder: this.formulas)
        {
            binder.applyValues(this, true);
        }
    }

    public void bindField(final View view, String key, String formula)
    {
        // Listeners use this normalized key, so "Sender Email" becomes "senderemail"; masterKey is
        // true when the field's own formula refers to it as [senderemail].
        final String prettyKey = key.toLowerCase().replace(" ", "");
        final boolean masterKey = formula != null && formula.contains("[" + prettyKey + "]");

        if (formula != null && !formula.isEmpty())
        {
            // The binder is stored under the raw key, not the normalized one.
            FormulaBinder binder = new FormulaBinder(view.getContext(), formula, this);
            binder.bindView(key, view, this);
            formulasByKey.put(key, binder);
        }
        if (this.views.containsKey(key))
            this.registerView(key, view);
        this.views.put(key, view);
        this.notifyDependents(key, true);

        TextWatcher watcher = new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s){setViewAndRefresh(prettyKey, view);}
        };

        // Any focus listener already on the view is captured and still called before the refresh,
        // so earlier handlers keep working.
        final View.OnFocusChangeListener onFocusChangeListener = view.getOnFocusChangeListener();
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (onFocusChangeListener != null)
                    onFocusChangeListener.onFocusChange(v, hasFocus);
                if (!hasFocus) setViewAndRefresh(prettyKey, view);
            }
        };

        // A field whose formula refers to itself refreshes only when it loses focus, not on each
        // text change. An AutoCompleteTextView is also an EditText, so it passes through both this
        // block and the next one.
        if (view instanceof AutoCompleteTextView)
        {
            AutoCompleteTextView tv = (AutoCompleteTextView)view;
            if (!masterKey) tv.addTextChangedListener(watcher);
            else tv.setOnFocusChangeListener(focusListener);

            // An existing item-click listener is chained the same way, and picking a suggestion
            // refreshes whatever masterKey is.
            final AdapterView.OnItemClickListener onItemClickListener = tv.getOnItemClickListener();
            tv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
                { if (onItemClickListener != null) onItemClickListener.onItemClick(parent, itemView, position, id);
                    setViewAndRefresh(prettyKey, view); }
            });
        }
        if (view instanceof EditText)
        {
            EditText tv = (EditText)view;
            if (!masterKey) tv.addTextChangedListener(watcher);
            else tv.setOnFocusChangeListener(focusListener);
        }
        if (view instanceof Spinner)
        {
            final Spinner spinner = (Spinner)view;
            // Spinners refresh on focus loss as well as on selection.
            spinner.setOnFocusChangeListener(focusListener);
            final AdapterView.OnItemSelectedListener onItemSelectedListener = spinner.getOnItemSelectedListener();
            spinner.setOnItemSelectedListener(!masterKey ? new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected (AdapterView<?> parent, View itemView, int position, long id)
                {
                    if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(parent, itemView, position, id);
                    setViewAndRefresh(prettyKey, view);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    if (onItemSelectedListener != null) onItemSelectedListener.onNothingSelected(parent);
                    setViewAndRefresh(prettyKey, view);
                }
            } : new AdapterView.OnItemSelectedListener()
            {
                // For a self-referencing spinner this listener removes itself while refreshing and
                // is put back on the next turn of the view's message queue, so it does not handle
                // selection changes made during the refresh.
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id)
                {
                    if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(parent, itemView, position, id);
                    spinner.setOnItemSelectedListener(null);
                    setViewAndRefresh(prettyKey, view);
                    final AdapterView.OnItemSelectedListener self = this;
                    view.post(new Runnable() { public void run() {spinner.setOnItemSelectedListener(self);}});
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    if (onItemSelectedListener != null) onItemSelectedListener.onNothingSelected(parent);
                    spinner.setOnItemSelectedListener(null);
                    setViewAndRefresh(prettyKey, view);
                    final AdapterView.OnItemSelectedListener self = this;
                    view.post(new Runnable() { public void run() {spinner.setOnItemSelectedListener(self);}});
                }
            });
        }
    }

    public void refresh(String key){this.notifyDependents(key, true);}
    /**
     * Only fills an empty or null slot; a view already stored under the key is left in place.
     */
    public void registerView(String key, View view){if (!views.containsKey(key) || views.get(key) == null) views.put(key, view);}

    /**
     * Keys with no dependents entry, or a null list, are ignored.
     */
    public void notifyDependents(String key, boolean apply)
    {
        if (this.dependents.containsKey(key))
        {
            ArrayList<FormulaBinder> depends = this.dependents.get(key);
            if (depends != null) for (int d = 0; d < depends.size(); d++)
                depends.get(d).applyValues(this, apply);
        }
    }

    /**
     * The view is stored under the normalized key, so after an edit views holds it under both the
     * raw key from bindField and this one.
     */
    void setViewAndRefresh(String key, View view)
    {
        this.views.put(key, view);
        this.notifyDependents(key, true);
        for (FormulaBinder binder: this.formulas) binder.applyValues(this, true);
    }
}
