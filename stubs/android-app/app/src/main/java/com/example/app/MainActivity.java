package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Load");
        button.setOnClickListener(view -> new Thread(() -> load("http://127.0.0.1:8080/")).start());
        setContentView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SampleFragment()).commit();
    }

    int load(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }
}
