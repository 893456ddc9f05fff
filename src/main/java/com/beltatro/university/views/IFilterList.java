package com.beltatro.university.views;

/**
 * Implemented by a screen whose list can be narrowed by a search text; FilterEditText calls it as
 * its text changes.
 */
public interface IFilterList {
    void filterList(CharSequence text);
}
