/*
 * Maps accounts and messages between SQLite rows and the value objects. open must run before any
 * other method, because each one uses the database field it sets. Loading an account also loads
 * its full message list, newest first, including messages flagged deleted, and the message adapter
 * filters those out. Dates convert between Date milliseconds and stored seconds, so sub-second
 * precision is lost on a round trip. Inserted messages are checked by uid so that the same mail is
 * not stored twice.
 */
package elvevik.tempmail.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import elvevik.tempmail.MailTrashUtils;

public class MailTrashRepository {

    //FIELDS
    protected SQLiteDatabase database;
    protected SQLiteOpenHelper openHelper;

    /**
     * CONSTRUCTOR
     */
    public MailTrashRepository(Context context){
        this.openHelper = new MailTrashOpenHelper(context, null);
    }

    /**
     * PUBLIC
     */
    //DATABASE METHODS
    public void open(){
        // Reopens only when the database was never opened or has been closed, so repeated calls
        // cost little. On first use getWritableDatabase builds the schema through onCreate.
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.openHelper.getWritableDatabase();
        }
    }

    public void close(){
        // Requires an earlier open. The closed instance stays referenced, so a later open sees it
        // is no longer open and reopens.
        this.database.close();
    }

    //ACCOUNT METHOD
    public List<MailTrashAccountVO> getAllAccounts(){
        // A LEFT JOIN keeps accounts with no mails, and their count is 0. Putting deleted=0 in the
        // ON clause, not in WHERE, keeps accounts whose mails are all flagged deleted. Accounts
        // are returned newest first.
        String query = "SELECT " +
                        MailTrashOpenHelper.ACCOUNT_TABLE_NAME + ".*, count(" +
                        MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ID + ") as count FROM " +
                        MailTrashOpenHelper.ACCOUNT_TABLE_NAME + " " +
                        "LEFT JOIN " + MailTrashOpenHelper.MAIL_TABLE_NAME + " ON " +
                        MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ACCOUNT_ID + "=" +
                        MailTrashOpenHelper.ACCOUNT_TABLE_NAME + "." + MailTrashOpenHelper.ACCOUNT_ID +
                        " AND " + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_DELETED + "=0 " +
                        "GROUP BY " + MailTrashOpenHelper.ACCOUNT_TABLE_NAME + "." + MailTrashOpenHelper.ACCOUNT_ID + " " +
                        "ORDER BY " + MailTrashOpenHelper.ACCOUNT_CREATE_DATE + " DESC";

        Cursor cursor = this.database.rawQuery(query, null);

        List<MailTrashAccountVO> accounts = cursorToAccountList(cursor);

        cursor.close();

        // This issues one additional query per account to attach its messages.
        for (MailTrashAccountVO a : accounts){
            a.messages = getAccountMessages(a);
        }

        return accounts;
    }

    public MailTrashAccountVO getAccount(long id){
        String query = "SELECT " +
                        MailTrashOpenHelper.ACCOUNT_TABLE_NAME + ".*, count(" +
                        MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ID + ") as count FROM " +
                        MailTrashOpenHelper.ACCOUNT_TABLE_NAME + " " +
                        "LEFT JOIN " + MailTrashOpenHelper.MAIL_TABLE_NAME + " ON " +
                        MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ACCOUNT_ID + "=" +
                        MailTrashOpenHelper.ACCOUNT_TABLE_NAME + "." + MailTrashOpenHelper.ACCOUNT_ID +
                        " AND " + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_DELETED + "=0 " +
                        "WHERE " + MailTrashOpenHelper.ACCOUNT_TABLE_NAME + "." + MailTrashOpenHelper.ACCOUNT_ID + "=? " +
                        "GROUP BY " + MailTrashOpenHelper.ACCOUNT_TABLE_NAME + "." + MailTrashOpenHelper.ACCOUNT_ID + " " +
                        "ORDER BY " + MailTrashOpenHelper.ACCOUNT_CREATE_DATE + " DESC";

        Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(id)});

        // The query matches at most one row, because the id is the primary key and results are
        // grouped by it.
        cursor.moveToFirst();
        MailTrashAccountVO account = cursorToAccount(cursor);
        cursor.close();

        account.messages =  getAccountMessages(account);

        return account;
    }

    public Boolean addAccount(MailTrashAccountVO account){
        ContentValues values = new ContentValues();
        values.put(MailTrashOpenHelper.ACCOUNT_PROVIDER_ID, account.providerID);
        values.put(MailTrashOpenHelper.ACCOUNT_PROVIDER_INFO, account.providerInfo);
        values.put(MailTrashOpenHelper.ACCOUNT_EMAIL, account.emailAddress);
        // Milliseconds are turned into seconds by integer division; for example, 1500123 ms is
        // stored as 1500. Both dates must be set.
        values.put(MailTrashOpenHelper.ACCOUNT_CREATE_DATE, account.startDate.getTime() / 1000);
        values.put(MailTrashOpenHelper.ACCOUNT_EXPIRE_DATE, account.endDate.getTime() / 1000);

        // insert returns -1 on failure; on success the new row id is written back to the object.
        long insertID = this.database.insert(MailTrashOpenHelper.ACCOUNT_TABLE_NAME, null, values);
        if(insertID == -1){
            return false;
        }else{
            account.ID = insertID;
            return true;
        }
    }

    /**
     * Only providerInfo and the expiry are written; the email, provider id and creation date stay
     * as first inserted.
     */
    public Boolean updateAccount(MailTrashAccountVO account){
        ContentValues values = new ContentValues();
        values.put(MailTrashOpenHelper.ACCOUNT_PROVIDER_INFO, account.providerInfo);
        values.put(MailTrashOpenHelper.ACCOUNT_EXPIRE_DATE, account.endDate.getTime() / 1000);

        int rowsAffected = this.database.update(MailTrashOpenHelper.ACCOUNT_TABLE_NAME,
                values,
                MailTrashOpenHelper.ACCOUNT_ID + "=?",
                new String[]{String.valueOf(account.ID)});

        return rowsAffected > 0;
    }

    public Boolean deleteAccount(MailTrashAccountVO account){
        // Mails are removed first because no cascade exists. The result reflects only whether the
        // account row was removed.
        deleteAccountMessages(account);

        int rowsAffected = this.database.delete(MailTrashOpenHelper.ACCOUNT_TABLE_NAME,
                MailTrashOpenHelper.ACCOUNT_ID + "=?",
                new String[]{String.valueOf(account.ID)});

        return rowsAffected > 0;
    }

    //MESSAGE METHODs
    public ArrayList<MailTrashMessageVO> getAccountMessages(MailTrashAccountVO account){
        // This returns every message of the account, deleted-flagged ones included, newest first.
        String query = "SELECT * FROM " +
                        MailTrashOpenHelper.MAIL_TABLE_NAME +
                        " WHERE " + MailTrashOpenHelper.MAIL_ACCOUNT_ID + "=? " +
                        "ORDER BY " + MailTrashOpenHelper.MAIL_DATE + " DESC";

        Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(account.ID)});

        ArrayList<MailTrashMessageVO> messages = cursorToMessageList(cursor);

        cursor.close();

        return messages;
    }

    public Boolean deleteAccountMessages(MailTrashAccountVO account){

        int rowsAffected = this.database.delete(MailTrashOpenHelper.MAIL_TABLE_NAME,
                MailTrashOpenHelper.MAIL_ACCOUNT_ID + "=?",
                new String[]{String.valueOf(account.ID)});

        // This also returns false when the account simply had no mails.
        return rowsAffected > 0;
    }

    public Boolean insertMessage(MailTrashMessageVO message){
        // A nonzero ID means the object was loaded from the database or has already been inserted.
        if(message.ID != 0) return false;

        //check mail uid to avoid duplication
        String query = "SELECT " + MailTrashOpenHelper.MAIL_ID +
                        " FROM " + MailTrashOpenHelper.MAIL_TABLE_NAME +
                        " WHERE " + MailTrashOpenHelper.MAIL_UID + "=?";
        Cursor cursor = this.database.rawQuery(query, new String[]{message.uid});
        if(cursor.getCount() == 1){
            cursor.moveToFirst();
            message.ID = cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_ID));
            cursor.close();
            return false;
        }
        cursor.close();



        ContentValues values = new ContentValues();
        values.put(MailTrashOpenHelper.MAIL_UID, message.uid);
        values.put(MailTrashOpenHelper.MAIL_ACCOUNT_ID, message.accountID);

        values.put(MailTrashOpenHelper.MAIL_PROVIDER_ID, message.providerID);
        values.put(MailTrashOpenHelper.MAIL_PROVIDER_INFO, message.providerInfo);

        values.put(MailTrashOpenHelper.MAIL_FROM, message.emailFrom);
        // MailTrashUtils joins the arrays with ';' as separator, and cursorToMessage splits on the
        // same character.
        values.put(MailTrashOpenHelper.MAIL_TO, MailTrashUtils.arrayToString(message.emailTo, ";"));
        values.put(MailTrashOpenHelper.MAIL_CC, MailTrashUtils.arrayToString(message.emailCc, ";"));
        values.put(MailTrashOpenHelper.MAIL_SUBJECT, message.subject);
        // Stored in seconds, so the date must be set.
        values.put(MailTrashOpenHelper.MAIL_DATE, message.date.getTime() / 1000);
        values.put(MailTrashOpenHelper.MAIL_READ, message.getRead());
        values.put(MailTrashOpenHelper.MAIL_DELETED, message.getDeleted());
        values.put(MailTrashOpenHelper.MAIL_BODY, message.body);

        long insertID = this.database.insert(MailTrashOpenHelper.MAIL_TABLE_NAME, null, values);
        if(insertID == -1){
            return false;
        }else{
            message.ID = insertID;
            return true;
        }
    }

    public Boolean updateMessage(MailTrashMessageVO message){
        // AUTOINCREMENT ids start at 1, so an ID below 1 means the message was never stored.
        if(message.ID < 1) return false;

        // Only the flags and the body can change after insert.
        ContentValues values = new ContentValues();
        values.put(MailTrashOpenHelper.MAIL_READ, message.getRead());
        values.put(MailTrashOpenHelper.MAIL_DELETED, message.getDeleted());
        values.put(MailTrashOpenHelper.MAIL_BODY, message.body);

        int rowsAffected = this.database.update(MailTrashOpenHelper.MAIL_TABLE_NAME,
                values,
                MailTrashOpenHelper.MAIL_ID + "=?",
                new String[]{String.valueOf(message.ID)});

        return rowsAffected > 0;
    }

    public Boolean deleteMessage(MailTrashMessageVO message){

        int rowsAffected = this.database.delete(MailTrashOpenHelper.MAIL_TABLE_NAME,
                MailTrashOpenHelper.MAIL_ID + "=?",
                new String[]{String.valueOf(message.ID)});

        return rowsAffected > 0;
    }

    /**
     * PRIVATE
     */

    /* CURSOR TO OBJECT */
    private List<MailTrashAccountVO> cursorToAccountList(Cursor cursor){
        List<MailTrashAccountVO> accounts = new ArrayList<>();
        // An empty cursor yields an empty list; the do-while needs a current row, which
        // moveToFirst provides.
        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            do{
                accounts.add(cursorToAccount(cursor));
            } while (cursor.moveToNext());
        }
        return accounts;
    }

    private MailTrashAccountVO cursorToAccount(Cursor cursor){
        // Returns null for an empty cursor; otherwise the caller must have positioned the cursor
        // on a row.
        if(cursor.getCount() == 0) return null;

        MailTrashAccountVO account = new MailTrashAccountVO();

        account.ID = cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.ACCOUNT_ID));
        account.providerID = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.ACCOUNT_PROVIDER_ID));
        account.providerInfo = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.ACCOUNT_PROVIDER_INFO));
        account.emailAddress = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.ACCOUNT_EMAIL));
        // Stored seconds are multiplied back to milliseconds; for example, 1500 becomes 1500000
        // ms.
        account.startDate = new Date(cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.ACCOUNT_CREATE_DATE)) * 1000);
        account.endDate = new Date(cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.ACCOUNT_EXPIRE_DATE)) * 1000);

        return account;
    }

    private ArrayList<MailTrashMessageVO> cursorToMessageList(Cursor cursor){
        ArrayList<MailTrashMessageVO> messages = new ArrayList<>();
        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            do{
                messages.add(cursorToMessage(cursor));
            } while (cursor.moveToNext());
        }
        return messages;
    }

    private MailTrashMessageVO cursorToMessage(Cursor cursor){
        if(cursor.getCount() == 0) return null;

        MailTrashMessageVO message = new MailTrashMessageVO();

        message.ID = cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_ID));
        message.uid = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_UID));
        message.accountID = cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_ACCOUNT_ID));

        message.providerID = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_PROVIDER_ID));
        message.providerInfo = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_PROVIDER_INFO));

        message.emailFrom = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_FROM));
        // Splitting the stored text on ';' restores the array. An empty stored string gives a
        // one-element array holding "".
        message.emailTo = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_TO)).split(";");
        message.emailCc = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_CC)).split(";");
        message.subject = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_SUBJECT));
        message.date = new Date(cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_DATE)) * 1000);
        message.body = cursor.getString(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_BODY));

        // A stored value above 0 becomes true. The setters run on a fresh object with no listener,
        // so no event fires, and both flags end up non-null.
        message.setRead(cursor.getInt(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_READ)) > 0);
        message.setDeleted(cursor.getInt(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_DELETED)) > 0);

        return message;
    }
}
