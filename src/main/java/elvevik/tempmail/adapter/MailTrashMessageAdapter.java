/*
 * Shows the messages of one account that are not flagged deleted, in the order of the account's
 * list. Instead of holding a list passed in, it rebuilds a filtered copy from account.messages on
 * every notifyDataSetChanged and caches the size. After a flag changes or messages are added,
 * callers must call reset or notifyDataSetChanged before counts and positions match the account
 * again. Rows are recycled through a holder, the delete icon reports its row's position to the
 * listener, and unread senders are shown in bold.
 */
package elvevik.tempmail.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import elvevik.tempmail.MailTrashUtils;
import elvevik.tempmail.R;
import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;

public class MailTrashMessageAdapter extends BaseAdapter {

    //FIELDS
    private ArrayList<MailTrashMessageVO> mMessages;
    private LayoutInflater mLayoutInflater;
    /**
     * If this is null, the rebuilt list stays empty, so the adapter shows no rows.
     */
    private MailTrashAccountVO mAccount = null;
    private OnDeleteMessageListener onDeleteClickListener;

    /**
     * This is the count from the last rebuild; getCount returns it instead of asking the list.
     */
    private int mSize = 0;

    public Context mContext;

    //ctor
    public MailTrashMessageAdapter(Context context, MailTrashAccountVO account){
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        mAccount = account;
        mMessages = new ArrayList<MailTrashMessageVO>();
        // reset only triggers the rebuild, so construction fills the list from the account
        // straight away.
        reset();
    }

    public void reset(){
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The deleted flag is unboxed, so every message needs it set, as the repository's loader
        // does. Example: three messages with the second flagged deleted give two rows, at
        // positions 0 and 1.
        mMessages = new ArrayList<MailTrashMessageVO>();
        if(mAccount != null){
            for(MailTrashMessageVO m : mAccount.messages){
                if(!m.getDeleted()){
                    mMessages.add(m);
                }
            }
        }
        mSize = mMessages.size();

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when there are no rows; a non-empty list still throws on an
        // out-of-range position.
        return getCount() > 0 ? mMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return getCount() > 0 ? mMessages.get(position).ID : 0;
    }

    public void setOnDeleteClickListener(OnDeleteMessageListener listener){
        onDeleteClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.adapter_message, parent, false);

            holder = new ViewHolder();
            holder.tvSubject = (TextView) convertView.findViewById(R.id.msgSubject);
            holder.tvDate = (TextView) convertView.findViewById(R.id.msgDate);
            holder.btDelete = (ImageView) convertView.findViewById(R.id.buttonDelete);
                holder.tvFrom = (TextView) convertView.findViewById(R.id.msgFrom);
                // The colour is applied once per inflation and survives recycling.
                holder.tvFrom.setTextColor(mContext.getResources().getColor(R.color.cardview_dark_background));



            holder.emailpro = (TextView) convertView.findViewById(R.id.emailpro);
            Typeface typeface = Typeface.createFromAsset(this.mContext.getAssets(),
                    "MONTSERRAT-REGULAR_1.OTF");
            // The font is set at inflation; the bind step later derives bold or normal from
            // whatever typeface the view then carries.
            holder.tvFrom.setTypeface(typeface);



            holder.btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onDeleteClickListener != null){
                        onDeleteClickListener.onClick(view, (int) view.getTag());
                    }
                }
            });

            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        // With no account, nothing is rebound, and a recycled row keeps its previous content.
        if(mAccount != null){
            MailTrashMessageVO message = (MailTrashMessageVO)getItem(position);
            if(message != null)
            {
                holder.tvFrom.setText(message.emailFrom);
                // Assumes a non-empty sender; for example, "news@x" shows "n".
                char initial = message.emailFrom.charAt(0);
                holder.emailpro.setText(""+initial);
                // The subject is parsed as HTML, so an entity such as "&amp;" displays as "&".
                holder.tvSubject.setText(Html.fromHtml(message.subject));

                String dateText = "";
                // A message from today shows only its time, and an older one only its date, both
                // in the device's locale format.
                if(MailTrashUtils.isDateToday(message.date)){
                    dateText = DateFormat.getTimeFormat(mContext).format(message.date);
                } else{
                    dateText = DateFormat.getDateFormat(mContext).format(message.date);
                }
                holder.tvDate.setText(dateText);

                holder.btDelete.setTag(position);
                if(message.getRead()){
                    // A recycled row may carry a bold typeface from an unread message. Passing
                    // NORMAL to setTypeface alone keeps a typeface that is already bold, so a
                    // normal variant is created first. The read flag is unboxed and must be set.
                    holder.tvFrom.setTypeface(Typeface.create(holder.tvFrom.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                } else{
                    holder.tvFrom.setTypeface(holder.tvFrom.getTypeface(), Typeface.BOLD);
                }
            }
        }

        return convertView;
    }

    static class ViewHolder{
        public TextView tvFrom;
        public TextView emailpro;
        public TextView tvSubject;
        public TextView tvDate;
        public ImageView btDelete;
    }
    //INTERFACE
    public interface OnDeleteMessageListener{
        public void onClick(View view, int position);
    }
}
