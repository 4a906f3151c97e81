// Stand-in for the 360 SDK's screens; the game brings the real SDK.
// Sign-in (0x101), pay (1025, answers unpaid) and exit (2050), built in code;
// each button answers the callback that Matrix kept and closes the screen.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ContainerActivity extends Activity {
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setRequestedOrientation(intent.getBooleanExtra("screen_orientation", false)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        switch (intent.getIntExtra("function_code", 0)) {
        case 0x101: {
            final EditText account = new EditText(this);
            account.setId(android.R.id.edit);
            account.setHint("account");
            layout.addView(account);
            addButton(android.R.id.button1, "Login", null).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = account.getText().toString();
                    // 令牌由账号生成，空账号没有令牌
                    String data = name.isEmpty() ? "{}" : "{\"access_token\":\""
                            + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) + "\"}";
                    answer("{\"errno\":0,\"data\":" + data + "}");
                }
            });
            addButton(android.R.id.button2, "Close", "{\"errno\":-1}");
        }
            break;
        case 1025: {
            TextView product = new TextView(this);
            product.setText(intent.getStringExtra("product_name") + " " + intent.getStringExtra("amount"));
            layout.addView(product);
            addButton(android.R.id.button1, "Pay", "{\"error_code\":1,\"error_msg\":\"unpaid\"}");
            addButton(android.R.id.button2, "Cancel", "{\"error_code\":-1}");
        }
            break;
        case 2050:
            addButton(android.R.id.button1, "Exit", "{\"which\":2,\"label\":\"Exit\"}");
            addButton(android.R.id.button2, "Back", "{\"which\":0,\"label\":\"Back\"}");
            break;
        default:
            break;
        }
        setContentView(layout);
    }

    private Button addButton(int id, String label, final String result) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(result);
            }
        });
        layout.addView(button);
        return button;
    }

    private void answer(String result) {
        IDispatcherCallback callback = Matrix.takeCallback();
        finish();
        if (callback != null) {
            callback.onFinished(result);
        }
    }
}
