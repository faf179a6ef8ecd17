package se.lanteno.dynapp.imageloader;

import org.json.JSONObject;

/**
 *
 * Image url together with a JSONObject specifying the DataObject to load the image from.
 * 
 *
 */

public class DataObjectUrl extends com.bumptech.glide.load.model.GlideUrl {

    /**
     * May be null. HttpDataFetcher passes it on only when the request processor is an
     * ExtendedRequestProcessor; otherwise a plain execute is used.
     */
    private JSONObject dataObject;

    /**
     * Constructor for the DataObjectUrl class
     * 
     *
     * @param stringUrl String with an URL
     * @param headers Headers to send with the request
     * @param dataObject A JSONObject containing a DataObject
     */
    public DataObjectUrl(String stringUrl, com.bumptech.glide.load.model.Headers headers, JSONObject dataObject) {
        super(stringUrl, headers);
        this.dataObject = dataObject;
    }
    
    /**
     * Get the data object connected to this url
     * @return the data object, may be null
     */
    public JSONObject getDataObject() {
        return dataObject;
    }

}
