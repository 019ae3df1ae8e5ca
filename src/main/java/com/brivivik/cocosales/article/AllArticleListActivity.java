/*
 * Lists all articles in a fragment beside a sliding drawer that holds an indexed list of article
 * families. Picking a family labels the drawer handle, stores the family in Data.Families as the
 * current filter, and closes the drawer. Picking an article opens ArticleDetailActivity with that
 * article's record. The activity's intent extras are handed on as arguments to the article list
 * fragment when it is attached.
 */
package com.brivivik.cocosales.article;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.FamilyIndexableAdapter;
import com.brivivik.cocosales.components.IndexableListView;
import com.brivivik.cocosales.components.activity.CocoFragmentActivity;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.util.Utils;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class AllArticleListActivity extends CocoFragmentActivity
        implements AllArticleListFragment.Callbacks,FamilyListFragment.Callbacks {

    private boolean mTwoPane;
    protected SharedPreferences prefs;
    /**
     * Follows the drawer's open state through the open and close listeners below.
     */
    protected boolean sliderOpened = false;
    protected SlidingDrawer slidingDrawer;
    protected static boolean modo_pp;
    protected IndexableListView listFamilies;
    protected AllArticleListFragment articleListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_article_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        articleListFragment = (AllArticleListFragment)getSupportFragmentManager().findFragmentById(R.id.all_article_list);
        slidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);

        if (slidingDrawer != null){
            slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    // The drawer takes clicks only while open.
                    slidingDrawer.setClickable(true);
                    sliderOpened = true;
                }
            });
            slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed() {
                    slidingDrawer.setClickable(false);
                    sliderOpened = false;
                }
            });
        }

        listFamilies = (IndexableListView) findViewById(R.id.list_families);

        if (listFamilies != null) {


            // The family descriptions are sorted in place and cleaned before display.
            List<String> familyList = Data.Families.getFamilyDescriptions();

            Collections.sort(familyList);

            // removeAll drops every empty description, not just the first.
            familyList.removeAll(Collections.singleton(""));
            // Inserted after sorting so the "all" entry stays at the top whatever its text.
            familyList.add(0,getResources().getString(R.string.family_all));

            FamilyIndexableAdapter adapter = new FamilyIndexableAdapter(this, android.R.layout.simple_list_item_1,
                    familyList);

            listFamilies.setAdapter(adapter);

            listFamilies.setFastScrollEnabled(true);
            listFamilies.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String familyLabel = ((TextView)view).getText().toString();
                    // The handle text is the family prefix plus the label, passed through
                    // Utils.transformTextVertical.
                    String familyText = Utils.transformTextVertical(getResources().getString(R.string.family_text)+familyLabel);

                    // The drawer's handle view is cast to Button, so its text can be set.
                    Button slidingDrawerStart = (Button) slidingDrawer.getHandle();

                    slidingDrawerStart.setText(familyText);
                    // The "all" label, compared ignoring case, is stored as null, meaning no
                    // family filter.
                    Data.Families.setCurrentFamily(getResources().getString(R.string.family_all).equalsIgnoreCase(familyLabel)? null: familyLabel);

                    // Simulates a tap on the handle so the drawer toggles shut once a family is
                    // chosen.
                    slidingDrawer.getHandle().performClick();

                }
            });

        }


    }

    @Override
    public void onItemSelected(Bundle elemento) {

        for (Fragment f : getActiveFragments()) {
        }

        // In single-pane mode the Hashtable stored under "record" in the bundle is passed to the
        // detail activity under the same key.
        if (!mTwoPane) {
            // In single-pane mode, simply start the detail activity
            // for the selected record.
            Intent detailIntent = new Intent(this, ArticleDetailActivity.class);
            detailIntent.putExtra("record",(Hashtable)elemento.get("record"));
            startActivity(detailIntent);
        }

    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof AllArticleListFragment) {
            // Runs as the fragment attaches, so the fragment gets this activity's launch extras as
            // arguments.
            fragment.setArguments(getIntent().getExtras());
        }
        super.onAttachFragment(fragment);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow behaves like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
