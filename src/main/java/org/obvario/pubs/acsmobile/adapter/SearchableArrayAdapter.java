/*
 * Wraps an ArrayAdapter and forwards every ListAdapter and Filterable call to it, while keeping a
 * second list of items for getAllItems. The wrapped adapter holds what the list shows and what its
 * filter narrows. originalList changes only through add and clear, so the two stay in step only
 * when items enter through add. Items given to a constructor, insert, remove or sort touch the
 * wrapped adapter alone.
 */
package org.obvario.pubs.acsmobile.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchableArrayAdapter<T> implements ListAdapter, Filterable {

    /**
     * Source of every view, count, item and id the list sees; notifications and observers are
     * forwarded to it as well.
     */
    private ArrayAdapter<T> adapter;

    /**
     * Items in the order add was called, untouched by filtering, so getAllItems can report the
     * full set while the wrapped adapter shows a filtered subset.
     */
    private List<T> originalList = new ArrayList<T>();

    public SearchableArrayAdapter(Context context, int resource) {
        this.adapter = new ArrayAdapter<>(context, resource);
    }

    public SearchableArrayAdapter(Context context, int resource,
                                  int textViewResourceId) {
        this.adapter = new ArrayAdapter<>(context, resource, textViewResourceId);
    }

    public SearchableArrayAdapter(Context context, int resource, int textViewResourceId,
                                  List<T> objects) {
        this.adapter = new ArrayAdapter<>(context, resource, textViewResourceId, objects);
    }

    public SearchableArrayAdapter(Context context, int resource,
                                  int textViewResourceId, T[] objects) {
        this.adapter = new ArrayAdapter<>(context, resource, textViewResourceId, objects);
    }

    public SearchableArrayAdapter(Context context, int textViewResourceId,
                                  List<T> objects) {
        this.adapter = new ArrayAdapter<>(context, textViewResourceId, objects);
    }

    public SearchableArrayAdapter(Context context, int textViewResourceId,
                                  T[] objects) {
        this.adapter = new ArrayAdapter<T>(context, textViewResourceId, objects);
    }

    /**
     * Adds to both lists, so the item is returned by getAllItems even if a later filter hides it
     * from the list.
     */
    public void add(T object) {
        this.adapter.add(object);
        originalList.add(object);
    }

    public boolean areAllItemsEnabled() {
        return this.adapter.areAllItemsEnabled();
    }

    /**
     * Empties both lists; this is the way to reset getAllItems, since remove leaves originalList
     * as it was.
     */
    public void clear() {
        this.adapter.clear();
        originalList.clear();
    }

    /**
     * Returns a read-only view rather than a copy, so later add and clear calls show through it.
     */
    public List<T> getAllItems() {
        return Collections.unmodifiableList(originalList);
    }

    /**
     * Equality and hash both come from the wrapped adapter, so they stay consistent with each
     * other. A wrapper also equals itself.
     */
    public boolean equals(Object o) {
        return o == this || this.adapter.equals(o);
    }

    public Context getContext() {
        return this.adapter.getContext();
    }

    public int getCount() {
        return this.adapter.getCount();
    }

    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return this.adapter.getDropDownView(position, convertView, parent);
    }

    /**
     * The filter belongs to the wrapped ArrayAdapter, which matches items by their toString text
     * and replaces only its own shown list.
     */
    public Filter getFilter() {
        return this.adapter.getFilter();
    }

    public T getItem(int position) {
        return this.adapter.getItem(position);
    }

    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    public int getItemViewType(int position) {
        return this.adapter.getItemViewType(position);
    }

    public int getPosition(T object) {
        return this.adapter.getPosition(object);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return this.adapter.getView(position, convertView, parent);
    }

    public int getViewTypeCount() {
        return this.adapter.getViewTypeCount();
    }

    public int hashCode() {
        return this.adapter.hashCode();
    }

    public boolean hasStableIds() {
        return this.adapter.hasStableIds();
    }

    /**
     * Changes only the wrapped adapter, so getAllItems neither gains the item nor reflects the
     * index.
     */
    public void insert(T object, int index) {
        this.adapter.insert(object, index);
    }

    public boolean isEmpty() {
        return this.adapter.isEmpty();
    }

    public boolean isEnabled(int position) {
        return this.adapter.isEnabled(position);
    }

    public void notifyDataSetChanged() {
        this.adapter.notifyDataSetChanged();
    }

    public void notifyDataSetInvalidated() {
        this.adapter.notifyDataSetInvalidated();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        this.adapter.registerDataSetObserver(observer);
    }

    /**
     * Removes from the shown list only; getAllItems still returns the item until clear.
     */
    public void remove(T object) {
        this.adapter.remove(object);
    }

    public void setDropDownViewResource(int resource) {
        this.adapter.setDropDownViewResource(resource);
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.adapter.setNotifyOnChange(notifyOnChange);
    }

    /**
     * Reorders the wrapped adapter only; getAllItems keeps the order of the add calls.
     */
    public void sort(Comparator<? super T> comparator) {
        this.adapter.sort(comparator);
    }

    public String toString() {
        return this.adapter.toString();
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.adapter.unregisterDataSetObserver(observer);
    }

}
