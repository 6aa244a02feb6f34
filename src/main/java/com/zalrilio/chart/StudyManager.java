/*
 * Keeps the list of chart studies shown on a ChartView and saves each study's full name and
 * parameter strings in Preferences, under keys that start with the login code. The constructor
 * rebuilds the list from those keys. addStudy, removeStudy and clearStudies each update the host
 * view, the list and the color sets, then rewrite the saved keys through saveStudies.
 * DEFAULT_STUDIES serves both as the catalogue of selectable studies and as the prototypes that
 * saved names are matched against.
 */
package com.zalrilio.chart;

import android.graphics.Color;

import com.zalrilio.AppContext;
import com.zalrilio.chart.indicator.Adx;
import com.zalrilio.chart.indicator.Atr;
import com.zalrilio.chart.indicator.Bollinger;
import com.zalrilio.chart.indicator.ChaikinVolatility;
import com.zalrilio.chart.indicator.ChartView;
import com.zalrilio.chart.indicator.ExponentialMovingAverage;
import com.zalrilio.chart.indicator.IchimokuStudy;
import com.zalrilio.chart.indicator.Indicator;
import com.zalrilio.chart.indicator.MacdIndicator;
import com.zalrilio.chart.indicator.MassIndexIndicator;
import com.zalrilio.chart.indicator.MomentumIndicator;
import com.zalrilio.chart.indicator.Param;
import com.zalrilio.chart.indicator.Param.ParamType;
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
import com.zalrilio.ui.util.Preferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class StudyManager implements Serializable {
	/**
	 * Prototype instances, one per supported type. restoreStudies finds a saved study by its
	 * getFullName here, so a new type must be added both here and to the instanceof chain in
	 * restoreStudies, or its saved copies are skipped.
	 */
	private static final Indicator[] DEFAULT_STUDIES = new Indicator[] {
		new SimpleMovingAverage(),
		new ExponentialMovingAverage(),
		new RelativeStrengthIndex(),
		new MacdIndicator(),
		new MomentumIndicator(),
		new RateOfChange(),
		new Atr(),
		new SlowStochasticOscillator(),
		new Bollinger(),
		new WeightedClose(),
		new WeightedMovingAverage(),
		new WilliamsAccumulationDistribution(),
		new StandardDeviation(),
		new FastStochasticOscillator(),
		new ChaikinVolatility(),
		new DetrendedPriceOscillator(),
		new ParabolicSar(),
		new PriceOscillator(),
                new WilliamsR(),
                new MassIndexIndicator(),
                new Adx(),
                new DeMarkerIndicator(),
                new IchimokuStudy()
        };
	/**
	 * Eight candidate colors. The sixth is a darkened magenta from hsvDarkColor, computed once
	 * when the class loads.
	 */
	public static final int[] PALETTE = {
		Color.RED,
		Color.rgb(255, 200, 0), //orange
		Color.YELLOW,
		Color.GREEN,
		Color.BLUE,
		hsvDarkColor(),
		Color.GRAY,
		Color.WHITE
	};
	
	private static final Preferences prefs = Preferences.getInstance();
	
	/**
	 * Sub-chart studies record their colors in subPaneColors and the rest in mainColors (see
	 * addColors). A color shared by two studies is held once, so removing either study drops it.
	 */
	private final HashSet<Integer> mainColors = new HashSet<>(PALETTE.length);
	private final HashSet<Integer> subPaneColors = new HashSet<>(PALETTE.length);

	/**
	 * A study's position in this list is the index used in its saved keys, so removing one shifts
	 * every later study down by one at the next save.
	 */
	private final List<Indicator> studies = new ArrayList<>();

	private final ChartView host;
	/**
	 * Login code read once in the constructor and placed at the front of every saved key, so each
	 * login keeps its own studies.
	 */
	private final String prefix;
	
	/**
	 * prefix is set before restoreStudies because it forms every key read, and host is set before
	 * it because each restored study goes through addStudy, which calls host.addIndicator. An
	 * exception while restoring, such as a count that is not a number, ends the restore and keeps
	 * any studies already added.
	 */
	public StudyManager(ChartView host, @SuppressWarnings("UnusedParameters") int paneCount) {
		prefix = AppContext.getInstance().getLoginInfo().getCode();
		
		this.host = host;
		try {
			restoreStudies();
		} catch (Exception e) { //Couldn't restore studies
		}
	}
	
	/**
	 * Files each COLOR parameter's value under the set for the study's pane kind and ignores other
	 * parameter types.
	 */
	private void addColors(Indicator study) {
		for (Param param : study.getParameters()) {
			if (param.getType() == ParamType.COLOR)
				(study.isSubChart() ? subPaneColors : mainColors).add(param.getColor());
		}
	}
	
	/**
	 * Keeps magenta's hue and saturation and scales its brightness to 70%.
	 */
	private static int hsvDarkColor() {
		float[] hsv = new float[3];
		Color.colorToHSV(Color.MAGENTA, hsv);
		hsv[2] *= 0.7; //Make it darker by a bit
		return Color.HSVToColor(hsv);
	}
	
	/**
	 * Draws from indices 0 to PALETTE.length - 2, so the last entry, white, is never returned.
	 */
	public static int randomColor() {
		Random random = new Random();
		return PALETTE[random.nextInt(PALETTE.length - 1)];
	}
	
	/**
	 * Reads the keys <prefix>StudyCount, <prefix>Study<i> and <prefix>Study<i>Param<j>; with
	 * prefix AB, the second parameter of the first study is at ABStudy0Param1. The count is read
	 * once, before the loop. The saves that addStudy makes during the loop only rewrite indices up
	 * to the current one, so they never touch a key that has not been read yet.
	 */
	private void restoreStudies() throws CloneNotSupportedException {
		final String lookupKey = String.format("%sStudyCount", prefix);
		String tmp = prefs.getString(lookupKey, null);
		if (tmp == null)
			return;
		
		int count = Integer.parseInt(tmp);
		for (int i = 0; i < count; i++) {
			final String name = prefs.getString(String.format("%sStudy%d", prefix, i), null);
			Indicator study = null;
			// The clone only tells the loop the study's type and parameter count; the instance
			// that is kept is built fresh below from the parsed parameters.
			for (Indicator cur : DEFAULT_STUDIES) {
				if (cur.getFullName().equals(name)) {
					study = cur.clone();
					break;
				}
			}
			// A name that is absent or matches no prototype is skipped, and later studies move
			// down one index at the next save.
			if (study == null)
				continue;
			
			Param[] parameters = study.getParameters();
			if (parameters == null)
				continue;
			
			// The prototype's parameter count decides how many Param<j> keys are read; any saved
			// parameters beyond that count are ignored.
			int paramCount = parameters.length;
			Param[] customParams = new Param[paramCount];
			for (int paramIdx = 0; paramIdx < paramCount; paramIdx++) {
				final String paramLookupKey = String.format("%sStudy%dParam%d", prefix, i, paramIdx);
				String paramInfo = prefs.getString(paramLookupKey, null);
				customParams[paramIdx] = Param.parse(paramInfo);
			}
			
			// The instanceof tests run in order and the first match wins, so if one study class
			// extends another, the subclass has to be tested first. A type left out of this chain
			// falls through to continue and is dropped.
			if (study instanceof SimpleMovingAverage)
				study = new SimpleMovingAverage(customParams);
			else if (study instanceof ExponentialMovingAverage)
				study = new ExponentialMovingAverage(customParams);
			else if (study instanceof RelativeStrengthIndex)
				study = new RelativeStrengthIndex(customParams);
			else if (study instanceof MacdIndicator)
				study = new MacdIndicator(customParams);
			else if (study instanceof MomentumIndicator)
				study = new MomentumIndicator(customParams);
			else if (study instanceof RateOfChange)
				study = new RateOfChange(customParams);
			else if (study instanceof Atr)
				study = new Atr(customParams);
			else if (study instanceof SlowStochasticOscillator)
				study = new SlowStochasticOscillator(customParams);
			else if (study instanceof Bollinger)
				study = new Bollinger(customParams);
			else if (study instanceof WeightedClose)
				study = new WeightedClose(customParams);
			else if (study instanceof WeightedMovingAverage)
				study = new WeightedMovingAverage(customParams);
			else if (study instanceof WilliamsAccumulationDistribution)
				study = new WilliamsAccumulationDistribution(customParams);
			else if (study instanceof StandardDeviation)
				study = new StandardDeviation(customParams);
			else if (study instanceof FastStochasticOscillator)
				study = new FastStochasticOscillator(customParams);
			else if (study instanceof ChaikinVolatility)
				study = new ChaikinVolatility(customParams);
			else if (study instanceof DetrendedPriceOscillator)
				study = new DetrendedPriceOscillator(customParams);
			else if (study instanceof ParabolicSar)
				study = new ParabolicSar(customParams);
			else if (study instanceof PriceOscillator)
				study = new PriceOscillator(customParams);
                        else if (study instanceof WilliamsR)
                                study = new WilliamsR(customParams);
                        else if (study instanceof MassIndexIndicator)
                                study = new MassIndexIndicator(customParams);
                        else if (study instanceof Adx)
                                study = new Adx(customParams);
                        else if (study instanceof DeMarkerIndicator)
                                study = new DeMarkerIndicator(customParams);
                        else if (study instanceof IchimokuStudy)
                                study = new IchimokuStudy(customParams);
			else
				continue;
			
			addStudy(study);
		}
	}
	
	private void clearColors() {
		mainColors.clear();
		subPaneColors.clear();
	}
	
	private void removeColors(Indicator study) {
		for (Param param : study.getParameters()) {
			if (param.getType() == ParamType.COLOR)
				(study.isSubChart() ? subPaneColors : mainColors).remove(param.getColor());
		}
	}
	
	/**
	 * Writes the count, then each study's name and its parameters' toString values. Keys at or
	 * above the new count from earlier saves stay in place, but restoreStudies never reads past
	 * the count.
	 */
	private void saveStudies() {
		final String lookupKey = String.format("%sStudyCount", prefix);
		prefs.putString(lookupKey, String.valueOf(studies.size()));
		for (int i = 0; i < studies.size(); i++) {
			Indicator study = studies.get(i);
			Param[] parameters = study.getParameters();
			prefs.putString(String.format("%sStudy%d", prefix, i), study.getFullName());
			for (int paramNum = 0; paramNum < parameters.length; paramNum++) {
				final String paramKey = String.format("%sStudy%dParam%d", prefix, i, paramNum);
				prefs.putString(paramKey, parameters[paramNum].toString());
			}
		}
	}

	/**
	 * contains uses equals, so a study already in the list is not added or passed to the host
	 * again; the keys are still saved.
	 */
	public void addStudy(Indicator study) {
		if (!studies.contains(study)) {
			studies.add(study);
			host.addIndicator(study);
			addColors(study);
		}
		saveStudies();
	}
	
	public Indicator[] getDefaultStudies() {
		return DEFAULT_STUDIES;
	}
	
	/**
	 * This is the live list, so changing it directly bypasses the host, the color sets and saving.
	 */
	public List<Indicator> getStudies() {
		return studies;
	}

	/**
	 * Returns a copy made by HashSet.clone of the colors used in this study's pane kind, so the
	 * caller can change it without affecting these sets.
	 */
	public Set<Integer> getColors(Indicator study) {
		return ((Set<Integer>)(study.isSubChart() ? subPaneColors : mainColors).clone());
	}
	
	public void clearStudies() {
		host.recalculate();
		studies.clear();
		clearColors();
		saveStudies();
	}

	public void removeStudy(Indicator study) {
		host.removeIndicator(study);
		studies.remove(study);
		removeColors(study);
		saveStudies();
	}

}
