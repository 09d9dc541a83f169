/*
 * Reloads a scroll pane watermark's background texture from a URL and repaints it, repeating
 * forever; run never returns.
 */
package translator;

import java.net.URL;

public class BackgroundLoader implements Runnable {
	
	private URL url;
	private ScrollPaneWatermark watermark;
	
	public BackgroundLoader(ScrollPaneWatermark sp, URL url)
	{
		this.watermark = sp;
		this.url = url;
	}
	

	public void run() {
		
		 // A failed load or an interrupt is printed and the loop carries on, so only the thread's
		 // end stops reloading.
		 while (true) {

		        try {
		        	watermark.setBackgroundTexture(url);
		        	watermark.repaint();
		        }

		        catch(Exception ex) {
		          System.out.println("exception: " + ex);
		          ex.printStackTrace();
		        }

		        try {
		            // The texture is reloaded every 7,200,000 ms, i.e. two hours, after a failed
		            // load too.
		            Thread.currentThread().sleep(7200000); //reload every two hours
		        }

		        catch(InterruptedException ex) {
		          System.out.println("exception: " + ex);
		          ex.printStackTrace();
		        }
		      }

	
}

	  /**
	   * Writes the message to standard output.
	   */
	  public static void p(String msg)
	  {
	    System.out.println(msg);
	  }
}
