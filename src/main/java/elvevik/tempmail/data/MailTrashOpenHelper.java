/*
 * Creates the SQLite schema for accounts and mails and exposes the column names as constants that
 * the repository uses for queries and row mapping. Dates are stored as whole seconds since the
 * epoch, matching the repository's division and multiplication by 1000. Mail rows point to
 * accounts through accountID without a foreign key, so the repository removes an account's mails
 * explicitly.
 */
package elvevik.tempmail.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MailTrashOpenHelper extends SQLiteOpenHelper {

    //DATABASE SETTINGS
    private static final String DATABASE_NAME = "mailTrash.db";
    /**
     * SQLiteOpenHelper calls onCreate only when no database with this name exists yet.
     */
    private static final int DATABASE_VERSION = 1;

    //ACCOUNT TABLE CONST
    public static final String ACCOUNT_TABLE_NAME = "Account";
    /**
     * Both tables name their key _id. The repository's joined queries select only Account.*, so
     * this name resolves to the account key there.
     */
    public static final String ACCOUNT_ID = "_id";
    public static final String ACCOUNT_PROVIDER_ID = "providerID";
    public static final String ACCOUNT_PROVIDER_INFO = "providerInfo";
    public static final String ACCOUNT_EMAIL = "email";
    public static final String ACCOUNT_CREATE_DATE = "createDate";
    public static final String ACCOUNT_LAST_UPDATE = "lastUpdate";
    public static final String ACCOUNT_EXPIRE_DATE = "expireDate";

    //MAIL TABLE CONST
    public static final String MAIL_TABLE_NAME = "Mail";
    public static final String MAIL_ID = "_id";
    public static final String MAIL_UID = "uid";
    public static final String MAIL_ACCOUNT_ID = "accountID";
    public static final String MAIL_PROVIDER_ID = "providerID";
    public static final String MAIL_PROVIDER_INFO = "providerInfo";
    public static final String MAIL_FROM = "mailFrom";
    public static final String MAIL_TO = "mailTo";
    public static final String MAIL_CC = "mailCc";
    public static final String MAIL_DATE = "date";
    public static final String MAIL_SUBJECT = "subject";
    public static final String MAIL_BODY = "body";
    public static final String MAIL_ATTACHMENTS = "attachments";
    public static final String MAIL_READ = "read";
    public static final String MAIL_DELETED = "deleted";

    /**
     * CONSTRUCTOR
     */
    public MailTrashOpenHelper(Context context, SQLiteDatabase.CursorFactory factory){
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // strftime('%s','now') defaults give Unix seconds, the same unit the repository writes;
        // the expiry defaults to 0 seconds.
        String Account_DATABASE_CREATE =
                "CREATE TABLE " + ACCOUNT_TABLE_NAME +
                " (" +
                    ACCOUNT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ACCOUNT_EMAIL + " TEXT NOT NULL, " +
                    ACCOUNT_PROVIDER_ID + " TEXT NOT NULL, " +
                    ACCOUNT_PROVIDER_INFO + " TEXT NOT NULL, " +
                    ACCOUNT_CREATE_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
                    ACCOUNT_LAST_UPDATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now'))," +
                    ACCOUNT_EXPIRE_DATE + " INTEGER NOT NULL DEFAULT (0)" +
                ");";

        // Recipients are stored as text joined with ';'. The date holds integer seconds despite
        // its DATETIME type. SQLite gives BOOLEAN columns numeric affinity, so the flags are
        // stored as 0 or 1 and read back with getInt.
        String Mail_DATABASE_CREATE =
                "CREATE TABLE " + MAIL_TABLE_NAME +
                " (" +
                    MAIL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    MAIL_UID + " TEXT NOT NULL, " +
                    MAIL_ACCOUNT_ID + " INTEGER NOT NULL, " +
                    MAIL_PROVIDER_ID + " TEXT NOT NULL, " +
                    MAIL_PROVIDER_INFO + " TEXT NOT NULL, " +
                    MAIL_TO + " TEXT NOT NULL, " +
                    MAIL_CC + " TEXT NOT NULL, " +
                    MAIL_FROM + " TEXT NOT NULL, " +
                    MAIL_DATE + " DATETIME NOT NULL, " +
                    MAIL_SUBJECT+ " TEXT NOT NULL, " +
                    MAIL_BODY+ " TEXT NOT NULL, " +
                    MAIL_ATTACHMENTS+ " TEXT DEFAULT (''), " +
                    MAIL_READ + " BOOLEAN DEFAULT 0, " +
                    MAIL_DELETED + " BOOLEAN DEFAULT 0" +
                ");";

        // The tables do not reference each other, so the order of creation has no effect on
        // success.
        db.execSQL(Account_DATABASE_CREATE);
        db.execSQL(Mail_DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
