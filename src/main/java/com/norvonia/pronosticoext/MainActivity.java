package com.norvonia.pronosticoext;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by the launcher, by every widget tap and by every notification. It starts Servicio and,
 * for a news notification, opens the address it carries in "url".
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, Servicio.class));

        String url = getIntent().getStringExtra("url");
        if (url != null)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
