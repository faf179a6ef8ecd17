/*
 * Extends the base form field provider with a barcode input factory.
 */
package se.lanteno.dynapp;

import se.lanteno.dynapp.view.form.DynAppFormFieldProvider;
import se.lanteno.dynapp.view.form.InputGMSBarCode;

public class GMSFormFieldProvider extends DynAppFormFieldProvider
{
    public GMSFormFieldProvider()
    {
        super();
        register(new InputGMSBarCode.BarCodeFactory());
    }
}
