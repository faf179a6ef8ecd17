package se.lanteno.dynapp.view.measure;

import android.view.View;

public class MeasureSpecs {

    /**
     * Returns whichever spec carries the larger size, keeping that spec's mode; modes play no part
     * in the comparison.
     */
    public static int larger(int spec1, int spec2) {
        return choose(spec1, spec2, true);
    }

    // Picks the spec with the larger (or smaller) size; on a tie spec2 wins
    public static int choose(int spec1, int spec2, boolean larger) {

        int size1 = View.MeasureSpec.getSize(spec1);
        int size2 = View.MeasureSpec.getSize(spec2);

        if (larger) {
            return size1 > size2 ? spec1 : spec2;
        } else {
            return size1 < size2 ? spec1 : spec2;
        }

    }

}
