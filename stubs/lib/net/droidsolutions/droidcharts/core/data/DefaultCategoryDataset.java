// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.data;

import java.util.ArrayList;
import java.util.HashMap;

// One category per distinct (row, column) pair, in the order first added; each holds a value per
// layer (0 the value, 1 the reference, 2 the cursor bar). Labels are set per category index.
public class DefaultCategoryDataset {
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<Double[]> values = new ArrayList<Double[]>();
    private final HashMap<Integer, String> labels = new HashMap<Integer, String>();
    private int referenceData;

    public void setReferenceData(int referenceData) {
        this.referenceData = referenceData;
    }

    public void addValue(double value, String row, String column) {
        addValue(value, row, column, 0);
    }

    public void addValue(double value, String row, String column, int layer) {
        String key = row + "\n" + column;
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(new Double[3]);
            i = keys.size() - 1;
        }
        values.get(i)[layer] = value;
    }

    public void clearLabels() {
        labels.clear();
    }

    public void setLabel(int category, String label) {
        labels.put(category, label);
    }

    // empties the values; the labels stay
    public void clear() {
        keys.clear();
        values.clear();
    }

    public int getCategoryCount() { return keys.size(); }
    public Double getValue(int category, int layer) { return values.get(category)[layer]; }
    public String getLabel(int category) { return labels.get(category); }
}
