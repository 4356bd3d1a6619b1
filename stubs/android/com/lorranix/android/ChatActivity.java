// Stand-in for the app's chat module, which no file holds and no registry serves: the screens of the
// actions "ChatActivity" (ProjectUtil.openChatScreen, from the contact sheet) and "AgentChatActivity"
// (HomeActivity.openAgentChat, the CHAT_LOGIN menu item). No messaging: it shows only whom the chat is
// with, the agent of the listing or brand handed over in AppCache under the extra "chacheParam", else
// the linked agent.
package com.lorranix.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.util.AppCache;

public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("chacheParam");
        Object handed = key != null ? AppCache.getInstance().get(key) : null;
        BrandTheme brand = handed instanceof ListingNode ? ((ListingNode) handed).getSource()
                : handed instanceof BrandTheme ? (BrandTheme) handed : DataProvider.getBrandTheme();
        String agent = brand == null ? null
                : brand.getContactInfo() != null && brand.getContactInfo().getName() != null
                        ? brand.getContactInfo().getName() : brand.getName();
        TextView with = new TextView(this);
        with.setText(agent);
        setContentView(with);
    }
}
