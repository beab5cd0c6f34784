package com.fendezo.app.plugin.acc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fendezo.app.GTApp;

/**
 * Activity that only forwards the delivered intent to the registered "WeChat" module and then
 * closes at once.
 */
public class WXCallBack extends Activity {
	private WeChat m_WeChat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(m_WeChat ==null) {
            m_WeChat = (WeChat) GTApp.getInstance().findModule("WeChat");
        }
        m_WeChat.handleIntent(getIntent());
        finish();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() in step with the redelivered intent.
		setIntent(intent);
        m_WeChat.handleIntent(intent);
         finish();
	}
	
}
