/*
 * Lets the user name a new channel and create it once the name is non-empty. Creating writes the
 * channel under "channels" with a generated key, records that the current user follows it, and
 * opens the party screen for it, closing this form.
 */
package com.lanvavik.pp.channels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.firebase.client.Firebase;
import com.lanvavik.pp.R;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.party.PartyActivity;

import java.util.HashMap;
import java.util.Map;

public class CreateChannelActivity extends Activity implements TextWatcher {

    private EditText mEditText;
    private View mCheckButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.create_channel);

        mEditText = (EditText) findViewById(R.id.create_channel_edittext_name);
        mEditText.addTextChangedListener(this);

        mCheckButton = findViewById(R.id.create_channel_imageview_done);

        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChannel();
            }
        });
    }

    private void createChannel() {
        String name = mEditText.getText().toString();
        Firebase channels = FirebaseUtils.getFirebase("channels");
        Map<String, Object> values = new HashMap<>();
        // A single timestamp is used for created_at, updated_at and the user's follow entry, so
        // all three hold the same value.
        long time = System.currentTimeMillis();
        values.put("created_at", time);
        values.put("created_by", FirebaseUtils.getUserId());
        values.put("name", name);
        values.put("updated_at", time);

        // Create new channel
        Firebase newNode = channels.push();
        // push() makes a new unique child key, and getKey below returns it for the follow path and
        // the intent extras; no completion listener is given, so the code moves on without waiting
        // for the write.
        newNode.setValue(values);
        String channelId = newNode.getKey();

        // Set user to follow it
        Firebase userChannel = FirebaseUtils.getFirebase("users/" + FirebaseUtils.getUserId() +
                "/channels/" + channelId);
        // The follow entry is stored at users/<uid>/channels/<channelId>, with the creation
        // timestamp as its value.
        userChannel.setValue(time);

        // Enter the party
        Intent i = new Intent(getApplicationContext(), PartyActivity.class);
        i.putExtra("channel_id", channelId);
        i.putExtra("channel_name", name);
        startActivity(i);
        // Finishing here drops the form from the back stack, so leaving the party does not return
        // to it.
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enables the done button only for a non-empty name; for example, deleting the last
        // character makes the length 0 and disables it.
        mCheckButton.setEnabled(s.length() > 0);
    }
}
