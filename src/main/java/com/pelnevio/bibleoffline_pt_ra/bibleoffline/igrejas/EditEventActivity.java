package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.model.EventData;

/** The owner's edit of an event (extra "key"): the add-event form filled from eventos/<key> and saved under that key. */
public class EditEventActivity extends AddEventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventKey = getIntent().getStringExtra("key");
        FirebaseDatabase.getInstance().getReference().child("eventos").child(eventKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        EventData event = snapshot.getValue(EventData.class);
                        if (event != null) fill(event);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    private void fill(EventData event) {
        nameInput.setText(event.nome);
        descriptionInput.setText(event.desc);
        churchInput.setText(event.place_name);
        addressInput.setText(event.endereco);
        SimpleDateFormat label = new SimpleDateFormat("EEE, MMM dd HH:mm - yyyy");
        startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(event.dataini);
        startDateLabel.setText(label.format(startCalendar.getTime()));
        endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(event.datafim);
        endDateLabel.setText(label.format(endCalendar.getTime()));
        if (event.freq != null) frequencySpinner.setSelection(event.freq);
        if (event.url_image != null && !event.url_image.isEmpty()) downloadUri = Uri.parse(event.url_image);
    }
}
