/*
 * Lists each study held by the StudyManager passed in the intent, one row per study, and acts on a
 * tapped row according to the Action extra. DELETE removes the study from that manager, marks
 * success on the intent and finishes. EDIT pushes TAStudySetting in edit mode onto the parent tab
 * group. The parent activity must be a TabActivityGroup.
 */
package com.zalrilio.chart;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.zalrilio.chart.indicator.Indicator;
import com.zalrilio.chart.indicator.Param;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GesturePreference;
import com.zalrilio.ui.util.TabActivityGroup;

/**
 * Edit or delete a TA study.
 */
public class EditDeleteTAStudy extends BasePreferenceActivity
{
  private TabActivityGroup group;
  private StudyManager manager;
  private TAStudies.Action action;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Sets the back-on-success flag on this screen's own intent, the same intent that gets the
    // success flag before finish().
    getIntent().putExtra("com.zalrilio.isBackOnSuccess", true);
    
    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    group = (TabActivityGroup)getParent();

    manager = (StudyManager)getIntent().getSerializableExtra("com.zalrilio.TAStudyManager");
    action = (TAStudies.Action)getIntent().getSerializableExtra("com.zalrilio.Action");

    for(Indicator study : manager.getStudies()) {
      // Each summary is the short name followed only by the study's interval parameters; colors
      // and factors are left out.
      StringBuilder summary = new StringBuilder(study.getShortName() + " : ");
      for(Param parameter : study.getParameters()) {
        if(parameter.getType() != Param.ParamType.INTERVAL)
          continue;
        summary.append(parameter.getInterval().toString() + ", ");
      }
      // Trims the trailing separator. For example "RSI : 14, " becomes "RSI : 14", and a study
      // with no intervals is left as "RSI ".
      if(summary.length() >= 2)
        summary.delete(summary.length() - 2, summary.length());
      root.addPreference(new GesturePreference(this, summary, study));
    }

    setPreferenceScreen(root);
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    boolean clicked = false;
    
    if(preference instanceof GesturePreference) {
      GesturePreference gesturePref = (GesturePreference)preference;

      // Only rows built with a study value count as clicks; any other row makes this return false.
      Indicator study = (Indicator)gesturePref.getValue();
      if(study != null) {
        clicked = true;
        switch(action) {
          case DELETE:
            manager.removeStudy(study);
            getIntent().putExtra("com.zalrilio.isSuccess", true);
            finish();
            break;
          case EDIT:
            Intent intent = new Intent(this, TAStudySetting.class);
            intent.putExtra("com.zalrilio.TAStudyManager", manager);
            intent.putExtra("com.zalrilio.TAStudy", study);
            intent.putExtra("com.zalrilio.Edit", true);
            group.pushActivity(intent);
        }
      }
    }

    return clicked;
  }
}
