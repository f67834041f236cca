package net.renvifen.hamiapps.am.device;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the device provider: one item type, base URI and column name.
 */
public class Device implements BaseColumns
{
	/**
	 * The MIME type of {@link #CONTENT_URI} providing one HamiApps device.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hamiapps.device";
	
	/**
	 * The content:// style URL for this table.
	 */
	public static final Uri   CONTENT_URI      = Uri.parse("content://" + DeviceProvider.AUTHORITY + "/" + "0" + "/");
    
    /**
     * The data_network attribute.
     * <P>Type : TEXT</P>
     */
    public static final String DATA_NETWORK    = "dataNetwork";
	
    private Device() {
        
    }
    
    /*
     * class Value
     */
    public final class Value 
    {   
        
        private Value() {
            
        }
        
    }    
}
