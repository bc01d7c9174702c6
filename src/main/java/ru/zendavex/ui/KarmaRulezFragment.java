/*
 * Shows the karma rules as a vertical list of chapters, each with a logo, a title and body text.
 * onCreateView only inflates the layout. onViewCreated reads the title and chapter string arrays
 * and hands them to KarmaAdapter. While a row is bound, its chapter text passes through
 * replaceKarmaValues, which fills §name§ placeholders from the rulezconst object in
 * LPApplication.constantDictionary. onResume restyles the host activity's action bar and pads its
 * content frame below it.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wonder.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

public class KarmaRulezFragment extends BaseFragment {
    private String[] karmaRulezChapterTitles;
    private String[] karmaRulezChapters;
    private RecyclerView karmaRecyclerView;
    private TextView[] dots;
    private int[] slideLayouts;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent; the views inside are looked up later in onViewCreated.
        root = inflater.inflate(R.layout.fragment_karma_rulez, null);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The two arrays are index-aligned: position n shows title n with chapter n. The chapters
        // array therefore needs at least as many entries as the titles array.
        karmaRulezChapterTitles = getResources().getStringArray(R.array.karma_rulez_chapter_titles);
        karmaRulezChapters = getResources().getStringArray(R.array.karma_rulez_chapters);

        karmaRecyclerView = root.findViewById(R.id.karma_view);
        karmaRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext());
        karmaRecyclerView.setLayoutManager(layoutManager);

        KarmaAdapter karmaAdapter = new KarmaAdapter(karmaRulezChapterTitles, karmaRulezChapters);
        karmaRecyclerView.setAdapter(karmaAdapter);
    }

    @Override
    public String getActionBarTitle()
    {

        if (getActivity() != null)
        {
            // The karma-laws title is returned only while attached, since getString needs the
            // fragment's resources; otherwise null.
            return getString(R.string.str_neeed_more_karma_karma_laws);
        }
        return null;
    }

    public class KarmaAdapter extends RecyclerView.Adapter<KarmaAdapter.KarmaViewHolder> {
        private String[] karmaRulezChapterTitles;
        private String[] karmaRulezChapters;

        public class KarmaViewHolder extends RecyclerView.ViewHolder
        {
            ImageView karmaLogo;
            TextView karmaChapterTitle;
            TextView karmaChapter;

            public KarmaViewHolder(final View view)
            {
                super(view);
                karmaLogo = (ImageView)view.findViewById(R.id.karma_rulez_chapter_logo);
                karmaChapterTitle = (TextView) view.findViewById(R.id.karma_rulez_chapter_title);
                karmaChapter = (TextView) view.findViewById(R.id.karma_rulez_chapter);
            }
        }

        public KarmaAdapter(String[] karmaRulezChapterTitles, String[] karmaRulezChapters)
        {
            this.karmaRulezChapterTitles = karmaRulezChapterTitles;
            this.karmaRulezChapters = karmaRulezChapters;
        }

        @Override
        public KarmaAdapter.KarmaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View karmaView = inflater.inflate(R.layout.view_karma_rulez_page, parent, false);

            return new KarmaViewHolder(karmaView);

        }

        @Override
        public void onBindViewHolder(KarmaAdapter.KarmaViewHolder holder, int position) {
            // The logo is found by name, karma_rulez_logo_ plus the position; position 2, for
            // example, uses karma_rulez_logo_2. A drawable must exist for each row, because the
            // next line tints what was just set.
            holder.karmaLogo.setImageResource(getResources().getIdentifier("karma_rulez_logo_"+position, "drawable",
                    getResources().getString(R.string.package_name_for_resources)));
            // Tints the logo with the color for the current user's type.
            DrawableCompat.setTint(holder.karmaLogo.getDrawable(), LPApplication.getInstance().getUserTypeColor());
            holder.karmaChapterTitle.setText(karmaRulezChapterTitles[position]);
            holder.karmaChapter.setText(replaceKarmaValues(karmaRulezChapters[position]));
        }

        @Override
        public int getItemCount() {
            // The row count follows the titles array alone.
            return karmaRulezChapterTitles.length;
        }
    }

    @Override
    public void cleanUp()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setupActionBar();
    }

    /**
     * Returns text with every §key§ replaced by that key's value from rulezconst. Example:
     * rulezconst {"min": 10} turns "need §min§ karma" into "need 10 karma". With no dictionary or
     * no rulezconst object, the text comes back unchanged. Keys that do not appear in the text
     * change nothing.
     */
    private String replaceKarmaValues(String text)
    {
        String ret = text;

        if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("rulezconst"))
        {
            JSONObject rc = LPApplication.constantDictionary.optJSONObject("rulezconst");

            if (rc != null)
            {
                JSONArray rcNames = rc.names();
                if (rcNames != null)
                {
                    for (int i = 0; i < rcNames.length(); i++)
                    {
                        String k = rcNames.optString(i);
                        // Empty names are skipped, so a bare §§ pair is never replaced.
                        if (k == null || k.isEmpty()) continue;

                        // Key and value are taken literally, so $ and \ in them are plain text.
                        ret = ret.replace("§" + k + "§", rc.optString(rcNames.optString(i)));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Shows the action bar with a back arrow, pink background and black title, and hides
     * crushesAndLightning and the bottom menu. It pads the content frame's top by the action bar
     * height plus, from KitKat on, the status bar height; for example, 168 px plus 72 px gives 240
     * px. Before KitKat only the action bar height is used.
     */
    private void setupActionBar()
    {
        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        int statusBarOffsetPx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0;
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + statusBarOffsetPx, 0, 0);

        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null)
        {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        getActivity().supportInvalidateOptionsMenu();
    }
}
