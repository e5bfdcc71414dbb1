/*
 * Lists support tickets with their id, subject, date and a state label. A ticket gets a red alert
 * icon when it holds an unseen reply from the app.
 */
package net.veldanex.ersseli.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Ticket;

public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.MyViewHolder> {

    private List<Ticket> ticketList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public TextView ticketId, ticketTitle, date, state;
        public ImageView icon;

        public MyViewHolder(View view) {
            super(view);
            ticketId = view.findViewById(R.id.ticket_id);
            ticketTitle = view.findViewById(R.id.ticket_title);
            date = view.findViewById(R.id.date_picker);
            state = view.findViewById(R.id.ticket_state);
            icon = view.findViewById(R.id.icon);
        }
    }


    public SupportAdapter(List<Ticket> rTicketList, Context context) {
        this.ticketList = rTicketList;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_support, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Ticket mTicket = ticketList.get(position);

        // Prefixes the id with "#", e.g. id 15 shows "#15".
        holder.ticketId.setText("#" + String.valueOf(mTicket.getId()));
        holder.ticketTitle.setText(mTicket.getSubject());
        holder.date.setText(mTicket.getDate());
        // The state is an index into the ticket_state string array, e.g. state 0 shows its first
        // entry; a state outside the array throws ArrayIndexOutOfBoundsException.
        holder.state.setText(mContext.getResources().getStringArray(R.array.ticket_state)[mTicket.getState()]);

        // check if there are new replays; a recycled row may still show the alert of another ticket
        holder.icon.setBackgroundResource(0);
        getTicketReplies(mTicket, holder.icon);
        
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    /**
     * Sets the red alert background if any reply is both unseen and has no user, which means it
     * came from the app. The loop keeps going after a match, which only sets the same drawable
     * again. With no such reply, including an empty reply list, the icon keeps the background
     * cleared in onBindViewHolder.
     */
    private void getTicketReplies(Ticket mTicket, ImageView img) {
        for(int i = 0; i < mTicket.getReplays().size(); i++) {
            if(mTicket.getReplays().get(i).getSeen() == 0 && mTicket.getReplays().get(i).getUser() == null) {
                img.setBackgroundResource(R.drawable.ic_notifications_active_red);
            }
        }
    }

}
