/*
 * Holds one temporary account in memory with its messages and validity window. startDate defaults
 * to the creation time; endDate must be set before isExpired or storing.
 */
package elvevik.tempmail.data;

import java.util.ArrayList;
import java.util.Date;

public class MailTrashAccountVO {

    //FIELDS
    public long ID;
    public String emailAddress = "";
    public Boolean isDirty = false;
    public ArrayList<MailTrashMessageVO> messages;
    public String providerID = "";
    public String providerInfo = "";
    public Date startDate;
    public Date endDate;

    /**
     * CONSTRUCTOR
     */
    public MailTrashAccountVO(){
        messages = new ArrayList<MailTrashMessageVO>();
        startDate = new Date();
    }

    /**
     * Counts messages not flagged deleted, matching what the message adapter shows.
     */
    public int getMailsCount(){
        int count = 0;
        for(MailTrashMessageVO message : messages){
            if(!message.getDeleted()){
                count++;
            }
        }
        return count;
    }

    public Boolean isExpired(){
        // An endDate equal to the current instant already counts as expired.
        return endDate.compareTo(new Date()) <= 0;
    }
}
