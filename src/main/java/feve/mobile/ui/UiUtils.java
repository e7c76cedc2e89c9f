package feve.mobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

public class UiUtils {
	public static float dpToPx(float dp, Context context) {
		Resources r = context.getResources();
		// 480 dpi gives a factor of 3.0, so 10 dp becomes 30 px.
		float density = r.getDisplayMetrics().densityDpi / 160f;
		return dp * density;
    }
    
	public static void showMessage(Context context, String message) {
		// Does nothing
	}
	
	public static void showAlert(Context context, String title, String message) {
    	
    	// The OK listener is empty; clicking the button only closes the dialog.
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();    	 

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);
        
        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
	
	/**
	 * Transforms the byte array in a string of hex chars.
	 *
	 * @param array the byte array
	 * @return the string in hex
	 */
	public static String toHex(byte[] array) {
		
		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		
		// Two uppercase chars per byte: {0x0A, 0xFF} gives "0AFF"; an empty array gives "" and
		// null throws.
		char[] hexChars = new char[array.length * 2];
		int v;
		for (int j = 0; j < array.length; j++) {
			// Masking with 0xFF turns negative bytes into 0 to 255 before the table lookups.
			v = array[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		
		return new String(hexChars);
	}
}
