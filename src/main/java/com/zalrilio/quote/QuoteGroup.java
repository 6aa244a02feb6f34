/*
 * Hosts the quote screen as a tab activity group, launching Quote as its first child activity when
 * created.
 */
package com.zalrilio.quote;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabActivityGroup;

public class QuoteGroup extends TabActivityGroup {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        launchActivity(Quote.class.getName(),
                new Intent(this, Quote.class));
    }
}
