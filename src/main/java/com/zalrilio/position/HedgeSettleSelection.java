/*
 * Shows a preference screen of products, each entry opening HedgeSettle with client code, market
 * code and product name extras. When the login is active, entries come from a map of usernames to
 * market codes, with a category added before each user's products; otherwise they come from a
 * plain list of market codes for the logged-in user. Each product's name is looked up from its
 * market code.
 */
package com.zalrilio.position;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.zalrilio.trade.NamedItem;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GesturePreference;

import java.util.List;
import java.util.Map;

public class HedgeSettleSelection extends BasePreferenceActivity {

    /**
     * A null username falls back to the login name; the three extra keys are the ones
     * HedgeSettle.onCreate reads.
     */
    private GesturePreference createPreference(String username, int marketCode, String name) {
    
        Intent intent = new Intent(getParent(), HedgeSettle.class);
        intent.putExtra("com.zalrilio.sClientCode",
            username == null ? getAppContext().getLoginInfo().getName() : username);
        intent.putExtra("com.zalrilio.nMarketCode", marketCode);
        intent.putExtra("com.zalrilio.sProduct", name);
        
        return new GesturePreference(this, name, intent);
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // Set first, so the flag is on the intent even when the method returns early below.
        getIntent().putExtra("com.zalrilio.isBackOnSuccess", true);
        
        Map<String, List<Integer>> agentMarketMap =
                (Map<String, List<Integer>>) getIntent()
                    .getSerializableExtra("com.zalrilio.AgentHedgeSettle");

        List<Integer> marketData =
                (List<Integer>) getIntent()
                    .getSerializableExtra("com.zalrilio.ClientHedgeSettle");
        
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        if (getAppContext().getLoginInfo().getActive()) {

            // A missing map returns before setPreferenceScreen, so the screen built here is never
            // shown.
            if (agentMarketMap == null) {
                return;
            }

            for (Map.Entry<String, List<Integer>> entry : agentMarketMap.entrySet()) {
                String username = entry.getKey();
                root.addPreference(createCategory(username));
                for (Integer marketCode : entry.getValue()) {
                    // The display name is looked up by market code alone; the same name becomes
                    // the product extra of the entry.
                    NamedItem item = getAppContext().getState().findProductParam(marketCode);
                    root.addPreference(createPreference(username, marketCode,
                            item.getName()));
                }
            }

        } else {

            // As with the agent map, a missing list returns without setting a screen.
            if (marketData == null) {
                return;
            }

            for (Integer marketCode : marketData) {
                NamedItem item = getAppContext().getState().findProductParam(marketCode);
                root.addPreference(createPreference(null, marketCode,
                        item.getName()));
            }

        }
        
        setPreferenceScreen(root);

    }

}
