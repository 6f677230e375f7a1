/*
 * Takes a snapshot of which accounts can sync calendar data, how often they sync and which
 * calendars they own. update() fills a tree of AccountType, Account and Calendar objects.
 * AccountType entries come from sync adapters for the calendar authority, Account entries come
 * from device accounts of a matching type, and Calendar entries come from the provider's calendar
 * rows. The totals feed the account and sync status checks done after retrieval, and
 * getUploadCalendar picks a calendar for writing new events. The snapshot stays as it is until
 * update() is called again.
 */
package no.fenreza.caneo.calendar.data;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of a the state of the calendar provider, retrieved synchronously.
 */
public class ProviderState {
    /**
     * Columns are read by index in Calendar(Cursor): 0 id, 2 display name, 3 owner. The account
     * name at index 1 is not stored.
     */
    private static final String CALENDAR_PROJECTION[] = new String[]{
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT};

    boolean masterSyncOn;
    /**
     * Taken from SystemClock.elapsedRealtime, so it measures time since boot, not wall-clock time.
     */
    long timestamp = 0;
    int totalAccounts = 0;
    /**
     * Counts accounts whose syncPeriod ended up non-negative, meaning automatic sync is on and at
     * least one periodic sync exists.
     */
    int syncingAccounts=0;
    List<AccountType> providers;
    private StringBuilder sb = new StringBuilder();

    public ProviderState() {
    }

    /**
     * Milliseconds since the last update(). Before the first update, timestamp is 0, so this
     * equals the time since boot.
     */
    public long getAge() {
        return SystemClock.elapsedRealtime() - timestamp;
    }

    /**
     * Rebuilds the snapshot from scratch: counters and provider list are reset first, so repeated
     * calls do not accumulate.
     */
    public void update(Context context) {
        timestamp = SystemClock.elapsedRealtime();
        masterSyncOn = ContentResolver.getMasterSyncAutomatically();
        providers = new ArrayList<AccountType>();
        totalAccounts = 0;
        syncingAccounts = 0;

        final ContentResolver cr = context.getContentResolver();
        // Keeps only sync adapters registered for the calendar authority. Each one becomes an
        // AccountType keyed by its account type.
        SyncAdapterType[] authors = ContentResolver.getSyncAdapterTypes();
        for (int i = 0; i < authors.length; i++) {

            if (authors[i].authority.equals(CalendarContract.AUTHORITY)) {
                providers.add(new AccountType(authors[i]));
            }
        }
        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] accounts = am.getAccounts();
        for (int i = 0; i < accounts.length; i++) {

            for (AccountType at : providers) {
                if (accounts[i].type.equals(at.id)) {
                    Account acc = new Account(accounts[i].name);
                    // -1 means "not syncing". It stays -1 if automatic sync is off or no periodic
                    // sync is registered.
                    acc.syncPeriod = -1;
                    if (ContentResolver.getSyncAutomatically(accounts[i], CalendarContract.AUTHORITY)) {
                        List<PeriodicSync> sync = ContentResolver.getPeriodicSyncs(accounts[i], CalendarContract.AUTHORITY);
                        // Keeps the shortest non-negative period in seconds. For example, periods
                        // 3600 then 900 give 3600 first, then 900 because it is smaller.
                        for (PeriodicSync ps : sync) {
                            if (acc.syncPeriod < 0) {
                                acc.syncPeriod = ps.period;
                            } else if (ps.period < acc.syncPeriod && ps.period >= 0) {
                                acc.syncPeriod = ps.period;
                            }
                        }
                    }
                    // Each account that matches a calendar adapter type counts once per matching
                    // type, whether or not it syncs.
                    totalAccounts++;
                    if (acc.syncPeriod >= 0) {
                        syncingAccounts++;
                    }
					// Account name and type together pick out this account's calendars, since the
					// same name can exist under several account types.
					String select = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))";
					String[] selectArgs = new String[]{acc.name, at.id};
					Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, select, selectArgs, null);
					while (cur.moveToNext()) {
						acc.add(new Calendar(cur));
					}
					cur.close();
                    at.add(acc);
                }
            }
        }
    }

    /**
     * Returns the first calendar of the first account in the first account type that has accounts
     * and is both user-visible and able to upload. It returns null if there is no such type or
     * that account has no calendars.
     */
    public Calendar getUploadCalendar() {
        Calendar result = null;
        if (providers != null && providers.size() != 0) {
            for (AccountType at : providers) {
                if (at.numberOfAccounts() > 0 && at.supportsUpload && at.userVisible) {
                    result = at.accounts.get(0).getUploadCalendar();
                    break;
                }
            }
        }
        return result;
    }

    class AccountType {
        String id;
        boolean userVisible;
        boolean supportsUpload;
        List<Account> accounts = null;

        AccountType(SyncAdapterType type) {
            this.id = type.accountType;
            this.userVisible = type.isUserVisible();
            this.supportsUpload = type.supportsUploading();
        }

        void add(Account a) {
            if (accounts == null) {
                accounts = new ArrayList<Account>();
            }
            accounts.add(a);
        }

        int numberOfAccounts() {
            return accounts == null ? 0 : accounts.size();
        }

        @Override
        public String toString() {
            // Reuses the enclosing ProviderState's builder and clears it first. The returned
            // String is a separate copy, so later calls do not change it.
            sb.setLength(0);
            sb.append("Provider ").append(id);
            sb.append(" Accounts: ");
            if (numberOfAccounts() == 0) {
                sb.append("NONE");
            } else {
                for (Account a : accounts) {
                    sb.append('{');
                    sb.append(a.name).append(", period=");
                    sb.append(a.syncPeriod);
                    sb.append("s, calendars=");
                    sb.append(a.numberOfCalendars());
                    sb.append('}');
                }
            }
            return sb.toString();
        }
    }

    class Account {
        String name;
        long syncPeriod;
        List<Calendar> calendars = null;

        Account(String name) {
            this.name = name;
        }

        void add(Calendar cal) {
            if (calendars == null) {
                calendars = new ArrayList<Calendar>();
            }
            calendars.add(cal);
        }

        int numberOfCalendars() {
            return calendars == null ? 0 : calendars.size();
        }

        /**
         * The first calendar row found for the account is taken as its upload target.
         */
        Calendar getUploadCalendar() {
            if (calendars == null || calendars.size() == 0) {
                return null;
            } else {
                return calendars.get(0);
            }
        }
    }

    class Calendar {
        long id;
        String displayName;
        String owner;

        Calendar(Cursor cur) {
            this.id = cur.getLong(0);
            this.displayName = cur.getString(2);
            this.owner = cur.getString(3);
        }
    }

}
