package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_ra.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.bible.ui.PersonAdapter;
import app.telnolor.EventsMapFragment;
import app.telnolor.TelnoLorFragment;
import app.model.EventData;
import app.model.EventListItem;
import utils.BibleUtils;

/**
 * Churches and events: tabs with the signed-in user's events (users/<uid>/eventos; a tap opens the event), the churches
 * near the user (TelnoLorFragment) and the events near the user (EventsMapFragment); menu "new event".
 */
public class MainIgrejasActivity extends AppCompatActivity {

    private final List<EventListItem> items = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private PersonAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("Options", MODE_PRIVATE);
        int mode = prefs.getInt("modo", 0);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_igrejas);
        emptyView = findViewById(R.id.emptyView);
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PersonAdapter(items, this, (view, position) ->
                startActivity(new Intent(this, ShowEventActivity.class).putExtra("id", keys.get(position))));
        list.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            emptyView.setText(R.string.event_login);
            return;
        }
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        database.child("users").child(user.getUid()).child("eventos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot own : snapshot.getChildren()) loadEvent(database, own.getKey());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void showTab(int position) {
        findViewById(R.id.mapa_container).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        if (position > 0) getSupportFragmentManager().beginTransaction()
                .replace(R.id.mapa_container, position == 1 ? new TelnoLorFragment() : new EventsMapFragment()).commitNow();
    }

    private void loadEvent(DatabaseReference database, String key) {
        database.child("eventos").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                EventData event = snapshot.getValue(EventData.class);
                if (event == null) return;
                keys.add(key);
                items.add(new EventListItem(event.nome, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(new Date(event.dataini)), R.drawable.ic_event_black_24dp, event.place_name, event.endereco));
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_igrejas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.novo_evento) {
            startActivity(new Intent(this, AddEventActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
