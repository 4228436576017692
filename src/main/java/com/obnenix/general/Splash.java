/*
 * A startup screen that fetches the cup's app configuration XML through UrlLoader, keeps the
 * parsed DOM in the static configDocument, then starts Main and finishes. The URL embeds
 * R.string.cup_id. With no connection and no content, a dialog offers retry or quit; if content is
 * still supplied, it is parsed. If the first parse fails, the URL is fetched again directly and
 * parsed once more. A second failure or any I/O error becomes a RuntimeException.
 */
package com.obnenix.general;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Splash extends Activity {
		
	private int foundEdition;
	public static Document configDocument = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        String url = "http://results.tournament-host.example/" + getResources().getString(R.string.cup_id) + ",service/mobile.GetAppDataService";
        
        // onNewContent and onContentLoaded both end in loadContent, which starts Main.
        UrlLoader.loadUrlSync(this, url, new UrlLoader.UrlLoaderCallback(){

			@Override
			public void onNewContent(String url, InputStream content) {
				this.onContentLoaded(url, content);
			}

			@Override
			public void onMalformedUrl(String url) {
				
			}

			@Override
			public void onNoConnection(final String url, final InputStream content, final UrlLoader.TryAgain tryAgain) {
				if(content == null){
					UrlLoader.showNoConnectionDialog(Splash.this, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
				            	// Retry hands control back to UrlLoader through TryAgain. Cancel
				            	// finishes the splash, which ends startup.
				            	tryAgain.tryAgain();
				            	dialog.dismiss();
				                break;

				            case DialogInterface.BUTTON_NEGATIVE:
				            	dialog.dismiss();
				            	Splash.this.finish();
				                break;
				            }
				        }
				    });
				} else {
					this.onContentLoaded(url, content);
				}
			}
			@Override
			public void onContentLoaded(String url, InputStream page) {
				InputStream input = null;
				try {
					try {
						Log.d("Splash", "Content loaded");
						Splash.this.loadContent(page);
						
					} catch (SAXException e) {
						
						// Retry by fetching the URL directly
						try {
							Log.d("UrlLoader", "Loading: "+url);
							// The direct stream is closed after either a successful parse or a
							// second parse failure.
							input = new URL(url).openStream();
							Splash.this.loadContent(input);
							input.close(); 
						} catch (IOException e1) {
							throw new RuntimeException(e1);
						} catch (SAXException e1) {
							input.close();
							throw new RuntimeException(e1);
						}
						
						
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				
			} 
        	
        });
    }

	/**
	 * Main is started whether or not the document has a "languages" element. configDocument is set
	 * only when it does, so otherwise it keeps its earlier value.
	 */
	private void loadContent(InputStream page) throws SAXException {
		 final Intent i = new Intent(this, Main.class);
		
		 Document document;
			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page);
				// An id attribute counts as an id even where no document type declares it.
				NodeList elements = document.getElementsByTagName("*");
				for (int k = 0; k < elements.getLength(); k++) {
					Element element = (Element) elements.item(k);
					if (element.hasAttribute("id")) element.setIdAttribute("id", true);
				}

				if(document != null && document.getElementById("languages") !=  null) {
					configDocument = document;
					try {
						// Pauses 500 ms on the calling thread before Main is started.
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}
				  
				startActivity(i); 
				finish();
				// startActivity and finish only schedule work, so execution continues here and
				// records the editions element's "latest" number.
				foundEdition = Integer.parseInt( document.getElementById("editions").getAttribute("latest"));
				Log.d("MetaSplash", "Finished");
			} catch (SAXException e) {
				// The SAXException is rethrown so that onContentLoaded can retry with a direct
				// fetch. Other failures become RuntimeException.
				throw e;
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e); 
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
	}
	
	
	
}
