/*
 * Holds one message. The read and deleted flags change only through setters that notify an
 * optional listener, and only when the value differs. MessageListener has empty defaults, so a
 * subclass overrides only the events it needs.
 */
package elvevik.tempmail.data;

import java.util.Date;

public class MailTrashMessageVO {

    public abstract static class MessageListener{
        public void readChange(Boolean oldvalue, Boolean newValue){}
        public void deletedChange(Boolean oldvalue, Boolean newValue){}
    }

    //FIELDS
    public long ID = 0;
    public long accountID;
    public String uid;
    public String[] emailTo;
    public String[] emailCc;
    public String emailFrom = "";
    public String subject;
    public String body = "";
    public Date date;
    public String providerID = "";
    public String providerInfo = "";

    private Boolean mRead;
    public Boolean mDeleted;

    //EVENTS
    public MessageListener listener;

    /**
     * CONSTRUCTOR
     */
    public MailTrashMessageVO(){
    }

    //GETTERS & SETTERS
    public Boolean getRead(){
        return mRead;
    }

    public void setRead(Boolean read){
        // The Boolean objects are compared by reference. Autoboxed true and false are the shared
        // Boolean constants, so setting the same value again fires no event. The first call passes
        // null as the old value.
        if(read != mRead){
            Boolean old = mRead;
            mRead = read;
            if(listener != null){
                listener.readChange(old, mRead);
            }
        }
    }

    public Boolean getDeleted(){
        return mDeleted;
    }

    public void setDeleted(Boolean deleted){
        // This follows the same reference comparison and first-call null rule as setRead.
        if(deleted != mDeleted){
            Boolean old = mDeleted;
            mDeleted = deleted;
            if(listener != null){
                listener.deletedChange(old, mDeleted);
            }
        }
    }
}
