package com.brarotec.android.contactsync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Runs the contact sync of the signed-in user through SyncContactsService and keeps what the
 * last sync learnt: the phone numbers sent (known contacts), the online users with their last-seen
 * time, and the interaction count per number.
 */
public class ContactSyncManager {

    static int syncUid = 0;
    /** number (as a long) -> interactions; null until a sync ran */
    static Hashtable<Long, Long> interactionCache = null;
    /** user id (number as a long) -> last seen in ms, 0 online now */
    static final Hashtable<Long, Long> onlineContacts = new Hashtable<Long, Long>();
    static final Set<Long> knownContacts = new HashSet<Long>();

    /** Schedules the sync of the user's contacts. */
    public static void startSync(int uid, Context context) {
        syncUid = uid;
        Intent intent = new Intent(context, SyncContactsService.class);
        intent.putExtra(SyncContactsService.EXTRA_SYNC_OP, SyncContactsService.OP_SCHEDULE);
        context.startService(intent);
    }

    /** Ends the user's sync (logout, service stop). */
    public static void stopSync() {
        syncUid = 0;
        synchronized (onlineContacts) {
            onlineContacts.clear();
            knownContacts.clear();
            interactionCache = null;
        }
    }

    /** Deletes the profile row (and its raw contact) the sync wrote for an online contact. */
    public static boolean deleteContact(ContentResolver resolver, long id, long rawId, long contactId) {
        int rows = 0;
        try {
            if (id >= 0) {
                Uri data = ContactsContract.Data.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                rows += resolver.delete(data, ContactsContract.Data._ID + " = ?", new String[] {Long.toString(id)});
            }
            if (rawId >= 0) {
                Uri raw = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                rows += resolver.delete(raw, ContactsContract.RawContacts._ID + " = ? AND "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[] {Long.toString(rawId), "com.brarotec.android"});
            }
        } catch (Exception e) {
        }
        synchronized (onlineContacts) {
            onlineContacts.remove(contactId);
        }
        return rows > 0;
    }

    public static Hashtable<Long, Long> getInteractionCache() {
        return interactionCache;
    }

    /**
     * Interactions with the number (its hash): for one of the app's users, the app's own calls with
     * it in the call log (which the call screen logs by the bare number) and its messages with it;
     * -1 when the last sync did not see it. With includeOnline an online user counts at least 1.
     */
    public static long getInteractionCount(long numberHash, boolean includeOnline) {
        Hashtable<Long, Long> cache = interactionCache;
        if (cache == null || !cache.containsKey(numberHash)) {
            return -1;
        }
        long count = cache.get(numberHash);
        if (!isSyncedContact(numberHash)) {
            return count;
        }
        Context context = com.brarotec.android.StateHolder.getAppContext();
        try {
            android.database.Cursor calls = context.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
                    new String[] {android.provider.CallLog.Calls._ID}, android.provider.CallLog.Calls.NUMBER + " = ?",
                    new String[] {Long.toString(numberHash)}, null);
            count += calls.getCount();
            calls.close();
        } catch (Exception e) {
            // no call log to read
        }
        android.database.Cursor messages = com.brarotec.android.utils.RecipientSmsStore.getInstance(context)
                .getMessages(syncUid, new long[] {numberHash});
        count += messages.getCount();
        messages.close();
        if (includeOnline && count == 0 && isSyncedContact(numberHash)) {
            count = 1;
        }
        return count;
    }

    /** When the user was last seen (ms), 0 when online now, -1 when not a user of the app. */
    public static long getLastSeen(long userId, boolean refresh) {
        Long seen = onlineContacts.get(userId);
        return (seen == null) ? -1 : seen;
    }

    /** Whether the user is one of the app's users among the synced contacts. */
    public static boolean isSyncedContact(long userId) {
        return onlineContacts.containsKey(userId);
    }

    /** Whether the number is one of the phone's contacts sent by the last sync. */
    public static boolean isKnownContact(long userId) {
        synchronized (onlineContacts) {
            return knownContacts.contains(userId);
        }
    }

    /** The sync sent these numbers; each starts with no interactions. */
    static void setKnownContacts(long[] numbers) {
        synchronized (onlineContacts) {
            knownContacts.clear();
            Hashtable<Long, Long> cache = new Hashtable<Long, Long>();
            for (long n : numbers) {
                knownContacts.add(n);
                cache.put(n, 0L);
            }
            interactionCache = cache;
        }
    }

    /** The engine's online users among the contacts (null clears them). */
    static void setOnlineContacts(Hashtable<Long, Long> online) {
        synchronized (onlineContacts) {
            onlineContacts.clear();
            if (online != null) {
                onlineContacts.putAll(online);
            }
        }
    }
}
