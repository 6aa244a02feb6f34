/*
 * Builds the study menu for a chart. It has an Add category with one row per default study from
 * the StudyManager, plus Edit and Delete categories when the manager already holds studies. Each
 * row carries a study, a Runnable or an Intent, and onPreferenceTreeClick checks them in that
 * order. Tapping a study opens TAStudySetting for it, the edit and delete rows open
 * EditDeleteTAStudy with the matching Action, and the delete-all row acts at once. Screens are
 * pushed onto the parent TabActivityGroup, so the parent activity must be one.
 */
package com.zalrilio.chart;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.zalrilio.chart.indicator.Indicator;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GesturePreference;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.TabActivityGroup;

/**
  * A list of TA studies.
  */
public class TAStudies extends BasePreferenceActivity
{
  /**
   * Tells EditDeleteTAStudy whether a tapped study is opened for editing or removed.
   */
  enum Action { EDIT, DELETE }

  private TabActivityGroup group;
  private StudyManager manager;
  private PreferenceScreen root;

  private void addStudyItems() {
    root.addPreference(createCategory(localize("Add")));

    for(Indicator study : manager.getDefaultStudies())
      root.addPreference(new GesturePreference(this, localize(study.getFullName()), study));
  }

  private void addDeleteItems() {
    root.addPreference(createCategory(localize("Delete")));

    // Runs without opening a screen: it empties the manager, resets the stored study count to 0
    // and closes this menu.
    root.addPreference(new GesturePreference(this, localize("Delete All Studies"), new Runnable() { @Override public void run() {
      manager.clearStudies();
      Preferences.getInstance().setValue("studyCount", String.valueOf(0));      
      TAStudies.this.finish();
    }}));

    Intent intent = new Intent(this, EditDeleteTAStudy.class);
    intent.putExtra("com.zalrilio.TAStudyManager", manager);
    intent.putExtra("com.zalrilio.Action", Action.DELETE);

    root.addPreference(new GesturePreference(this, localize("Delete Study"), intent));
  }

  private void addEditItems() {
    root.addPreference(createCategory(localize("Edit")));

    Intent intent = new Intent(this, EditDeleteTAStudy.class);
    intent.putExtra("com.zalrilio.TAStudyManager", manager);
    intent.putExtra("com.zalrilio.Action", Action.EDIT);

    root.addPreference(new GesturePreference(this, localize("Edit Study"), intent));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    getIntent().putExtra("com.zalrilio.isBackOnSuccess", true);

    group = (TabActivityGroup)getParent();
    manager = (StudyManager)getIntent().getSerializableExtra("com.zalrilio.TAStudyManager");

    root = getPreferenceManager().createPreferenceScreen(this);

    addStudyItems();
    // The edit and delete rows are offered only when the manager holds at least one study.
    if(!manager.getStudies().isEmpty()) {
      addEditItems();
      addDeleteItems();
    }

    setPreferenceScreen(root);
  }
  
  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    boolean clicked = false;
    
    if(preference instanceof GesturePreference) {
      GesturePreference pref = (GesturePreference)preference;

      Indicator study = (Indicator)pref.getValue();
      Runnable action = pref.getAction();
      Intent intent = pref.getIntent();
      
      // A study row's intent is replaced by a setting screen without "com.zalrilio.Edit", so it opens
      // in add mode.
      if(study != null) {
        clicked = true;        
        intent = new Intent(this, TAStudySetting.class);
        intent.putExtra("com.zalrilio.TAStudyManager", manager);
        intent.putExtra("com.zalrilio.TAStudy", study);
      }

      // The action is checked before the intent, so a row holding both runs the action. A row with
      // neither is not handled.
      if(!clicked)
        if(action != null) {
          runOnUiThread(action);
          return true;
        } else if(intent == null) {
          return false;
        }

      group.pushActivity(intent);
      clicked = true;
    }    
    
    return clicked;
  }
}
