/*
 * Supplies list rows for accounts: each row shows the address, its first character and a delete
 * icon that reports the row's position to a registered listener. Rows are inflated once and then
 * recycled through a holder kept in the view's tag. The position is written onto the delete icon
 * on every bind, so the click handler, attached only at inflation, reads the row currently shown.
 * The adapter keeps the caller's list reference, so changes to that list appear once the caller
 * notifies the adapter.
 */
package elvevik.tempmail.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import elvevik.tempmail.R;
import elvevik.tempmail.data.MailTrashAccountVO;

public class MailTrashAccountAdapter extends BaseAdapter {

    //FIELDS
    private ArrayList<MailTrashAccountVO> mAccounts;
    private LayoutInflater mLayoutInflater;
    private OnDeleteAccountListener onDeleteClickListener;
    private Context context;

    /**
     * CONSTRUCTOR
     *
     */
    public MailTrashAccountAdapter(Context context, ArrayList<MailTrashAccountVO> accounts){
        mLayoutInflater = LayoutInflater.from(context);
        mAccounts = accounts;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the account's database ID, not its position.
        return mAccounts.get(position).ID;
    }

    public void setOnDeleteClickListener(OnDeleteAccountListener listener){
        onDeleteClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.adapter_account, parent, false);
            holder = new ViewHolder();
            holder.emailpro = (TextView) convertView.findViewById(R.id.emailpro);
            holder.tvEmail = (TextView) convertView.findViewById(R.id.msgFrom);
            holder.btDelete = (ImageView) convertView.findViewById(R.id.buttonDelete);
            // The font is loaded only when a new row is inflated; recycled rows keep the typeface
            // set here.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                    "MONTSERRAT-REGULAR_1.OTF");
            holder.tvEmail.setTypeface(typeface);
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
            holder =  (ViewHolder) convertView.getTag();
        }
        // This is re-tagged on every bind so that a recycled icon reports its new position; the
        // click handler unboxes this tag into an int.
        holder.btDelete.setTag(position);
        holder.tvEmail.setText(mAccounts.get(position).emailAddress);
        // Assumes a non-empty address; for example, "abc@x" shows "a".
        char initial = mAccounts.get(position).emailAddress.charAt(0);
        holder.emailpro.setText(""+initial);
        return convertView;
    }

    //HOLDER
    static class ViewHolder{
        ImageView btDelete;
        TextView emailpro;
        TextView tvCount;
        TextView tvEmail;
    }

    //INTERFACE
    public interface OnDeleteAccountListener{
        /**
         * Receives the clicked view and the adapter position of its row.
         */
        public void onClick(View view, int position);
    }
}
