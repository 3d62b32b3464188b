package app.ui.widget;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Wrapper class for {@link RecyclerView.Adapter} to facilitate the use of {@link Cursor}s.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter<VH> {
    /**
     * dataValid is true exactly when cursor is non-null. idColumn is the index of the _id column,
     * or -1 without a cursor.
     */
    public Cursor cursor;
    public boolean dataValid;
    public int idColumn;

    /**
     * Constructs a CursorRecyclerAdapter.
     * 
     * @param cursor the {@link Cursor} (may be null)
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    /**
     * Returns the {@link Cursor}.
     * 
     * @return the {@link Cursor} (may be null)
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Converts the specified {@link Cursor} to a {@link String}. By default, provides the
     * string representation of the specified {@link Cursor}.
     * 
     * @param cursor the {@link Cursor}
     * @return the {@link Cursor} as a {@link String}
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Sets the {@link Cursor}.
     * 
     * @param cursor the {@link Cursor} (may be null)
     */
    public void setCursor(Cursor cursor) {
        // Neither notifies observers nor closes a previous cursor. getColumnIndexOrThrow throws
        // IllegalArgumentException when there is no _id column.
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        this.dataValid = cursorPresent;
        this.idColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
        // setHasStableIds throws once observers are registered, so call setCursor only before
        // attaching; later changes go through swapCursor or changeCursor. Ids come from _id, so
        // each _id must appear once.
        setHasStableIds(true);
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current instance returns null, so changeCursor never closes the cursor in
        // use.
        if (newCursor == cursor) {
            return null;
        }
        final Cursor oldCursor = cursor;
        cursor = newCursor;
        if (newCursor != null) {
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            int itemCount = dataValid && oldCursor != null ? oldCursor.getCount() : 0;
            idColumn = -1;
            dataValid = false;
            notifyItemRangeRemoved(0, itemCount);
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when the position is out of range or there is no cursor.
        if (hasStableIds() && dataValid && cursor != null) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(idColumn);
            }
        }
        return -1;
    }

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        // Binding moves the shared cursor, so bindViewHolder reads only the current row.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(viewHolder, cursor);
    }

    /**
     * Binds the view holder with the data in the specified {@link Cursor} at
     * the current position.
     * 
     * @param viewHolder the view holder
     * @param cursor the {@link Cursor}
     */
    public abstract void bindViewHolder(VH viewHolder, Cursor cursor);

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     *
     * @param cursor The new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
