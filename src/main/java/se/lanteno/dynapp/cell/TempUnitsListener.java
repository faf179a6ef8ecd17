package se.lanteno.dynapp.cell;

/**
* Receives the temperature units to use.
*/
public interface TempUnitsListener {
    /**
     * Gives the units string to use for temperatures.
     */
    void setTempUnits(String units);
}
