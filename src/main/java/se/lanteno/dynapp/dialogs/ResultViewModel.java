/*
 * Holds an array of integer results as LiveData that observers can watch; setResults uses
 * setValue, so it has to be called on the main thread.
 */
package se.lanteno.dynapp.dialogs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * View model holding a set of integer results.
 */
public class ResultViewModel extends ViewModel {
    private final MutableLiveData<Integer[]> results;

    public ResultViewModel() {
        this.results = new MutableLiveData<>();
    }

    public LiveData<Integer[]> getResults() {
        return results;
    }

    public void setResults(Integer... results) {
        this.results.setValue(results);
    }

}
