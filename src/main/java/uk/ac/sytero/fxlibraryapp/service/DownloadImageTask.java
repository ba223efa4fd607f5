/*
 * Loads a cover image off the UI thread. Calling execute with a URL string runs doInBackground,
 * which fetches and decodes the image. onPostExecute then runs on the UI thread and puts the
 * bitmap into the ImageView passed to the constructor. A null result, from a failure or from an
 * image under 5 pixels wide, shows the app's blank cover instead.
 */
package uk.ac.sytero.fxlibraryapp.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import uk.ac.sytero.fxlibraryapp.R;

/*
 * Check to see if the returned cover image is less than 5 pixels wide, ie 'no image available'
 * if so substitute with the app's own image
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	   ImageView bmImage;
	 
	   public DownloadImageTask(ImageView bmImage) {
	      this.bmImage = bmImage;
	   }
	 
	   @Override
	   protected Bitmap doInBackground(String... urls) {
	      // Only the first URL is used; any others passed to execute are ignored.
	      String urldisplay = urls[0];
	      Bitmap mIcon;
	 
	      try {
	         InputStream in = new URL(urldisplay).openStream();
	         BitmapFactory.Options options = new BitmapFactory.Options();
	         mIcon = BitmapFactory.decodeStream(in, null, options);
	         in.close();
	         try{
	        	 
	        	 // decodeStream fills outWidth. A 1-pixel-wide placeholder gives 1, which is below
	        	 // 5, so the result is null and the blank cover is shown.
	        	 if (options.outWidth >= 5){
	     	        return mIcon;
	    	     }else{
	    	    	 return null;
	    	     }    	 
	         }catch(Exception e){
	        	 return mIcon; 
	         }
	  	      
	      } catch (Exception e) {
	         // A network or decode failure also yields null, so the blank cover is shown.
	         return null;
	      }    
	   }
	 
	   @Override
	   protected void onPostExecute(Bitmap result) {
		   if(result == null){
		   bmImage.setImageResource(R.drawable.blankcover);
		   } else { bmImage.setImageBitmap(result); }
	   }
	}
