/*
 * Edits the parameters of a technical study as a single list, either a new one added from a
 * template or an existing one in edit mode. Each study adds a title row followed by its parameter
 * rows. The adapter, the parameters list and the enabledFlags list share positions, and the Add
 * and Delete buttons grow or shrink that list one study at a time. Values are checked as each
 * field loses focus, and Apply is enabled only while every row is valid. Applying hands the
 * studies to the StudyManager from the intent, then marks success and finishes.
 */
package com.zalrilio.chart;

import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.chart.indicator.Adx;
import com.zalrilio.chart.indicator.Atr;
import com.zalrilio.chart.indicator.Bollinger;
import com.zalrilio.chart.indicator.ChaikinVolatility;
import com.zalrilio.chart.indicator.IchimokuStudy;
import com.zalrilio.chart.indicator.Indicator;
import com.zalrilio.chart.indicator.Param;
import com.zalrilio.chart.indicator.MacdIndicator;
import com.zalrilio.chart.indicator.MassIndexIndicator;
import com.zalrilio.chart.indicator.ExponentialMovingAverage;
import com.zalrilio.chart.indicator.MomentumIndicator;
import com.zalrilio.chart.indicator.ParabolicSar;
import com.zalrilio.chart.indicator.PriceOscillator;
import com.zalrilio.chart.indicator.RateOfChange;
import com.zalrilio.chart.indicator.RelativeStrengthIndex;
import com.zalrilio.chart.indicator.SimpleMovingAverage;
import com.zalrilio.chart.indicator.SlowStochasticOscillator;
import com.zalrilio.chart.indicator.StandardDeviation;
import com.zalrilio.chart.indicator.FastStochasticOscillator;
import com.zalrilio.chart.indicator.DetrendedPriceOscillator;
import com.zalrilio.chart.indicator.DeMarkerIndicator;
import com.zalrilio.chart.indicator.WeightedClose;
import com.zalrilio.chart.indicator.WeightedMovingAverage;
import com.zalrilio.chart.indicator.WilliamsAccumulationDistribution;
import com.zalrilio.chart.indicator.WilliamsR;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ColorPickerDialog;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TAStudySetting extends BaseActivity2
{
  private enum RowType {TITLE, TA_PARAMETER }
  
  /**
   * Studies shown on this screen, in row order. Outside edit mode each one is a clone of the
   * template study.
   */
  private final List<Indicator> studies = new ArrayList<Indicator>();
  /**
   * Rows backing the adapter. For each study there is a title entry whose value is null, followed
   * by the Param objects returned by that study's getParameters.
   */
  private final List<Param> parameters = new ArrayList<Param>();
  private ArrayAdapter<Param> adapter;
  private StudyManager manager;
  /**
   * Template study from the intent. Outside edit mode it is only cloned, and its short name titles
   * every added copy.
   */
  private Indicator study;
  private boolean editMode;
  /**
   * Colors already taken. The set starts from the manager's colors for this study and grows as
   * colors are auto-assigned, so new copies get distinct palette colors.
   */
  private Set<Integer> usedColors;
  private TabActivityGroup group;
  
  /**
   * Parallel to parameters, with one flag per row; a flag is false while that row holds an invalid
   * value.
   */
  private ArrayList<Boolean> enabledFlags = new ArrayList<Boolean>();
  
  @BindId(R.id.btnAdd)
  private Button addButton;

  @BindId(R.id.btnDelete)
  private Button deleteButton;

  @BindId(R.id.btnApply)
  private Button applyButton;

  /**
   * Appends a study's parameters after its title row and marks each one valid. Only a new study
   * with exactly one color parameter gets an automatic color. For example, a study with two color
   * parameters keeps the colors it already has.
   */
  private void appendParameters(Indicator study) {
    int colors = 0;
    for(Param parameter : study.getParameters())
      if(parameter.getType() == Param.ParamType.COLOR)
        ++colors;

    boolean assignColors = !editMode && colors == 1;
    
    for(Param parameter : study.getParameters()) {
      switch(parameter.getType()) {
        case COLOR:
          if(assignColors) {
            Integer color = nextUnusedColor();
            parameter.setColor(color);
            usedColors.add(color);
          }
      }

      parameters.add(parameter);
      enabledFlags.add(true);
    }
    
    adapter.notifyDataSetChanged();
  }

  /**
   * In edit mode the edited study itself goes back to the manager. Otherwise each listed study is
   * rebuilt from its parameters as a new instance of its concrete class and added. The first
   * matching instanceof test picks the class, and a study of any class not listed is skipped.
   */
  private void applyChanges() {
	if(editMode){
	  manager.addStudy(study);
	  return;
	}  
    for(int id = 0; id < studies.size(); id++) {
      Indicator study = studies.get(id);
      
      Indicator clone;
      if(study instanceof SimpleMovingAverage)
        clone = new SimpleMovingAverage(study.getParameters());
      else if(study instanceof ExponentialMovingAverage)
        clone = new ExponentialMovingAverage(study.getParameters());
      else if(study instanceof RelativeStrengthIndex)
        clone = new RelativeStrengthIndex(study.getParameters());
      else if(study instanceof MacdIndicator)
        clone = new MacdIndicator(study.getParameters());
      else if(study instanceof MomentumIndicator)
        clone = new MomentumIndicator(study.getParameters());
      else if(study instanceof RateOfChange)
        clone = new RateOfChange(study.getParameters());
      else if(study instanceof Atr)
        clone = new Atr(study.getParameters());
      else if(study instanceof SlowStochasticOscillator)
        clone = new SlowStochasticOscillator(study.getParameters());
      else if(study instanceof Bollinger)
        clone = new Bollinger(study.getParameters());
      else if(study instanceof WeightedClose)
        clone = new WeightedClose(study.getParameters());
      else if(study instanceof WeightedMovingAverage)
        clone = new WeightedMovingAverage(study.getParameters());
      else if(study instanceof WilliamsAccumulationDistribution)
        clone = new WilliamsAccumulationDistribution(study.getParameters());
      else if(study instanceof StandardDeviation)
        clone = new StandardDeviation(study.getParameters());
      else if(study instanceof FastStochasticOscillator)
        clone = new FastStochasticOscillator(study.getParameters());
      else if(study instanceof ChaikinVolatility)
        clone = new ChaikinVolatility(study.getParameters());
      else if(study instanceof DetrendedPriceOscillator)
        clone = new DetrendedPriceOscillator(study.getParameters());
      else if(study instanceof ParabolicSar)
        clone = new ParabolicSar(study.getParameters());
      else if(study instanceof PriceOscillator)
        clone = new PriceOscillator(study.getParameters());
      else if(study instanceof WilliamsR)
        clone = new WilliamsR(study.getParameters());
      else if(study instanceof MassIndexIndicator)
        clone = new MassIndexIndicator(study.getParameters());
      else if(study instanceof Adx)
        clone = new Adx(study.getParameters());
      else if(study instanceof DeMarkerIndicator)
        clone = new DeMarkerIndicator(study.getParameters());
      else if(study instanceof IchimokuStudy)
        clone = new IchimokuStudy(study.getParameters());
      else
        continue;

      manager.addStudy(clone);
    }
  }

  /**
   * Drops the last study and its rows from the end of both parallel lists, then frees its colors.
   * At least one study must be listed; Delete is enabled only when there is more than one.
   */
  private void removeLastStudy() {
    Indicator last = studies.remove(studies.size() - 1);

    // Removes the parameter count plus one for the title row, so a study with three parameters
    // removes four rows.
    for(int count = last.getParameters().length + 1; count-- > 0;) {
      parameters.remove(parameters.size() - 1);
      enabledFlags.remove(enabledFlags.size() - 1);

    }
    for(Param param : last.getParameters())
      switch(param.getType()) {        
        case COLOR:
          Integer color = param.getColor();
          usedColors.remove(color);
      }

    adapter.notifyDataSetChanged();
    updateButtons();
  }

  /**
   * Opens a color dialog on the parent group, starting at the parameter's current color. The list
   * is redrawn once a color is picked.
   */
  private void showColorPicker(final Param param) {
    ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
      @Override
      public void onColorSelected(int color) {
        param.setColor(color);
        adapter.notifyDataSetChanged();
      }
    };

    ColorPickerDialog dialog = new ColorPickerDialog(group, listener, param.getColor());
    dialog.show();
  }
  
  /**
   * Returns the first palette color not in usedColors, or a random color once the whole palette is
   * taken.
   */
  private int nextUnusedColor() {
    for(int color : StudyManager.PALETTE)
      if(!usedColors.contains(color))
        return color;    
    return StudyManager.randomColor();
  }
  
  /**
   * Adds one study with a title row and its parameters. In edit mode the passed study itself is
   * listed; otherwise the template is cloned so each copy has its own values.
   */
  private void addStudy() throws CloneNotSupportedException {
    Indicator study = null;
    if(editMode)
    {
      study = this.study;      
    }
    else{
      study = this.study.clone();     
    }
    studies.add(study);

    // The first study is titled with the plain short name and later ones get a count, e.g. "SMA",
    // "SMA 2", "SMA 3".
    String name = studies.size() > 1 ? 
      String.format("%s %d", this.study.getShortName(), studies.size()) : 
      this.study.getShortName();
    // The null value marks this entry as a title row for the adapter.
    parameters.add(new Param(name, null, null));
    enabledFlags.add(true);
    
    appendParameters(study);
    updateButtons();
  }

  private void setupAdapter() {
    // No layout resource is passed, because getView inflates one of two layouts depending on the
    // row type.
    adapter = new ArrayAdapter<Param>(this, -1, parameters) {
        @Override
        public boolean areAllItemsEnabled(){
          return false;
        }
        
        @Override
        public int getViewTypeCount() {
          return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
          RowType rowType = getItem(position).getValue() != null ? RowType.TA_PARAMETER : RowType.TITLE;
          return rowType.ordinal();
        }

        @Override
        public boolean isEnabled(int position) {
          // Only parameter rows respond to clicks; title rows do nothing.
          return getItemViewType(position) == RowType.TA_PARAMETER.ordinal();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
          final boolean isRowTitle = getItemViewType(position) == RowType.TITLE.ordinal();
          int rowId = isRowTitle ? R.layout.ges_preference_category : R.layout.setting_field_value_itemrow;

          ViewHolder holder;

          // Two view types keep recycled views matched to their layout, so a reused view's tag
          // holds a holder built for the same row type.
          if(view == null) {
            view = getLayoutInflater().inflate(rowId, parent, false);
            holder = new ViewHolder();
            UiHelper.injectViews(holder, view);
            view.setTag(holder);
          } else {
            holder = (ViewHolder)view.getTag();
          }  

          final Param item = getItem(position);
          
          if(isRowTitle) {
            view.setBackgroundResource(0);
            holder.title.setText(translate(item.getName()));
          } else {
            view.setBackgroundResource(R.drawable.round_corner_layout);
            holder.label.setText(translate(item.getName()));
            switch(item.getType()) {
              // Color rows show a disabled swatch 60 dp wide; choosing a new color goes through
              // onListItemClick.
              case COLOR:
                holder.value.setVisibility(View.VISIBLE);
                holder.valueInput.setVisibility(View.GONE);
                holder.value.setBackgroundColor(item.getColor());
                holder.value.setText(null);
                holder.value.setWidth((int)UiHelper.dpToPx(60, getResources()));
                holder.value.setEnabled(false);
                break;

              case INTERVAL:
              case FACTOR:
                holder.valueInput.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.GONE);

                
                // A row flagged invalid shows an empty field instead of its stored value.
                holder.valueInput.setText(enabledFlags.get(position) ? item.getValue().toString() : "");

                

                holder.valueInput.setWidth((int)UiHelper.dpToPx(60, getResources()));
                final boolean factor = item.getType() == Param.ParamType.FACTOR;
                // Factors accept decimals, while intervals accept only whole numbers.
                holder.valueInput.setInputType((factor ? InputType.TYPE_NUMBER_FLAG_DECIMAL :
                  0) | InputType.TYPE_CLASS_NUMBER);

                // Checks the value when the field loses focus. A positive number is stored and
                // marks the row valid. Empty text, a parse failure or a value of zero or less
                // marks the row invalid and disables Apply, and every case except empty text also
                // shows a toast. For example, typing 0 for an interval shows a toast ending in ":
                // 0".
                holder.valueInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                  @Override
                  public void onFocusChange(View view, boolean hasFocus) {
                    if(!hasFocus) {
                      String caption = ((EditText)view).getText().toString();
                      
                      boolean valueChanged = false;
                      if(caption == null || !caption.equals("")){
                        try {
                          if(factor) {
                            float value = Float.parseFloat(caption);
                            if(value > 0) {
                              item.setFactor(value);
                              valueChanged = true;
                            } else
                              throw new NumberFormatException("Factor should be positive.");
                          } else {
                            int value = Integer.parseInt(caption);
                            if(value > 0){
                              item.setInterval(value);
                              valueChanged = true;
                            }
                            else
                              throw new NumberFormatException("Interval should be positive.");
                          }
                          
                          
                          
                          //enabled flag indicates if the values are valid
                          if(valueChanged) {
                            enabledFlags.set(position, true);
                            
                            // Finds the first invalid row. Apply is enabled only when the scan
                            // reaches the end, meaning every row is valid.
                            int i = 0;
                            while(i < enabledFlags.size() )
                            {
                              if(enabledFlags.get(i))
                                i++;
                              else
                                break;
                            }
                            if(i < enabledFlags.size() ) {
                              applyButton.setEnabled(false);
                            }
                            else {
                              applyButton.setEnabled(true);
                            }
                          }
                          
                        } catch(NumberFormatException e) {
                          String text = caption != null && caption.trim().length() != 0 ? ": " + caption : "";
                          Toast.makeText(TAStudySetting.this, translate("Invalid decimal number") + text, Toast.LENGTH_SHORT).show();
                        }
                      }
                      if(!valueChanged)
                      {
                        enabledFlags.set(position, false);
                        applyButton.setEnabled(false);
                      }
                      
                      
                    }
                  } });
                break;
            }
          }

          return view;
        }

        class ViewHolder
        {
          @BindId(android.R.id.title)
          TextView title;
          
          @BindId(R.id.tvField)
          TextView label;

          @BindId(R.id.tvValue)
          TextView value;

          @BindId(R.id.etValue)
          EditText valueInput;
        }
      };

    setListAdapter(adapter);
  }

  private void updateButtons() {
    // Add is allowed below three studies and Delete above one. Both are off for sub-chart studies
    // and in edit mode.
    addButton.setEnabled(!study.isSubChart() && !editMode && studies.size() < 3);
    deleteButton.setEnabled(!study.isSubChart() && !editMode && studies.size() > 1);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ta_study_setting);
    
    bindViews();
    bindClickHandlers(R.id.btnAdd, R.id.btnDelete, R.id.btnApply);
    
    group = (TabActivityGroup)getParent();

    manager = (StudyManager)getIntent().getSerializableExtra("com.zalrilio.TAStudyManager");
    study = (Indicator)getIntent().getSerializableExtra("com.zalrilio.TAStudy");
    // Without the edit extra the screen runs in add mode.
    editMode = getIntent().getBooleanExtra("com.zalrilio.Edit", false);
    // Needs both manager and study, so it comes after they are read. setupAdapter must also run
    // before addStudy, because appending rows notifies the adapter.
    usedColors = manager.getColors(study);

    // Clears the background and padding of the list's parent when that parent is a LinearLayout.
    if(getListView().getParent() instanceof LinearLayout) {
      ((LinearLayout)getListView().getParent()).setBackgroundColor(0);
      ((LinearLayout)getListView().getParent()).setPadding(0, 0, 0, 0);
    }

    setupAdapter();
    updateButtons();
    
    try {
      // Lists the first study right away. updateButtons above ran with no studies, and addStudy
      // refreshes the buttons again.
      addStudy();
    } catch(CloneNotSupportedException e) {}    
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    // Only color rows react to a tap, by opening the color picker; interval and factor rows are
    // edited in their text fields.
    Param parameter = (Param)listView.getItemAtPosition(position);
    switch(parameter.getType()) {
      case COLOR:
        showColorPicker(parameter);
        break;
    }
  }

  public void btnAdd_onClick(View view) {
    try {
      addStudy();
    } catch(CloneNotSupportedException e) {}
  }

  public void btnDelete_onClick(View view) {
    removeLastStudy();
  }

  public void btnApply_onClick(View view) {
    applyChanges();
    // Marks success on this screen's own intent after the changes have been handed to the manager.
    getIntent().putExtra("com.zalrilio.isSuccess", true);
    finish();    
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Clears the menu before the base class prepares it.
    menu.clear();
    return super.onPrepareOptionsMenu(menu);
  }
}
