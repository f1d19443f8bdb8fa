package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.inbox.InboxAdapter;
import app.model.InboxMessage;
import utils.BibleUtils;

/** The inbox: the messages of the Realtime Database node "inbox", newest first (InboxAdapter shows and opens them). */
public class InboxMainActivity extends AppCompatActivity {

    private RecyclerView list;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int mode = getSharedPreferences("Options", MODE_PRIVATE).getInt("modo", 0);
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list = findViewById(R.id.inbox_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        emptyText = findViewById(R.id.inbox_empty);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, so a message read meanwhile shows as read.
        FirebaseDatabase.getInstance().getReference("inbox").orderByChild("aatimep")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<InboxMessage> messages = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            InboxMessage message = child.getValue(InboxMessage.class);
                            message.key = child.getKey();
                            messages.add(message);
                        }
                        Collections.reverse(messages);
                        list.setAdapter(new InboxAdapter(messages, InboxMainActivity.this));
                        emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
