/*
 * Lists the user's saved inputs and opens InputDetailsActivity to view or add one. loadInputs
 * reads TorleviaApp.loadInput for the user in the "ID" preference, turns each entry's title, value
 * and key into a ChoiceItem, and binds the list through ChoiceAdapter. Tapping a row sends those
 * three values with isAdd false; the floating button sends only isAdd true. loadInputs runs in
 * onCreate and again in every onResume, so changes made in the details screen appear on return.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlevia.pay.views.AppHeadTextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import utils.LanguageHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import choices.ChoiceItem;
import choices.ChoiceAdapter;

public class MyInputsActivity extends AppCompatActivity {
    ListView inputsListView;
    /**
     * Rebuilt on each loadInputs call; the click handler indexes it by row position, so it must
     * stay the same list the adapter was given.
     */
    ArrayList inputItems;

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // For Arabic the navigation icon becomes a right-pointing chevron.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar has already
        // run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The default title is hidden, and this inflated view carries the screen title instead.
        View viewActionBar = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        AppHeadTextView abt = (AppHeadTextView) viewActionBar.findViewById(R.id.actiontitle);
        abt.setText(getString(R.string.myInputs));
        getSupportActionBar().setCustomView(viewActionBar);
        inputsListView = findViewById(R.id.inputs);
        // onResume also calls loadInputs right after onCreate, so on first start the list is built
        // twice.
        loadInputs();
        FloatingActionButton addinput = findViewById(R.id.addinput);
        addinput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyInputsActivity.this, InputDetailsActivity.class).putExtra("isAdd", true));
            }
        });
    }

    private void loadInputs() {
        inputItems = new ArrayList();
        JSONObject inputsJson = TorleviaApp.loadInput(TorleviaApp.getPref("ID", this), MyInputsActivity.this);
        Iterator<String> itr = inputsJson.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                // An entry without a title or value throws here and is left out of the list; the
                // other entries still load.
                JSONObject inputJson = inputsJson.getJSONObject(key);
                ChoiceItem choiceItem = new ChoiceItem();
                choiceItem.title = inputJson.getString("title");
                choiceItem.value = inputJson.getString("value");
                choiceItem.key = key;
                inputItems.add(choiceItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ChoiceAdapter inputAdapter = new ChoiceAdapter(MyInputsActivity.this, inputItems);
        inputsListView.setAdapter(inputAdapter);
        inputsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent in = new Intent(MyInputsActivity.this, InputDetailsActivity.class);
                in.putExtra("title", ((ChoiceItem) inputItems.get(i)).title);
                in.putExtra("value", ((ChoiceItem) inputItems.get(i)).value);
                in.putExtra("key", ((ChoiceItem) inputItems.get(i)).key);
                in.putExtra("isAdd", false);
                startActivity(in);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        loadInputs();
    }
}
