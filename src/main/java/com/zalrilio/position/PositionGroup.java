/*
 * Tab group whose onCreate launches the Position activity as its root, keyed by that class's name.
 */
package com.zalrilio.position;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabActivityGroup;

public class PositionGroup extends TabActivityGroup
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Start the root activity within the group
		String id = Position.class.getName();
		Intent intent = new Intent(this, Position.class);
		launchActivity(id, intent);
	}
}
