/*
 * Shows a vertical list of gender identity terms, each row a header with its explanation.
 * onCreateView reads two string arrays, builds the inner adapter and attaches it with a linear
 * layout manager. The adapter takes its row count from the header array. Each row's texts come
 * from fixed string resources chosen by position, not from the entries of the arrays.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;

public class IdentityDetailFragment extends BaseFragment
{
    /**
     * Only its length is read here; it sets how many rows the list has.
     */
    private String[] identityHeaderArray;
    private String[] identityInfoArray;
    private RecyclerView identityRecyclerView;
    private IdentityDetailAdapter identityDetailAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_identity_detail, null);


        identityRecyclerView = (RecyclerView)root.findViewById(R.id.identity_container);

        // Both arrays are read before the adapter is attached, since getItemCount reads
        // identityHeaderArray as soon as the list lays out.
        identityHeaderArray = LPApplication.getInstance().getResources().getStringArray(R.array.identity_detail_header);
        identityInfoArray = LPApplication.getInstance().getResources().getStringArray(R.array.identity_detail_info);

        identityDetailAdapter = new IdentityDetailAdapter();
        identityRecyclerView.setAdapter(identityDetailAdapter);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so
        // item changes need not resize it.
        identityRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        identityRecyclerView.setLayoutManager(layoutManager);

        return root;
    }

    @Override
    public void cleanUp()
    {
    }

    /**
     * An inner, non-static class, because it reads the fragment's header array, its activity and
     * its getString.
     */
    private class IdentityDetailAdapter extends RecyclerView.Adapter<IdentityDetailAdapter.ViewHolder>
    {
        private final LayoutInflater mInflater;


        /**
         * Holds the two text views of one row so onBindViewHolder can set them without looking
         * them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView identityheader;
            public TextView identityinfo;

            public ViewHolder(final View view)
            {
                super(view);
                identityheader = (TextView) view.findViewById(R.id.identity_detail_header);
                identityinfo = (TextView) view.findViewById(R.id.identity_detail_info);
            }
        }


        /**
         * Uses getActivity(), so it must be built while the fragment is attached; onCreateView
         * builds it at that time.
         */
        public IdentityDetailAdapter()
        {
            mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getItemCount()
        {
            // The list has one row per header entry. If the array holds more than 13 entries, rows
            // past position 12 get no texts from onBindViewHolder.
            return identityHeaderArray.length;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            // With attachToRoot false, the parent supplies the layout params and the RecyclerView
            // adds the row itself.
            final View view = mInflater.inflate(R.layout.view_identity_detail_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids equal positions, so an id says nothing about a row beyond its place in the list.
            return position;
        }

        /**
         * Maps positions 0 to 12 onto thirteen pairs of header and explanation resources in a
         * fixed order. Reordering identity_detail_header does not move these texts, so the row
         * count and this mapping must be kept in step by hand. Any other position sets neither
         * view, and a reused holder then keeps the texts from its last binding.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {

                if (position == 0)
                {
                    // getString resolves against the fragment's resources, so binding also needs
                    // the fragment attached.
                    holder.identityheader.setText(getString(R.string.str_identity_detail_header_agender));
                    holder.identityinfo.setText(getString(R.string.str_identity_detail_info_agender));

                }
                else
                {
                    if (position == 1)
                    {
                        holder.identityheader.setText(getString(R.string.str_identity_detail_header_bigender));
                        holder.identityinfo.setText(getString(R.string.str_identity_detail_info_Bigender));
                    }
                    else
                    {
                        if (position == 2)
                        {
                            holder.identityheader.setText(getString(R.string.str_identity_detail_header_demigender));
                            holder.identityinfo.setText(getString(R.string.str_identity_detail_info_demigender));
                        }
                        else
                        {
                            if (position == 3)
                            {
                                // The FtM entry sits at position 3 and the MtF entry at position
                                // 8; they are separate branches, not neighbours.
                                holder.identityheader.setText(getString(R.string.str_identity_detail_header_FtM_transgender));
                                holder.identityinfo.setText(getString(R.string.str_identity_detail_info_FtM_transgender));
                            }
                            else
                            {
                                if (position == 4)
                                {
                                    holder.identityheader.setText(getString(R.string.str_identity_detail_header_gender_fluid));
                                    holder.identityinfo.setText(getString(R.string.str_identity_detail_info_gender_fluid));
                                }
                                else
                                {
                                    if (position == 5)
                                    {
                                        holder.identityheader.setText(getString(R.string.str_identity_detail_header_genderqueer));
                                        holder.identityinfo.setText(getString(R.string.str_identity_detail_info_genderqueer));
                                    }
                                    else
                                    {
                                        if (position == 6)
                                        {
                                            holder.identityheader.setText(getString(R.string.str_identity_detail_header_gender_questioning));
                                            holder.identityinfo.setText(getString(R.string.str_identity_detail_info_gender_questioning));
                                        }
                                        else
                                        {
                                            if (position == 7)
                                            {
                                                holder.identityheader.setText(getString(R.string.str_identity_detail_header_intersex));
                                                holder.identityinfo.setText(getString(R.string.str_identity_detail_info_intersex));
                                            }
                                            else
                                            {
                                                if (position == 8)
                                                {

                                                    holder.identityheader.setText(getString(R.string.str_identity_detail_header_MtF_transgender));
                                                    holder.identityinfo.setText(getString(R.string.str_identity_detail_info_MtF_transgender));
                                                }
                                                else
                                                {
                                                    if (position == 9)
                                                    {
                                                        holder.identityheader.setText(getString(R.string.str_identity_detail_header_neutrois));
                                                        holder.identityinfo.setText(getString(R.string.str_identity_detail_info_neutrois));
                                                    }
                                                    else
                                                    {
                                                        // From position 10 onward the same
                                                        // one-branch-per-row pattern continues in a more
                                                        // compact style.
                                                        if (position == 10) {
                                                            holder.identityheader.setText(getString(R.string.str_identity_detail_header_non_binary));
                                                            holder.identityinfo.setText(getString(R.string.str_identity_detail_info_non_binary));
                                                        }
                                                        else {
                                                            if (position == 11) {
                                                                holder.identityheader.setText(getString(R.string.str_identity_detail_header_pangender));
                                                                holder.identityinfo.setText(getString(R.string.str_identity_detail_info_pangender));
                                                            }
                                                            else {
                                                                if (position == 12) {
                                                                    // Position 12 is the last one mapped; any higher
                                                                    // position falls through every branch.
                                                                    holder.identityheader.setText(getString(R.string.str_identity_detail_header_third_gender));
                                                                    holder.identityinfo.setText(getString(R.string.str_identity_detail_info_third_gender));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
