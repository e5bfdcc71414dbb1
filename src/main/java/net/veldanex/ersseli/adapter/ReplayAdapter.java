/*
 * Shows the replies of a support ticket and marks each one as coming from the app or from a named
 * user. Binding an unseen reply sends a PUT through the adapter's own Volley queue that marks the
 * whole ticket as seen. A successful response sets RESULT_OK on the hosting activity so the screen
 * that started it can reload. Each request carries the stored username and session token as form
 * parameters.
 */
package net.veldanex.ersseli.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Replay;

public class ReplayAdapter extends RecyclerView.Adapter<ReplayAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * Activity whose result is set to RESULT_OK once the server confirms a ticket as seen.
     */
    private Activity activity;
    private PrefManager prefManager;
    private RequestQueue requestQueue;

    private List<Replay> replayList;

    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public TextView from, date, content;
        public View fromUser, fromSystem;

        public MyViewHolder(View view) {
            super(view);
            from = view.findViewById(R.id.from);
            date = view.findViewById(R.id.date);
            content = view.findViewById(R.id.content);
            fromUser = view.findViewById(R.id.from_user);
            fromSystem = view.findViewById(R.id.from_sys);
        }
    }


    public ReplayAdapter(List<Replay> rReplayList, Context context, Activity rActivity) {
        this.replayList = rReplayList;
        mContext = context;
        activity = rActivity;
        prefManager = new PrefManager(mContext);
        // One queue per adapter, created here and shared by every setAsSeen call.
        requestQueue = Volley.newRequestQueue(mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_replay, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Replay mReplay = replayList.get(position);

        // A reply with no user came from the app itself, so it gets the app name and the system
        // marker; otherwise it shows the author's name and the user marker.
        if(mReplay.getUser() == null) {
            holder.from.setText(mContext.getString(R.string.app_name));
            holder.fromSystem.setVisibility(View.VISIBLE);
            holder.fromUser.setVisibility(View.GONE);
        } else {
            holder.fromUser.setVisibility(View.VISIBLE);
            holder.fromSystem.setVisibility(View.GONE);
            holder.from.setText(mReplay.getUser().getName());
        }

        holder.date.setText(mReplay.getDate());
        
        holder.content.setText(mReplay.getMessage());

        // The reply's seen flag is not changed here, so every bind of an unseen row, including
        // after scrolling back to it, queues another request for the same ticket.
        if(mReplay.getSeen() == 0) {
            setAsSeen(mReplay.getTicket());
        }

    }

    /**
     * Marks the whole ticket as seen with a PUT to set_ticket_as_seen/<ticketId>, e.g. ticket 7
     * goes to ".../set_ticket_as_seen/7". All calls share the adapter's Volley queue.
     */
    private void setAsSeen(final int ticketId) {
        // send request to server
        String url = mContext.getString(R.string.server_host_api) + "set_ticket_as_seen" + "/" + ticketId;
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // updating parent UI
                        activity.setResult(Activity.RESULT_OK);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Volley sends these pairs as the form-encoded body of the PUT.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // session credentials
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                return params;
            }
        };
        // disabling caching this request
        stringRequest.setShouldCache(false);
        // adding our request to the queue
        requestQueue.add(stringRequest);
    }


    @Override
    public int getItemCount() {
        return replayList.size();
    }

}
