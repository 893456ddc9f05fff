package com.beltatro.university.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Search field that hands its text to the hosting screen's filterList whenever the text changes.
 * It does nothing when the host does not implement IFilterList.
 */
public class FilterEditText extends AppCompatEditText {

    public FilterEditText(Context context) {
        super(context);
        init();
    }

    public FilterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // Added after the superclass constructor, so the text set while inflating does not reach a
    // host whose list is not built yet.
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                IFilterList host = getHost();
                if (host != null) {
                    host.filterList(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The view's context may wrap the activity (for example in a ContextThemeWrapper), so the
     * wrappers are peeled off until an IFilterList or the innermost context is found.
     */
    private IFilterList getHost() {
        Context context = getContext();
        while (!(context instanceof IFilterList) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof IFilterList ? (IFilterList) context : null;
    }
}
