/*
 * Adapts a list of contacts for a sticky-header, letter-indexed, filterable list in which each row
 * is a checkbox showing a contact name. Sections are the uppercased first letters of names, and
 * buildSections maps each letter to the first position where it appears, which the section, header
 * and fast-scroll methods then read. A copy of the full starting list is kept in backup, so
 * filtering always searches every contact; the filtered result replaces the shown rows and the
 * sections are rebuilt from it. Checking a row updates the shown contact, tells the listener, and
 * writes the same state into every backup contact with a matching lookup key.
 */
package com.cyvolix.shareviasms.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.cyvolix.shareviasms.R;
import com.cyvolix.shareviasms.model.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddContactsAdapter extends ArrayAdapter<Contact> implements StickyListHeadersAdapter,
        SectionIndexer, Filterable {

    /**
     * Told only when a row's checked state really changes, never when a row is redrawn with its
     * current state.
     */
    private ItemSelectedListener itemSelectedListener;
    /**
     * Parallel to sectionIndices: sections[i] is a letter and sectionIndices[i] is the position
     * where that letter first appears.
     */
    private String[] sections;
    private Integer[] sectionIndices;
    private LinkedHashMap<String, Integer> indexMap;
    /**
     * Holds every contact the adapter started with; filters search this list, not the rows
     * currently shown.
     */
    private ArrayList<Contact> backup;

    /**
     * @param context  The current context.
     * @param contacts The objects to represent in the ListView.
     */
    public AddContactsAdapter(Context context, ArrayList<Contact> contacts,
                              ItemSelectedListener listener) {
        super(context, R.layout.item_add_contacts, contacts);
        // The adapter's own list is emptied and refilled by publishResults through clear() and
        // add(), so a separate copy is needed to keep all contacts.
        backup = new ArrayList<>(contacts);
        itemSelectedListener = listener;
        buildSections(contacts);
    }

    /**
     * Each name must have at least one character. For example, names "alice", "Bob", "anna" at
     * positions 0, 1 and 2 give A→0 and B→1, and "anna" adds nothing because A is already present.
     */
    private void buildSections(ArrayList<Contact> contacts) {
        indexMap = new LinkedHashMap<>();
        for (int i = 0; i < contacts.size(); i++) {
            String key = contacts.get(i).getName().substring(0, 1).toUpperCase(Locale.getDefault());
            if (!indexMap.containsKey(key))
                indexMap.put(key, i);
        }

        // LinkedHashMap keeps insertion order, so keys and values come out in the same order of
        // first appearance and the two arrays stay aligned.
        sections = new String[indexMap.keySet().size()];
        indexMap.keySet().toArray(sections);

        sectionIndices = new Integer[indexMap.values().size()];
        indexMap.values().toArray(sectionIndices);
    }

    public ArrayList<Contact> getBackup() {
        return backup;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // A section index past the end falls back to position 0.
        if (sections != null && sectionIndex < sections.length) {
            return indexMap.get(sections[sectionIndex]);
        } else {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions after the start of the last section belong to the last section
        int section = sectionIndices.length > 0 ? sectionIndices.length - 1 : 0;

        // Finds the first section starting after the position and steps back one. For
        // sectionIndices [0, 3, 7], position 5 stops at i = 2 and gives section 1, while position
        // 8 never breaks and keeps the last section, 2.
        for (int i = 0; i < sectionIndices.length; i++) {
            if (sectionIndices[i] > position) {
                section = i != 0 ? i - 1 : 0;
                break;
            }
        }
        return section;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        AddContactsHeaderViewHolder holder;

        // Views are reused: a new header view stores its text view in a holder tag, and a recycled
        // one reads the holder back.
        if (convertView == null) {
            holder = new AddContactsHeaderViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_add_contacts_header, parent, false);

            holder.textView = (AppCompatTextView) convertView.findViewById(R.id
                    .add_contacts_header);

            convertView.setTag(holder);
        } else {
            holder = (AddContactsHeaderViewHolder) convertView.getTag();
        }

        // Contact String
        holder.textView.setText(getItem(position).getName().substring(0, 1).toUpperCase
                (Locale
                        .getDefault()));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose names share an uppercased first letter get the same id and so share one
        // header.
        return getItem(position).getName().substring(0, 1).toUpperCase(Locale
                .getDefault()).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddContactsViewHolder holder;

        if (convertView == null) {
            holder = new AddContactsViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_add_contacts,
                    parent, false);

            holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id
                    .add_contact_item);

            convertView.setTag(holder);
        } else {
            holder = (AddContactsViewHolder) convertView.getTag();
        }

        holder.checkBox.setText(getItem(position).getName());
        // A fresh listener bound to this position must be set before setChecked. On a recycled
        // view the old listener would otherwise fire for another position and write this row's
        // state into that contact.
        holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(position));
        holder.checkBox.setChecked(getItem(position).isChecked());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new ContactFilter();
    }

    public interface ItemSelectedListener {
        /**
         * Callback method to be called when user selects or deselects an item.
         *
         * @param position Position of the item in the list.
         * @param checked  Checked status of checkbox.
         */
        public void itemSelected(int position, boolean checked);
    }

    class AddContactsViewHolder {
        AppCompatCheckBox checkBox;
    }

    class AddContactsHeaderViewHolder {
        AppCompatTextView textView;
    }

    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private int position;

        public CheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setChecked during getView also reaches this listener, so the comparison stops
            // redraws from being reported as user selections.
            if (getItem(position).isChecked() != isChecked) {
                getItem(position).setChecked(isChecked);
                itemSelectedListener.itemSelected(position, isChecked);

                for (Contact contact : backup) {
                    // Lookup keys are compared ignoring case, and every matching backup contact is
                    // updated, so the backup list carries the new state into later filters.
                    if (contact.getLookUpKey().equalsIgnoreCase(getItem(position).getLookUpKey())) {
                        contact.setChecked(isChecked);
                    }
                }
            }
        }
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<Contact> filteredList = new ArrayList<>();

            for (int i = 0; i < backup.size(); i++) {
                // The match is a case-insensitive substring test on the name, using the default
                // locale for both sides.
                if (backup.get(i).getName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                    filteredList.add(backup.get(i));
                }
            }

            FilterResults results = new FilterResults();
            results.count = filteredList.size();
            results.values = filteredList;

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // The shown rows are replaced wholesale by the filter result taken from backup.
                clear();

                for (Contact contact : (ArrayList<Contact>) results.values) {
                    add(contact);
                }

                // The sections are built again from the shown rows.
                buildSections((ArrayList<Contact>) results.values);

                notifyDataSetChanged();
            }
        }
    }
}
